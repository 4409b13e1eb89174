/*
 * Starts, configures and stops the agent's JVM metrics collection and its application-server
 * resource monitoring. The framework calls setServiceContext, then configure, then start.
 * configure copies properties into the static JmxConfig settings and registers this object for
 * property and XML changes. start builds the app-server monitor, a fixed-rate core collector, a
 * memory monitor and the polling scheduler, in that order. allServicesStarted later activates the
 * polling scheduler, and stop cancels the schedule and stops the components. Property changes that
 * arrive while hot-disabled are queued and replayed by hotEnable.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.InstrumentationBridge;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.ServiceKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ElementWrapper;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigElementHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.FilterEntry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeCollector;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxInitTask;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxSettings;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

/**
 * JMX service that starts the JVM metrics collection and the app server resource monitoring components.
 */
public class JmxService extends JmxServiceBase implements ServicePropertyListener, ConfigElementHandler {
	/**
	 * Instance field initializers run after the static block, so stringTable is already filled
	 * when the logger name is read from it.
	 */
	private final Logger log = Logger.getLogger(JmxService.stringTable[47]);
    private final JavaAgent javaAgent = JavaAgent.getInstance();

	/**
	 * Both are assigned once in the static block; fullPath joins a prefix and subDirName with the
	 * platform file separator.
	 */
	public static final String subDirName;
    public static final String fullPath;
    
	private AgentContext context;
	private Scheduler scheduler;
    private Map<String,String> config;
    /**
     * Looked up in start and handed to both monitors; volatile so other threads see the latest
     * lookup.
     */
    private volatile com.fenvetra.ee.agent.appagent.kernel.AgentContext kernel;

    /**
     * Copy-on-write, so the loops in stop, servicePropertyChanged and hotEnable are not disturbed
     * when components are added or the list is cleared at the same time.
     */
    private final List<ServiceComponent> services = new CopyOnWriteArrayList<ServiceComponent>();
	/**
	 * Stays null when app-server monitoring is switched off or its constructor threw;
	 * initServerMonitor checks for that before reading its rule registry.
	 */
	private com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxService appServerMonitor;
	
	/**
	 * Handle of the fixed-rate core collection; stop cancels it before stopping the components.
	 */
	private volatile ScheduledTask scheduledTask;
	/**
	 * Set by hotDisable and cleared by hotEnable; while set, servicePropertyChanged also queues
	 * each forwarded change in pendingChanges.
	 */
	private volatile boolean disabled;
    public static String appName;
    /**
     * Handle of the most recent one-shot JmxInitTask scheduled by refreshMetrics.
     */
    private ScheduledTask pendingTask;
    /**
     * Each queued map holds a single property/value pair; hotEnable replays them in arrival order
     * and then clears the list.
     */
    private final List<Map<String, String>> pendingChanges = Collections.synchronizedList(new ArrayList<Map<String,String>>());
    /**
     * These four are set only from property changes and are static and volatile, so every thread
     * reads the latest value.
     */
    public static volatile String serverName = null;
    public static volatile String nodeName = null;
    public static volatile String cellName = null;
    public static volatile String serverType = null;
    /**
     * Created lazily in registerMBean; the field must be volatile for its double-checked locking
     * to publish a fully built registrar.
     */
    private volatile DeferredMBeanRegistrar mbeanRegistry;
    /**
     * Fifty-two entries, addressed by index throughout for property keys, XML element and
     * attribute names, and log messages.
     */
    private static final String[] stringTable;

    static {
        // Each entry goes through prepareChars and then decodeString. subDirName is set first
        // because fullPath is built from it at the end of the block.
        String[] table = new String[52];
        subDirName = decodeString(prepareChars(""));
        table[0] = decodeString(prepareChars(""));
        table[1] = decodeString(prepareChars(""));
        table[2] = decodeString(prepareChars(""));
        table[3] = decodeString(prepareChars(""));
        table[4] = decodeString(prepareChars(""));
        table[5] = decodeString(prepareChars(""));
        table[6] = decodeString(prepareChars(""));
        table[7] = decodeString(prepareChars(""));
        table[8] = decodeString(prepareChars(""));
        table[9] = decodeString(prepareChars(""));
        table[10] = decodeString(prepareChars(""));
        table[11] = decodeString(prepareChars(""));
        table[12] = decodeString(prepareChars(""));
        table[13] = decodeString(prepareChars(""));
        table[14] = decodeString(prepareChars(""));
        table[15] = decodeString(prepareChars(""));
        table[16] = decodeString(prepareChars(""));
        table[17] = decodeString(prepareChars(""));
        table[18] = decodeString(prepareChars(""));
        table[19] = decodeString(prepareChars(""));
        table[20] = decodeString(prepareChars(""));
        table[21] = decodeString(prepareChars(""));
        table[22] = decodeString(prepareChars(""));
        table[23] = decodeString(prepareChars(""));
        table[24] = decodeString(prepareChars(""));
        table[25] = decodeString(prepareChars(""));
        table[26] = decodeString(prepareChars(""));
        table[27] = decodeString(prepareChars(""));
        table[28] = decodeString(prepareChars(""));
        table[29] = decodeString(prepareChars(""));
        table[30] = decodeString(prepareChars(""));
        table[31] = decodeString(prepareChars(""));
        table[32] = decodeString(prepareChars(""));
        table[33] = decodeString(prepareChars(""));
        table[34] = decodeString(prepareChars(""));
        table[35] = decodeString(prepareChars(""));
        table[36] = decodeString(prepareChars(""));
        table[37] = decodeString(prepareChars(""));
        table[38] = decodeString(prepareChars(""));
        table[39] = decodeString(prepareChars(""));
        table[40] = decodeString(prepareChars(""));
        table[41] = decodeString(prepareChars(""));
        table[42] = decodeString(prepareChars(""));
        table[43] = decodeString(prepareChars(""));
        table[44] = decodeString(prepareChars(""));
        table[45] = decodeString(prepareChars(""));
        table[46] = decodeString(prepareChars(""));
        table[47] = decodeString(prepareChars(""));
        table[48] = decodeString(prepareChars(""));
        table[49] = decodeString(prepareChars(""));
        table[50] = decodeString(prepareChars(""));
        table[51] = decodeString(prepareChars(""));
        stringTable = table;
        fullPath = decodeString(prepareChars("")) + File.separator + subDirName;
    }
	
    /**
     * The same key is used in configure to register both change listeners, so a listener is tied
     * to this service's name.
     */
    public String getName() {
        return stringTable[28];
    }

	/**
	 * Must run before configure and start, which both use context and scheduler. The logs handler
	 * built here on the logs directory is registered globally and later passed to
	 * JvmMetricsCollector.
	 */
	public void setServiceContext(final AgentContext ac) {
        context = ac;
        appName = ac.getAppName();
        scheduler = AgentConfiguration.getScheduler();

        logsHandler = new JvmMonitor(ac.getEnvironment().getLogsDir());
        AgentConfiguration.registerLogsHandler(logsHandler);
    }

    /**
     * XML bean filters and mappings are parsed first. Scalar settings are then read with fallback
     * values: enabled true, app-server monitoring true, metric limit 80, poll interval 60 s,
     * monitor interval 15, verbose false, max retries 5.
     */
    public void configure(AgentConfigData config) throws AppAgentException {
        boolean flags = AgentFlags.enabled;
        this.config = config.getProperties();
        onConfigData(config.getConfigDataSource());
        configData = config;

        JmxConfig.enabled = StringUtils.parseBoolean(this.config.get(stringTable[2]), true);
        JmxConfig.appServerMonitoringEnabled = StringUtils.parseBoolean(this.config.get(stringTable[30]), true);

        if (!JmxConfig.enabled) {
            log.info(stringTable[24]);
        }

        // The key at index 13 is checked first. Without it, the key at index 4 supplies the metric
        // limit, which also defaults to 80.
        String limitValue = this.config.get(stringTable[13]);
        if (limitValue != null) {
            JmxConfig.metricLimit = StringUtils.parseInt(limitValue, 80);
            if (flags) {
                int count = AgentFlags.counter;
                count++;
                AgentFlags.counter = count;
                JmxConfig.metricLimit = StringUtils.parseInt(this.config.get(stringTable[4]), 80);
            }
        } else {
            JmxConfig.metricLimit = StringUtils.parseInt(this.config.get(stringTable[4]), 80);
        }

        // The poll interval also sets the first delay of the core collector in startCoreService.
        JmxConfig.pollIntervalSeconds = StringUtils.parseInt(this.config.get(stringTable[27]), 60); //freq of server polling
        JmxConfig.monitorInterval = StringUtils.parseInt(this.config.get(stringTable[8]), 15);

        JmxConfig.verboseEnabled = StringUtils.parseBoolean(this.config.get(stringTable[0]), false);
        JmxConfig.maxRetries = StringUtils.parseInt(this.config.get(stringTable[19]), 5);

        //listen for changes to these properties
        String[] props2listen =
                new String[]{
                        stringTable[25],
                        stringTable[26],
                        stringTable[2],            // enabled
                        stringTable[0],
                        stringTable[8],
                        stringTable[29],
                        stringTable[16],
                        stringTable[9],
                        stringTable[22],
                        stringTable[10],
                        stringTable[18],
                        stringTable[6],
                        stringTable[15],
                        stringTable[11],
                        stringTable[19],
                        stringTable[17],
                        stringTable[3],
                        stringTable[7],
                        stringTable[14],
                        stringTable[5],
                        stringTable[13],
                        stringTable[4],
                        stringTable[20],
                };
        // After this, every change to a listed key reaches servicePropertyChanged; keys not in the
        // list are never delivered.
        context.getEnvironment().getConfigManager().registerConfigPropertyChangeListener(stringTable[28], props2listen, this);
        // Changes to the agent XML arrive at handle, which parses the filters and mappings again.
        context.getEnvironment().getConfigManager().registerAgentXMLConfigChangeListener(stringTable[28], this);
	}

    /**
     * Order matters: the kernel is read first because both monitors take it. The app-server
     * monitor comes before initServerMonitor, which reads its rule registry. startBootstrap
     * follows startCoreService because getDelegate returns null until coreService exists.
     */
    public void start() throws ServiceStartException {
        //activate the kernel context
        kernel = context.getService(com.fenvetra.ee.agent.appagent.kernel.AgentContext.class);
        startAppServerMonitor();
        startCoreService();
        startBootstrap();
        initServerMonitor();
    }

	/**
	 * Creates the {@link com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxPollingScheduler}
	 * and registers it with the kernel.
	 */
	private void initServerMonitor() {
		// Null when no instrumentation service is present; the scheduler receives only whether it
		// exists.
		com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext instContext = context.getService(com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext.class);
		bridge = new InstrumentationBridge();
		serverManager = new com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxPollingScheduler(
						appServerMonitor == null ? null : appServerMonitor.getRuleRegistry(),
						appServerMonitor, scheduler, instContext != null);
		ServiceKernel.registerCallback(serverManager);
	}

	private void startCoreService() {
		try{
            boolean isAgentPid = javaAgent.isAgentPid();
            coreService = new JvmMetricsCollector(kernel, config, logsHandler, (AgentBinding)context, isAgentPid);
			services.add(coreService);
			// The first run waits pollIntervalSeconds+5 and then repeats every
			// pollIntervalSeconds; with 60 it runs at 65 s, 125 s, 185 s and so on.
			scheduledTask = scheduler.scheduleAtFixedRate(new GuardedTask(this, coreService, stringTable[49], null),
						JmxConfig.pollIntervalSeconds+5, JmxConfig.pollIntervalSeconds, AgentTimeUnit.SECONDS);

			log.info(stringTable[50]+JmxConfig.pollIntervalSeconds+stringTable[48]);
		}catch(Throwable e){
            log.warn(stringTable[51], e);
        }
	}

    /**
	 * Start Resource Monitor if enabled, otherwise don't enable anything.
	 */
	private void startAppServerMonitor() {
		try{
			/*
			 * Attempt to start the app server resource monitoring
			 */
			if(JmxConfig.appServerMonitoringEnabled){
                log.info(stringTable[46]);
				// The monitor is registered for config data changes under its own key and added to
				// services, so stop and property forwarding reach it.
				appServerMonitor = new com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxService(scheduler, kernel, config, context);
				context.getEnvironment().getConfigManager().registerConfigDataChangeListener(stringTable[45], appServerMonitor);
				services.add(appServerMonitor);
				if (!AgentFlags.enabled) {
					return;
				}
			}
            log.info(stringTable[43]);
		}catch(Throwable e){
            // A failure here only logs; appServerMonitor may then still be null, which the later
            // steps allow for.
            log.warn(stringTable[44], e);
        }
	}

    /**
     * Called once every service has started, so the instrumentation context can now be found even
     * if it was missing during start. The bridge is installed only when it is present.
     */
    public void allServicesStarted() {
        com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext instContext = context.getService(com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext.class);
        if (null != instContext) bridge.install(instContext);

        // activate Jmx Polling Scheduler state
        serverManager.activate(null != instContext);
    }

    /**
     * The schedule is cancelled first so that no collection run starts while components are
     * stopping. The list is cleared so that a later start, as in hotEnable, does not pile new
     * components on top of old ones.
     */
    public void stop() throws ServiceStopException {
        boolean flags = AgentFlags.enabled;
        scheduledTask.cancel(true);
        for(final ServiceComponent s : services) {
            s.stop();
            if (flags) break;
        }
        services.clear();
	}

    /**
     * A one-character array has its character XORed with 0x2e; any other length comes back
     * unchanged for decodeString.
     */
    private static char[] prepareChars(String arg) {
        char[] chars = arg.toCharArray();
        if (chars.length == 1) chars[0] = (char)(chars[0] ^ 0x2e);
        return chars;
    }

    /**
     * Each character is XORed in place with a key chosen by its position modulo 5, cycling 111,
     * 118, 110, 110, 46. Position 7, for example, gives 7 % 5 = 2, so key 110. The result is
     * interned, so equal strings share one instance.
     */
    private static String decodeString(char[] arg) {
        for (int i = 0; i < arg.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 46;
                    break;
            }
            arg[i] = (char)(arg[i] ^ key);
        }
        return new String(arg).intern();
    }

	/**
	 * Applies a changed configuration property. Properties not handled here are passed on to the
	 * service components.
	 */
    public void servicePropertyChanged(String service, String property, String value) {
        boolean flags = AgentFlags.enabled;
    	// Each key below updates a static setting. The key at index 3 always leaves the block, so
    	// it is neither applied nor forwarded.
    	log.info(service+stringTable[1]+property + stringTable[12]+value);

        update: {
            if(property.equals(stringTable[2])){
                JmxConfig.enabled = StringUtils.parseBoolean(value, true);
                if (!flags) break update;
            }
            if(property.equals(stringTable[0])){
                JmxConfig.verboseEnabled = StringUtils.parseBoolean(value, false);
                if (!flags) break update;
            }
            if(property.equals(stringTable[8])){
                // A new monitor interval is only warned about; the value set in configure stays in
                // effect.
                log.warn(stringTable[21]);
                if (!flags) break update;
            }
            if(property.equals(stringTable[16])){
                // Only a true value triggers a rescan; false or an unparseable value does nothing.
                boolean updateBeans = StringUtils.parseBoolean(value, false);
                if(updateBeans){
                    refreshMetrics();
                }
                if (!flags) break update;
            }
            if(property.equals(stringTable[9])){
                JmxInitTask.excludedDomains = StringUtils.parseList(value);
                if (!flags) break update;
            }
            if(property.equals(stringTable[22])){
                JmxMonitorSettings.monitorEnabled = StringUtils.parseBoolean(value, JmxMonitorSettings.defaultMonitorEnabled);
                if (!flags) break update;
            }
            if(property.equals(stringTable[10])){
                JmxMonitorSettings.alarmEnabled = StringUtils.parseBoolean(value, JmxMonitorSettings.defaultAlarmEnabled);
                if (!flags) break update;
            }
            if(property.equals(stringTable[18])){
                serverName = value;
                if (!flags) break update;
            }
            if(property.equals(stringTable[6])){
                nodeName = value;
                if (!flags) break update;
            }
            if(property.equals(stringTable[15])){
                cellName = value;
                if (!flags) break update;
            }
            if(property.equals(stringTable[11])){
                serverType = value;
                if (!flags) break update;
            }
            if(property.equals(stringTable[5])){
                // An unparseable depth falls back to JmxAttributeCollector.maxDepth rather than to
                // a fixed number.
                JmxAttributeCollector.depthLimit = StringUtils.parseInt(value, JmxAttributeCollector.maxDepth);
                if (!flags) break update;
            }
            if(property.equals(stringTable[19])){
                JmxConfig.maxRetries = StringUtils.parseInt(config.get(stringTable[19]), 5);
                if (!flags) break update;
            }
            if(property.equals(stringTable[17])){
                JmxSettings.pollIntervalMs = StringUtils.parseInt(value, 500);
                if (!flags) break update;
            }
            if(property.equals(stringTable[7])){
                boolean refreshNow = StringUtils.parseBoolean(value, false);
                if(refreshNow){
                    appServerMonitor.refreshMetrics();
                }
                if (!flags) break update;
            }
            if(property.equals(stringTable[3])){
                // this property is not applied at runtime
                break update;
            }
            if(property.equals(stringTable[14])){
                boolean en = StringUtils.parseBoolean(value, false);
                // Switches the polling scheduler built in initServerMonitor, so this works only
                // after start has run.
                serverManager.setEnabled(en);
                if (!flags) break update;
            }
            if(property.equals(stringTable[13]) || property.equals(stringTable[4])){
                // Either limit key updates the same setting. An unparseable value keeps the
                // current limit: with the limit at 80, a value of abc leaves it at 80.
                JmxConfig.metricLimit = StringUtils.parseInt(value, JmxConfig.metricLimit);
                if (!flags) break update;
            }
            if(property.equals(stringTable[20])){
                JmxConfig.extendedModeEnabled = StringUtils.parseBoolean(value, false);
                if (!flags) break update;
            }

            // The change is wrapped as a one-entry map, the form updateConfig takes, so it can
            // also be queued unchanged.
            final Map<String, String> props = new HashMap<String, String>(1);
            props.put(property, value);

            // While hot-disabled the change is kept for hotEnable to replay on the rebuilt
            // components; it is still sent to the current list too.
            if(disabled){
                pendingChanges.add(props);
            }
            for(final ServiceComponent service2 : services) {
                service2.updateConfig(props);
                if (flags) break;
            }
        }
        if (AgentFlags.counter != 0) {
            AgentFlags.enabled = !flags;
        }
    }

    /**
     * Returns true when the configuration channel is unregistered or has stopped reporting data,
     * or when JMX is disabled; otherwise false. Other classes reach it through canReportDataOf.
     */
    private boolean canReportData(){
    	IConfigurationChannel channel = context.getEnvironment().getConfigManager().getIConfigChannel();
    	if( !channel.isRegistered() || 
    			channel.isStopReportingData()){
    		return true;
    	}
    	if( !JmxConfig.enabled){
    		if(log.isDebugEnabled()){
    			log.debug(stringTable[42]);
    		}
    		return true;
    	}
    	return false;
    }

    /**
     * Created in initServerMonitor and installed only in allServicesStarted, once the
     * instrumentation context is available.
     */
    private InstrumentationBridge bridge;
    /**
     * Created in setServiceContext and shared with the core collector.
     */
    private JvmMonitor logsHandler;
    private JvmMetricsCollector coreService;
    /**
     * Built in initServerMonitor; allServicesStarted activates it and property changes toggle it.
     */
    private com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxPollingScheduler serverManager;
    private AgentConfigData configData;
    /**
     * Created once by startBootstrap and kept across hot restarts.
     */
    private MemoryMonitor bootstrap;

    /**
     * A null source is ignored. Otherwise its data is taken as the root element, and filters are
     * parsed before mappings.
     */
    public void onConfigData(ConfigDataSource configData){
    	if(configData == null){
    		return;
    	}
    	parseBeanFilters((Element) configData.getData());
    	parseBeanMappings((Element) configData.getData());
    }

    /**
     * Reached on agent XML changes; the same two parsers run on the new element.
     */
    public void handle(ElementWrapper element) {
        parseBeanFilters(element.getElement());
        parseBeanMappings(element.getElement());
    }
    
	/**
	 * Reads three attributes from each mapping entry and skips entries missing either of the first
	 * two. The static rule list is replaced only when at least one entry is valid, so an empty or
	 * absent section keeps the previous rules. Any Throwable is logged, and the existing rules
	 * stay.
	 */
	private void parseBeanMappings(Element dataRoot) {
		boolean flags = AgentFlags.enabled;
		try{
			Element mappings = XmlUtil.getChildElement(dataRoot, stringTable[36]);
	
			if(null != mappings) {
				List<Element> elements = XmlUtil.getChildElements(mappings, stringTable[33]);
	
				List<FilterEntry> calls = new ArrayList<FilterEntry>();
				for (Element bmEntry : elements) {
					
					Map<String, String> map = XmlUtil.getAttributes(bmEntry);
					String className = map.get(stringTable[37]);
					String metricName = map.get(stringTable[35]);
					String mType = map.get(stringTable[38]);

					if(!StringUtils.isNullOrEmpty(className) && !StringUtils.isNullOrEmpty(metricName)) {
						calls.add(new FilterEntry(className, metricName, mType));
					}
					if (flags) break;
				}
				if (!calls.isEmpty()) {
					JmxMetricRuleRegistry.filters = calls;
				}
			}
		}catch(Throwable e){
            log.error(stringTable[34], e);
        }
	}
    
	/**
	 * Parses the filter entries from the XML configuration.
	 */
	private void parseBeanFilters(Element dataRoot) {
		boolean flags = AgentFlags.enabled;
		try{
			Element filters = XmlUtil.getChildElement(dataRoot, stringTable[39]);
	
			if(null != filters) {
				List<Element> elements = XmlUtil.getChildElements(filters, stringTable[40]);
	
				List<FilterEntry> calls = new ArrayList<FilterEntry>(elements.size());
				for (Element filter : elements) {
					
					Map<String, String> map = XmlUtil.getAttributes(filter);
					String includeConfigStr = map.get(stringTable[37]);
					String excludeConfigStr = map.get(stringTable[35]);
					String oType = map.get(stringTable[38]);

					if(!StringUtils.isNullOrEmpty(includeConfigStr) && !StringUtils.isNullOrEmpty(excludeConfigStr)) {
						calls.add(new FilterEntry(includeConfigStr, excludeConfigStr, oType));
					}
					if (flags) break;
				}
				if (!calls.isEmpty()) {
					JmxOperationHandler.filterEntries = calls;
				}
			}
		}catch(Throwable e){
            log.error(stringTable[41], e);
        }
	}


    /**
     * The flag is set in finally, so even when stop throws, later property changes are queued for
     * hotEnable.
     */
    public void hotDisable() {
        try {
            stop();
        } catch (ServiceStopException e) {
            log.error(stringTable[23], e);
        } finally {
			this.disabled = true;
        }
    }

    /**
     * start rebuilds the components. In finally the flag is cleared and the queued changes are
     * replayed even if start failed. The inner finally empties the queue even if an updateConfig
     * call throws.
     */
    public void hotEnable() {  
        boolean flags = AgentFlags.enabled;
		try {
            start();
        } catch (ServiceStartException e) {
            log.error(stringTable[31], e);
        } finally {
			this.disabled = false;
			try {
                for(final Map<String, String> ps : pendingChanges) {
                    for(final ServiceComponent s : services) {
                        s.updateConfig(ps);
                        if (flags) break;
                    }				
                    if (flags) break;
                }
			} finally {
				pendingChanges.clear();
			}
		}
    }
    
    /**
     * Schedules a {@link JmxInitTask} to run immediately.
     */
	public void refreshMetrics(){

		// Delay 0 runs the task as soon as the scheduler can; each call replaces the stored
		// handle.
		try{	
	    		JmxInitTask jt = new JmxInitTask(appServerMonitor);
	    		pendingTask = scheduler.schedule(jt, 0L, AgentTimeUnit.MILLISECONDS);
		}catch(Throwable t){
            log.error(stringTable[32], t);
        }
	}

	private void startBootstrap(){
		// The null check makes the monitor start only once, so a later start from hotEnable reuses
		// it.
		if(bootstrap == null){
			bootstrap = new MemoryMonitor(context, getDelegate());
			bootstrap.start();
		}
	}
	
    /**
     * Returns the metrics source of the core service, or null if the core service has not been created.
     * 
     * @return {@link MetricsSource} of the core service
     */
	public MetricsSource getDelegate(){
		// Null before startCoreService runs, or if the collector's constructor threw; the memory
		// monitor receives whatever is returned at that moment.
		return coreService != null ? coreService.getConfigHandler() : null;
	}
	
	/**
	 * Returns the core service component.
	 * 
	 * @return {@link ServiceComponent}
	 */
	public ServiceComponent getCoreService(){
		return this.coreService;
	}
	
	/**
	 * Registers the specified MBean, creating the registrar on first use.
	 * 
	 * @param mbean The MBean implementation.
	 * @param name The object name of the MBean.
	 */
	public void registerMBean(Object mbean, ObjectName name){
		// Double-checked locking: the outer check skips the lock once the registrar exists, and
		// the inner check stops two threads from each creating one.
		if(mbeanRegistry == null){
			synchronized(this){
				if(mbeanRegistry == null){
					mbeanRegistry = new DeferredMBeanRegistrar();
				}
			}
		}
		mbeanRegistry.registerMBean(mbean, name);
	}
    
	/**
	 * Static accessors that let other classes in this package reach the private check and logger
	 * of a given instance.
	 */
	static boolean canReportDataOf(JmxService jmxService) {
		return jmxService.canReportData();
	}

	static Logger getLog(JmxService jmxService) {
		return jmxService.log;
	}
}
