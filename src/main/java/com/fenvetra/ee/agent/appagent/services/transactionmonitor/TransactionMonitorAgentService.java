/*
 * Runs the agent's transaction monitoring. One shared TransactionMonitor is built when the class
 * loads, static entry-point and exit-point handler arrays are filled, and the
 * newInstrumentationEnabled flag chooses between two demarcator and reporter setups. The kernel
 * calls the instance in a fixed order: setServiceContext wires the monitor to kernel services,
 * configure copies properties into static volatile settings and registers listeners, start builds
 * the config handlers, and allServicesStarted loads the XML configuration and starts the handlers.
 * Afterwards servicePropertyChanged, handle and updateFromRestRequest change that same static
 * state, which the rest of the agent reads through the static getters. Property keys and log texts
 * are all taken from the STRINGS table that the static initializer builds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentConfigWatcher;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.KernelContext;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.ServiceKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfigFiles;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ElementWrapper;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.InternalSystemIdCalculator;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigElementHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinitionLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionTraceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassicTransactionDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionPathRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorFacade;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfigReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumInjectionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointGathererManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.TransactionMonitorEndpointSettings;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.FlowGuard;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.EntryPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.MonitorComponentTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.XmlException;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Kernel service that also receives property changes, XML config elements and config-data changes.
 * Most of its settings are static, so whichever instance configured them last decides what the
 * static getters return.
 */
public class TransactionMonitorAgentService implements TransactionMonitoringService,
		ServicePropertyListener,
		ConfigElementHandler,
		ConfigChangeListener {

	static final String encodedLabel;
	/**
	 * Table of decoded constants, indexed by number throughout the class for property keys,
	 * listener names and log messages. The static block fills it before the later static fields,
	 * and that order matters: createTransactionMonitor runs during class initialization and reads
	 * STRINGS[64].
	 */
	private static final String[] STRINGS;

	// Encoded string constants
	static {
		// Sized at 113, so indexes 0 through 112 are valid; STRINGS[112], the message in
		// loadXmlConfiguration, is the highest index used.
		String[] strings = new String[113];
		encodedLabel = decode(toMaskedChars(""));
		// Each entry goes through toMaskedChars and then decode, so the stored text is the result
		// of both XOR passes, interned.
		strings[0] = decode(toMaskedChars(""));
		strings[1] = decode(toMaskedChars(""));
		strings[2] = decode(toMaskedChars(""));
		strings[3] = decode(toMaskedChars(""));
		strings[4] = decode(toMaskedChars(""));
		strings[5] = decode(toMaskedChars(""));
		strings[6] = decode(toMaskedChars(""));
		strings[7] = decode(toMaskedChars(""));
		strings[8] = decode(toMaskedChars(""));
		strings[9] = decode(toMaskedChars(""));
		strings[10] = decode(toMaskedChars(""));
		strings[11] = decode(toMaskedChars(""));
		strings[12] = decode(toMaskedChars(""));
		strings[13] = decode(toMaskedChars(""));
		strings[14] = decode(toMaskedChars(""));
		strings[15] = decode(toMaskedChars(""));
		strings[16] = decode(toMaskedChars(""));
		strings[17] = decode(toMaskedChars(""));
		strings[18] = decode(toMaskedChars(""));
		strings[19] = decode(toMaskedChars(""));
		strings[20] = decode(toMaskedChars(""));
		strings[21] = decode(toMaskedChars(""));
		strings[22] = decode(toMaskedChars(""));
		strings[23] = decode(toMaskedChars(""));
		strings[24] = decode(toMaskedChars(""));
		strings[25] = decode(toMaskedChars(""));
		strings[26] = decode(toMaskedChars(""));
		strings[27] = decode(toMaskedChars(""));
		strings[28] = decode(toMaskedChars(""));
		strings[29] = decode(toMaskedChars(""));
		strings[30] = decode(toMaskedChars(""));
		strings[31] = decode(toMaskedChars(""));
		strings[32] = decode(toMaskedChars(""));
		strings[33] = decode(toMaskedChars(""));
		strings[34] = decode(toMaskedChars(""));
		strings[35] = decode(toMaskedChars(""));
		strings[36] = decode(toMaskedChars(""));
		strings[37] = decode(toMaskedChars(""));
		strings[38] = decode(toMaskedChars(""));
		strings[39] = decode(toMaskedChars(""));
		strings[40] = decode(toMaskedChars(""));
		strings[41] = decode(toMaskedChars(""));
		strings[42] = decode(toMaskedChars(""));
		strings[43] = decode(toMaskedChars(""));
		strings[44] = decode(toMaskedChars(""));
		strings[45] = decode(toMaskedChars(""));
		strings[46] = decode(toMaskedChars(""));
		strings[47] = decode(toMaskedChars(""));
		strings[48] = decode(toMaskedChars(""));
		strings[49] = decode(toMaskedChars(""));
		strings[50] = decode(toMaskedChars(""));
		strings[51] = decode(toMaskedChars(""));
		strings[52] = decode(toMaskedChars(""));
		strings[53] = decode(toMaskedChars(""));
		strings[54] = decode(toMaskedChars(""));
		strings[55] = decode(toMaskedChars(""));
		strings[56] = decode(toMaskedChars(""));
		strings[57] = decode(toMaskedChars(""));
		strings[58] = decode(toMaskedChars(""));
		strings[59] = decode(toMaskedChars(""));
		strings[60] = decode(toMaskedChars(""));
		strings[61] = decode(toMaskedChars(""));
		strings[62] = decode(toMaskedChars(""));
		strings[63] = decode(toMaskedChars(""));
		strings[64] = decode(toMaskedChars(""));
		strings[65] = decode(toMaskedChars(""));
		strings[66] = decode(toMaskedChars(""));
		strings[67] = decode(toMaskedChars(""));
		strings[68] = decode(toMaskedChars(""));
		strings[69] = decode(toMaskedChars(""));
		strings[70] = decode(toMaskedChars(""));
		strings[71] = decode(toMaskedChars(""));
		strings[72] = decode(toMaskedChars(""));
		strings[73] = decode(toMaskedChars(""));
		strings[74] = decode(toMaskedChars(""));
		strings[75] = decode(toMaskedChars(""));
		strings[76] = decode(toMaskedChars(""));
		strings[77] = decode(toMaskedChars(""));
		strings[78] = decode(toMaskedChars(""));
		strings[79] = decode(toMaskedChars(""));
		strings[80] = decode(toMaskedChars(""));
		strings[81] = decode(toMaskedChars(""));
		strings[82] = decode(toMaskedChars(""));
		strings[83] = decode(toMaskedChars(""));
		strings[84] = decode(toMaskedChars(""));
		strings[85] = decode(toMaskedChars(""));
		strings[86] = decode(toMaskedChars(""));
		strings[87] = decode(toMaskedChars(""));
		strings[88] = decode(toMaskedChars(""));
		strings[89] = decode(toMaskedChars(""));
		strings[90] = decode(toMaskedChars(""));
		strings[91] = decode(toMaskedChars(""));
		strings[92] = decode(toMaskedChars(""));
		strings[93] = decode(toMaskedChars(""));
		strings[94] = decode(toMaskedChars(""));
		strings[95] = decode(toMaskedChars(""));
		strings[96] = decode(toMaskedChars(""));
		strings[97] = decode(toMaskedChars(""));
		strings[98] = decode(toMaskedChars(""));
		strings[99] = decode(toMaskedChars(""));
		strings[100] = decode(toMaskedChars(""));
		strings[101] = decode(toMaskedChars(""));
		strings[102] = decode(toMaskedChars(""));
		strings[103] = decode(toMaskedChars(""));
		strings[104] = decode(toMaskedChars(""));
		strings[105] = decode(toMaskedChars(""));
		strings[106] = decode(toMaskedChars(""));
		strings[107] = decode(toMaskedChars(""));
		strings[108] = decode(toMaskedChars(""));
		strings[109] = decode(toMaskedChars(""));
		strings[110] = decode(toMaskedChars(""));
		strings[111] = decode(toMaskedChars(""));
		strings[112] = decode(toMaskedChars(""));
		// The final field is assigned only after all 113 slots are filled.
		STRINGS = strings;
	}

	/**
	 * Declared above transactionMonitor on purpose: the catch branch in createTransactionMonitor
	 * logs through LOG while the class is still initializing, so LOG must already be set.
	 */
	static Logger LOG = Logger.getLogger(decode(toMaskedChars("")));

	/**
	 * Gets the monitor in the constructor and a new demarcator every time createDemarcator or
	 * switchDemarcator makes one; hotDisable and hotEnable toggle it.
	 */
	final TransactionHookRegistry agentHooks = new TransactionHookRegistry();

   /**
    * One slot per entry-point type, indexed by ConstantKeys.ordinal of the type (see
    * getEntryPointHandler). Slots can stay null, and each loop over the array in this class skips
    * null slots.
    */
   public static final EntryPointDelegate[] entryPointHandlers = new EntryPointDelegate[ EntryPointTypes.count() ];
   /**
    * One slot per monitor component type. applyTransactionDefinitions fills it in the constructor,
    * and it is then passed to the TransactionMonitor; loops here skip null slots.
    */
   public static final TransactionMonitorComponent[] exitPointHandlers = new TransactionMonitorComponent[ MonitorComponentTypes.count() ];

	// named transaction monitors (e.g. special entry points)
	public static final BoundedMap<String, TransactionMonitorComponent> namedComponents =
			new BoundedMap<String, TransactionMonitorComponent>();

	/**
	 * The process-wide monitor, created during class initialization; the constructor, the
	 * lifecycle methods and every static getter work on this one object.
	 */
	static final TransactionMonitor transactionMonitor = createTransactionMonitor();

    /**
     * Lets a property read through PropertyUtil under STRINGS[64] name a TransactionMonitor class
     * to load and instantiate by reflection. If the property is absent, a plain TransactionMonitor
     * is returned. If loading, instantiating or casting throws an Exception, the class name is
     * logged with the error and the plain one is also returned, so a bad class name does not stop
     * class initialization.
     */
    private static TransactionMonitor createTransactionMonitor()
    {
        String tm = PropertyUtil.getProperty(STRINGS[64]);
        if(tm!=null)
        {
            try
            {
                return (TransactionMonitor) ReflectionUtil.newInstance(ReflectionUtil.loadClass(tm, true, TransactionMonitorAgentService.class));
            }
            catch (Exception e)
            {
                LOG.error(STRINGS[66]+tm+ STRINGS[65],e);
            }
        }
        return new TransactionMonitor();
    }

	/**
	 * The current demarcator, a TransactionMonitorFacade or a ClassicTransactionDemarcator. It
	 * stays null until configure calls createDemarcator, so getDemarcatorContext called before
	 * that throws NullPointerException.
	 */
	static ThreadTransactionContext transactionDemarcator;

    /**
     * Set by setServiceContext from the AgentBinding, or directly by setKernelContext; whichever
     * call comes last wins.
     */
    private static KernelContext kernelContext;

    public static KernelContext getKernelContext() {
        return kernelContext;
    }

    public static void setKernelContext(KernelContext c)
    {
        TransactionMonitorAgentService.kernelContext = c;
    }

    /**
     * Created in start. allServicesStarted calls resetCustomExitPoints on it, so start has to run
     * before allServicesStarted.
     */
    private static TransactionMonitorConfigHandler transactionConfig;
    /**
     * Built in start from the exit-call manager's config reader and registered as a config-data
     * listener under STRINGS[110].
     */
    private static ExitCallConfigHandler exitCallRegistry; //Exit call configuration
	/**
	 * Cached the first time isCrossAppCorrelationEnabled runs. Because the field is volatile, two
	 * threads racing on the first call each just fetch the same channel and store it.
	 */
	private static volatile IConfigurationChannel configurationChannel;

	/**
	 * Service state/dependencies
	 */
	AgentContext serviceContext;
	/**
	 * Stored by configure. servicePropertyChanged writes the STRINGS[52] and STRINGS[50] values
	 * back into its property map, and the reporters and demarcators built later are configured
	 * from it.
	 */
	AgentConfigData configData;
	/**
	 * Looked up in start and null before then, so the reporter setup and loadXmlConfiguration,
	 * which both use it, rely on start having run.
	 */
	BciEngineService bciService;

    /**
     * Replaced every time initializeTransactionReporter runs. servicePropertyChanged reads it
     * without locking and checks for null, because property changes can arrive before the first
     * reporter exists.
     */
    static TransactionReporter transactionReporter;
    /**
     * Assigned only on the new-instrumentation path of initializeTransactionReporter; on the
     * classic path it keeps whatever value it had before, which may be null.
     */
    static AsyncTransactionConfigService correlationManager;
    /**
     * Created, configured and started in allServicesStarted, after the reporter and demarcator are
     * in place.
     */
    static EUMContext configSyncService;

    /**
	 * Service-local configuration properties
	 */
	/** The running agent service, once it was made. */
	public static TransactionMonitorAgentService sharedInstance;
	{
		// Instance initializer: every construction replaces the shared reference, so the most
		// recently built service is the one exposed.
		sharedInstance = this;
	}

	/**
	 * Chooses the facade demarcator and new-mode reporter when true, and the classic pair when
	 * false. createDemarcator, switchDemarcator and initializeTransactionReporter read it; this
	 * class never assigns it, and it serves only as the fallback when STRINGS[9] changes.
	 */
	public static volatile boolean newInstrumentationEnabled = true;
	/**
	 * Toggled by the STRINGS[57] property; the current value is passed as the fallback when the
	 * new text is parsed.
	 */
	public static volatile boolean reportEnabled = true;
	/** The exit-point type and the source that the backends of the custom exit points are registered under. */
	public static final TransactionExitPointType customBackendType = TransactionExitPointType.CUSTOM;
	public static final String customBackendSource = CustomExitPointManager.class.getSimpleName();
	/**
	 * One flag per exit-point type, indexed by ConstantKeys.ordinal and all false at first.
	 * parseExitPointTypes fills a new array and then swaps the volatile reference, so
	 * isExitPointEnabled sees either the old flag set or the complete new one.
	 */
	public static volatile boolean[] exitPointEnabled = new boolean[ ConstantKeys.size(TransactionExitPointType.class) ];

	/**
	 * Last value received for STRINGS[60]. It is kept here rather than in configData, so
	 * initializeTransactionReporter replays it into each new reporter.
	 */
	private String primaryOverride;
    /**
     * Same role as primaryOverride, for the STRINGS[51] property.
     */
    private String secondaryOverride;

    /**
     * Set from STRINGS[49] by configure and by property changes. isReportingEnabled does not read
     * this field; it returns the inverse of reportingDisabled.
     */
    public static volatile boolean   reportingEnabled   = true;

	private static volatile boolean correlationEnabled    = true;
	private static volatile String  serverName;
	private static volatile boolean debugEnabled        = false;
	private static volatile boolean reportingDisabled;
	private static volatile boolean strictMode          = false;
	private static volatile boolean developmentInstrumentation = false;
	/**
	 * The initial values act as defaults: configure passes the current value as the fallback to
	 * StringUtils.toInt, so a first configure with no property keeps 500 here and a reconfigure
	 * keeps the last applied value.
	 */
	private static volatile int maxEntries = 500;
	private static volatile int maxBufferSize = 50;
	private static volatile boolean crossAppCorrelationEnabled;
	private static volatile boolean stackTraceEnabled;
    private static volatile boolean asyncEnabled = false;
    private static volatile int maxSqlLength = 100;
    private static volatile int maxNodes = 50;
    private static volatile int maxErrors = 500;
    private static volatile int maxExitCalls = 200;
    private static volatile int maxSegments = 500;
    /**
     * 60000 milliseconds, one minute. No code in this class changes it.
     */
    private static volatile long metricsTimeWindow = 60000L;
   private static volatile boolean infoProviderDisabled;
    private static volatile boolean detailMode;
    private static volatile TransactionMonitorInfoSource transactionMonitorInfoProvider;

	/**
	 * Both timeouts are kept in LongCounter objects that start at 300 and 60. configure and
	 * servicePropertyChanged replace the value with set, and the getters read it with get.
	 */
	private static final LongCounter sessionTimeout = new LongCounter(300L);
	private static final LongCounter staleTimeout = new LongCounter (60L);

    /**
     * Read from STRINGS[78] in configure (default false) and logged; it is not listed among the
     * properties watched for changes.
     */
    private volatile static boolean kernelDebugEnabled = false;
    private static volatile Map<String,String> overrideProperties;
    /**
     * handle marks it changed and notifies the observers added through addChangeObserver, passing
     * each XML element.
     */
    private static final ConfigChangeObservable changeObservable = new ConfigChangeObservable();

	/**
	 * Package-private path that loadConfigDocument falls back to when no file exists at
	 * getConfigPath.
	 */
	String configFilePath;
    /**
     * Read from STRINGS[69] in configure with false as the default; when true, start launches the
     * IO monitor.
     */
    private boolean featureEnabled;

    private final TransactionMonitorInitializer monitorLifecycle;
    private final EumInjectionService eumHandler;
    private final TransactionMonitorBootstrap3 extraHandler;
    /**
     * Stays -1 until a REST response carries an application configuration.
     * fillLastModificationTimestamp then sends the stored value on later, non-initial requests.
     */
    private long lastModificationTimestamp=-1L;

     /**
      * Fills the static handler arrays and the named-component map from the transaction
      * definitions, hands them to the shared monitor, and then builds the helpers. Because the
      * arrays are static, every construction passes the same arrays again.
      */
     public TransactionMonitorAgentService()
	{
		TransactionMonitorInitializer.applyTransactionDefinitions(entryPointHandlers,exitPointHandlers,namedComponents, transactionMonitor);

		// Transfer exit point handlers to TransactionMonitor
		transactionMonitor.setExitPointHandlers(exitPointHandlers);

		// Transfer other named transaction handlers to TransactionMonitor
		transactionMonitor.setNamedComponents(namedComponents);

	   // The hook registry gets the monitor now; its demarcator arrives later from
	   // createDemarcator in configure.
	   agentHooks.setTransactionMonitor(transactionMonitor);
       monitorLifecycle = new TransactionMonitorInitializer(this);
      eumHandler = new EumInjectionService();
      extraHandler = new TransactionMonitorBootstrap3();
    }

	/**
	 * Service name from STRINGS[85]. It is also the key for this service's listener registrations
	 * and the name passed when forwarding property changes to the reporter.
	 */
	public String getName()
	{
		return STRINGS[85];
	}

	/**
	 * Must run before configure, since configure, start and the demarcators all use the context
	 * stored here. It also initializes the shared monitor with the kernel context, common
	 * services, snapshot service, config manager, BCI engine and scheduler. The context is cast to
	 * AgentBinding, so any other implementation fails with ClassCastException.
	 */
	public void setServiceContext(AgentContext serviceContext) {
		this.serviceContext = serviceContext;
		TransactionMonitorAgentService.kernelContext = ((AgentBinding) serviceContext).getKernelContext();

        CommonServices commonSvcs =  ((AgentBinding) serviceContext).getCommonServicesProvider().getCommonServices();
        SnapshotService snapshotMonitorService = serviceContext.getService(SnapshotService.class);

        BciEngineService bciEngine = serviceContext.getService(BciEngineService.class);
		transactionMonitor.initialize(serviceContext, kernelContext, commonSvcs, snapshotMonitorService, serviceContext.getKernelServices().getConfigManager(), bciEngine, serviceContext.getScheduler());
        // createInstrumenters gets the BCI engine looked up here; start looks it up again and
        // stores it in bciService.
        monitorLifecycle.createInstrumenters(bciEngine);
	}

	/**
	 * Copies each setting from configData's properties into the static fields and logs it, then
	 * creates the demarcator, registers listeners, and configures and starts the handlers. The
	 * order is required: createDemarcator needs serviceContext and configData, and
	 * initializeComponents calls onConfigUpdated on the demarcator made just before it.
	 */
	public void configure(AgentConfigData configData)
			throws AppAgentException {
		// FlowGuard.state is read once on entry; here it only decides whether FlowGuard.counter is
		// raised at the end.
		int uc = FlowGuard.state;
		this.configData = configData;

		transactionMonitor.configure(configData);
		String f = configData.getProperties().get(STRINGS[69]);
		featureEnabled = StringUtils.toBoolean(f,false);

		String loadClass = configData.getProperties().get(STRINGS[9]);
		// Tells the kernel service locator whether transaction monitoring is on; when the property
		// is absent, true is used.
		KernelServiceLocator.getInstance().setTransactionMonitoring( StringUtils.toBoolean(loadClass, true) );

		// Logs newInstrumentationEnabled, which configure reads but never changes.
		LOG.info( STRINGS[82]+newInstrumentationEnabled);

		boolean reportingEnabled = StringUtils.toBoolean(configData.getProperties().get(STRINGS[49]), true );
		// The local variable shadows the static field, so the assignment is written through this;
		// it still changes the single static value that every instance and the static getters see.
		this.reportingEnabled = reportingEnabled;
		LOG.info( STRINGS[84]+reportingEnabled);

		boolean correlationEnabled = StringUtils.toBoolean(configData.getProperties().get(STRINGS[16]), true );
		this.correlationEnabled = correlationEnabled;
		LOG.info( STRINGS[70] +correlationEnabled);

		String serverName = configData.getProperties().get(STRINGS[30]);
		this.serverName = serverName;
		LOG.info( STRINGS[68] +serverName);

		boolean debugEnabled = StringUtils.toBoolean(configData.getProperties().get(STRINGS[18]), false );
		this.debugEnabled = debugEnabled;
		LOG.info( STRINGS[67] +debugEnabled);

		// Stored with no local copy. Default false, which makes isReportingEnabled true unless the
		// property says otherwise.
		reportingDisabled = StringUtils.toBoolean(configData.getProperties().get(STRINGS[12]), false );
		LOG.info( STRINGS[89]+Boolean.toString(reportingDisabled));

		int maxEntries = StringUtils.toInt( configData.getProperties().get(STRINGS[6]), TransactionMonitorAgentService.maxEntries);
		this.maxEntries=maxEntries;
		LOG.info( STRINGS[86]+Integer.toString(maxEntries));

		int maxBufferSize = StringUtils.toInt( configData.getProperties().get(STRINGS[29]), TransactionMonitorAgentService.maxBufferSize );
		this.maxBufferSize=maxBufferSize;
		LOG.info( STRINGS[76]+Integer.toString(maxBufferSize));

		boolean crossAppCorrelationEnabled = StringUtils.toBoolean(configData.getProperties().get(STRINGS[4]), true );
		this.crossAppCorrelationEnabled = crossAppCorrelationEnabled;
		LOG.info( STRINGS[91]+crossAppCorrelationEnabled);

		boolean stackTraceEnabled = StringUtils.toBoolean(configData.getProperties().get( STRINGS[21] ), false );
		this.stackTraceEnabled = stackTraceEnabled;
		LOG.info( STRINGS[88] +stackTraceEnabled);

        int maxSqlLength = StringUtils.toInt(configData.getProperties().get(STRINGS[11]), TransactionMonitorAgentService.maxSqlLength );
		this.maxSqlLength = maxSqlLength;
		LOG.info( STRINGS[90]+Integer.toString(maxSqlLength));

        int maxNodes = StringUtils.toInt(configData.getProperties().get( STRINGS[20] ), TransactionMonitorAgentService.maxNodes );
		this.maxNodes = maxNodes;
		LOG.info( STRINGS[75]+Integer.toString(maxNodes));

        int maxErrors = StringUtils.toInt(configData.getProperties().get( STRINGS[19] ), TransactionMonitorAgentService.maxErrors );
		this.maxErrors = maxErrors;
		LOG.info( STRINGS[81]+Integer.toString(maxErrors));

        int maxExitCalls = StringUtils.toInt(configData.getProperties().get( STRINGS[61] ), TransactionMonitorAgentService.maxExitCalls );
		this.maxExitCalls = maxExitCalls;
		LOG.info( STRINGS[73]+Integer.toString(maxExitCalls));

        int maxSegments = StringUtils.toInt(configData.getProperties().get( STRINGS[3] ), TransactionMonitorAgentService.maxSegments );
		this.maxSegments = maxSegments;
		LOG.info( STRINGS[77]+Integer.toString(maxSegments));

		boolean infoProviderDisabled = StringUtils.toBoolean(configData.getProperties().get( STRINGS[71] ), false );
		this.infoProviderDisabled=infoProviderDisabled;
		LOG.info( STRINGS[74]+infoProviderDisabled);

		boolean detailMode = StringUtils.toBoolean(configData.getProperties().get( STRINGS[27] ), false );
		this.detailMode=detailMode;
		LOG.info( STRINGS[72]+detailMode);
		// The info provider is only built in allServicesStarted, so on the first configure this
		// update is skipped and allServicesStarted applies detailMode when it creates the
		// provider.
		if(transactionMonitorInfoProvider!=null)transactionMonitorInfoProvider.setDetailMode(detailMode);

		// Falls back to the value currently in the counter, 300 on the first configure, when the
		// property is missing.
		long sessionTimeout =  StringUtils.toLong(configData.getProperties().get( STRINGS[34] ), TransactionMonitorAgentService.sessionTimeout.get());
		TransactionMonitorAgentService.sessionTimeout.set(sessionTimeout);
		LOG.info( STRINGS[87]+Long.toString(sessionTimeout));

		long staleTimeout =  StringUtils.toLong(configData.getProperties().get( STRINGS[35] ), TransactionMonitorAgentService.staleTimeout.get());
		TransactionMonitorAgentService.staleTimeout.set(staleTimeout);
		LOG.info( STRINGS[79]+Long.toString(staleTimeout));

		kernelDebugEnabled = StringUtils.toBoolean( configData.getProperties().get( STRINGS[78] ),false);
		LOG.info( STRINGS[83]+ Boolean.toString(kernelDebugEnabled));

       // The demarcator must exist before initializeComponents runs below and before start passes
       // it the BCI engine.
       createDemarcator();
		// Registers this service for config-data changes under the STRINGS[85] name.
		serviceContext.getKernelServices().getConfigManager().registerConfigDataChangeListener( STRINGS[85], this);

		// The definition loader reads from the config source and is registered below as an XML
		// config listener next to this service.
		TransactionDefinitionLoader loader = new TransactionDefinitionLoader(configData.getConfigSource());

		/**
		 * Listen to configuration events
		 */
		List<String> propertyNames = new ArrayList<String>();
        // Collects the 32 property names passed below, so that the config manager reports their
        // changes to servicePropertyChanged.
        propertyNames.add(STRINGS[52]);
        propertyNames.add(STRINGS[31]);
		propertyNames.add(STRINGS[50]);
		propertyNames.add(STRINGS[9]);
		propertyNames.add(STRINGS[46]);
		propertyNames.add(STRINGS[60]);
		propertyNames.add(STRINGS[51]);
		propertyNames.add(STRINGS[49]);
		propertyNames.add(STRINGS[16]);
		propertyNames.add(STRINGS[30]);
		propertyNames.add(STRINGS[18]);
		propertyNames.add(STRINGS[12]);
		propertyNames.add(STRINGS[42]);
        propertyNames.add(STRINGS[6]);
		propertyNames.add(STRINGS[55]);
		propertyNames.add(STRINGS[33]);
        propertyNames.add(STRINGS[15]);
        propertyNames.add(STRINGS[41]);
		propertyNames.add(STRINGS[54]);
		propertyNames.add(STRINGS[25]);
		propertyNames.add(STRINGS[29]);
		propertyNames.add(STRINGS[4]);
		propertyNames.add(STRINGS[48]);
		propertyNames.add(STRINGS[57]);
		propertyNames.add(STRINGS[11]);
		propertyNames.add(STRINGS[20]);
		propertyNames.add(STRINGS[80]);
		propertyNames.add(STRINGS[19]);
		propertyNames.add(STRINGS[61]);
		propertyNames.add(STRINGS[3]);
		propertyNames.add(STRINGS[34]);
		propertyNames.add(STRINGS[35]);

		serviceContext.getKernelServices().getConfigManager()
				.registerConfigPropertyChangeListener(getName(),
						propertyNames.toArray(new String[propertyNames.size()]),
						this);

		// The loader and this service both receive agent XML config changes under the service
		// name; this service handles them in handle.
		serviceContext.getKernelServices().getConfigManager().registerAgentXMLConfigChangeListener(getName(), loader);
        serviceContext.getKernelServices().getConfigManager().registerAgentXMLConfigChangeListener(getName(), this);

        // The EUM and extra handlers get configData first; initializeComponents starts them
        // afterwards.
        eumHandler.onConfigData(configData);

        extraHandler.loadConfig(configData);

        initializeComponents();
        // When FlowGuard.state was nonzero on entry, FlowGuard.counter goes up by one; start
        // checks this counter at its end.
        if (uc != 0) {
            int counter = FlowGuard.counter;
            counter++;
            FlowGuard.counter = counter;
        }
	}

    /**
     * Picks the demarcator from newInstrumentationEnabled: the facade when the flag is true and
     * FlowGuard.state is 0, otherwise the classic one, and agentHooks gets the result in both
     * cases. With the flag true and a nonzero state, the facade is built first and then replaced
     * by a classic demarcator.
     */
    private void createDemarcator() {
        if (newInstrumentationEnabled) {
            transactionDemarcator = new TransactionMonitorFacade(serviceContext.getKernelServices().getConfigManager(), serviceContext.getScheduler(), configData, transactionMonitor);
            LOG.info(STRINGS[99]);
            if(FlowGuard.state == 0){
            agentHooks.setDemarcator(transactionDemarcator);
            return;}
        }
        transactionDemarcator = new ClassicTransactionDemarcator(serviceContext.getKernelServices().getConfigManager(), serviceContext.getScheduler(), configData, transactionMonitor);
        LOG.info(STRINGS[98]);
        agentHooks.setDemarcator(transactionDemarcator);
    }

    /**
     * Configures each entry handler with configData and the config manager, initializes each exit
     * handler, starts the EUM and extra handlers, and passes the configuration to the demarcator.
     * With FlowGuard.state 0 on entry each loop visits every slot; with any other value each loop
     * stops after its first slot.
     */
    private void initializeComponents() {
        int uc = FlowGuard.state;
        IConfigManager cfg = serviceContext.getKernelServices().getConfigManager();
        EntryPointDelegate[] entryHandlers = entryPointHandlers;
        int count = entryHandlers.length;
        int i = 0;
        do {
            if (i >= count) break;
            EntryPointDelegate epd = entryHandlers[i];
            if (epd != null) epd.configure(configData, cfg);
            ++i;
            if(uc !=0 )break;
        } while (true);

        // configure exit point handler
        TransactionMonitorComponent[] exitHandlers = exitPointHandlers;
        count = exitHandlers.length;
        i = 0;
        do {
            if (i >= count) break;
            TransactionMonitorComponent epd = exitHandlers[i];
            if (epd != null) epd.init(configData, cfg);
            ++i;
            if(uc !=0)break;
        } while (true);

        eumHandler.start(configData, cfg);
        extraHandler.start();
        transactionDemarcator.onConfigUpdated(configData, cfg);
    }

    /**
     * Requires configure to have run. Builds transactionConfig over the entry handlers together
     * with info-point and custom exit-point managers, creates the exit-call handler from the
     * monitor's exit-call reader, registers both under their own listener names, starts the IO
     * monitor if the feature is on, and gives the demarcator the BCI engine.
     */
    public void start() throws ServiceStartException {
        int uc = FlowGuard.state;
		bciService = serviceContext.getService(BciEngineService.class);
        // The agent jar path is resolved before any config handler is built; getConfigPath later
        // rebuilds the path from it.
        TransactionMonitorInitializer.resolveAgentJarPath(this);

		// Initialize transaction config manager
		transactionConfig = new TransactionMonitorConfigHandler(this, bciService, entryPointHandlers, new InfoPointGathererManager(bciService), new CustomExitPointManager(bciService, serviceContext));

        // Initialize exit call config manager
        ExitCallConfigReader exitCallConfigReader = getTransactionMonitor().getExitCallManager().getConfigReader();
        exitCallRegistry = new ExitCallConfigHandler(exitCallConfigReader);

	    //Register for config updates
        registerConfigListener(STRINGS[111],transactionConfig);
        // Each handler is registered under its own token rather than the service name, so
        // config-data changes are delivered to it directly.
        registerConfigListener(STRINGS[110],exitCallRegistry);

        if(featureEnabled) monitorLifecycle.startIoMonitor();

		// The demarcator created in configure gets the engine only now, because bciService is
		// first looked up in this method.
		transactionDemarcator.onBciEngineUpdated(bciService);
        // If configure raised FlowGuard.counter, FlowGuard.state becomes the value read on entry
        // plus one.
        if(FlowGuard.counter!=0) FlowGuard.state= ++uc;
    }

    /**
     * Registers any listener with the config manager for config-data changes under the given
     * token.
     */
    public void registerConfigListener(String token,ConfigChangeListener listener){
        serviceContext.getKernelServices().getConfigManager().registerConfigDataChangeListener(token, listener);
    }

    public String getConfigPath(){
        // loadConfigDocument looks for a file at this path first.
        return TransactionMonitorInitializer.buildAgentJarPath(this);
    }

    public void stop() throws ServiceStopException
	{
		// Stopping is not supported; every call throws UnsupportedOperationException. Turning
		// monitoring off at runtime goes through hotDisable.
		throw new UnsupportedOperationException();
	}

	/**
	 * Static methods
	 */

	public static EntryPointDelegate getEntryPointHandler(TransactionEntryPointType type)
	{
		// Indexes by ConstantKeys.ordinal of the type and returns null for a type that has no
		// handler.
		return entryPointHandlers[ConstantKeys.ordinal(type)];
	}

	public static TransactionMonitor getTransactionMonitor()
	{
		return TransactionMonitorAgentService.transactionMonitor;
	}

	public static TransactionMonitor getTransactionServices()
	{
		// Alias of getTransactionMonitor; getInstance is another one.
		return getTransactionMonitor();
	}

	public static TransactionMonitor getInstance()
	{
		return getTransactionMonitor();
	}

	public static ITransactionDemarcator getDemarcator() {
    	return TransactionMonitorAgentService.transactionDemarcator;
	}

    public static ContextRegistry getDemarcatorContext() {
		// Throws NullPointerException before configure has created a demarcator.
		return transactionDemarcator.getContextStore();
	}

    public static ContextRegistry getContextRegistry() {
        return getDemarcatorContext();
    }

    public static String getComponentIdString() {
        // The component id, server id, node id and vendor id getters all read from the shared
        // monitor's configuration channel at call time, so they reflect that channel's current
        // registration.
        IConfigurationChannel tmSysChannel = TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel();
		return tmSysChannel.getComponentIDString();
    }

    public static String getServerId() {
        IConfigurationChannel tmSysChannel = TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel();
		return tmSysChannel.getServerID();
    }

    /**
     * The name of this tier, which the hops of a call chain that it makes carry.
     */
    /**
     * The reporter of business transactions that the service made for its instrumentation mode.
     */
    public static TransactionReporter getTransactionReporter() {
        // Null until initializeTransactionReporter first runs, which allServicesStarted triggers
        // through refreshTransactionEngines.
        return transactionReporter;
    }

    public static String getLocalComponentName() {
        return getTransactionMonitor().getAgentName();
    }

    public static long getComponentId() {
        IConfigurationChannel tmSysChannel = TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel();
		return tmSysChannel.getComponentID();
    }

    public static long getNodeId() {
        IConfigurationChannel tmSysChannel = TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel();
		return tmSysChannel.getNodeID();
    }

    public static TransactionMonitorConfigHandler getTransactionConfig(){ return transactionConfig;}

	/**
	 * Public methods
	 */
 	public void allServicesStarted() {
        // If the configuration channel has not registered yet, only a message is logged; startup
        // continues anyway.
        if(!transactionMonitor.getConfigurationChannel().isInitialized()){
            LOG.info(STRINGS[109]);
        }

        // Loads the XML configuration into the entry handlers and starts the handlers. A failure
        // to read or parse it throws RuntimeException, which skips the rest of this method.
        loadXmlConfiguration();
        runStartupChecks();

        // Needs transactionConfig, which start creates.
        transactionConfig.resetCustomExitPoints();

        refreshTransactionEngines();

        configSyncService = new EUMContext(bciService, (AgentBinding) serviceContext);
        configSyncService.applyServiceConfig(configData, serviceContext.getKernelServices().getConfigManager());
        configSyncService.start();
        // The info provider is built only when STRINGS[71] was not true, so getInfoProvider stays
        // null in that case.
        if(!infoProviderDisabled){
            transactionMonitorInfoProvider = new TransactionMonitorInfoProvider(LOG, transactionMonitor);
            transactionMonitorInfoProvider.setDetailMode(detailMode);
        }
        // The monitor's startup handler is told last, after the engines, the EUM context and the
        // info provider are all in place.
        transactionMonitor.getServices().getStartupHandler().onAllServicesStarted();
    }

	/**
	 * Rebuilds the reporter and then brings the demarcator in line with newInstrumentationEnabled;
	 * allServicesStarted calls it.
	 */
	void refreshTransactionEngines() {
        LOG.info(STRINGS[92]+newInstrumentationEnabled);

        //reporter should be switched before demarcator
        initializeTransactionReporter();
        switchDemarcator();
    }

    /**
     * Replaces the demarcator only when its class does not match the flag, for example when the
     * flag is true and a ClassicTransactionDemarcator is installed. The old demarcator's
     * transaction and completed counts are read before onShutdown and passed to the new
     * constructor, so the counts carry over. Any Throwable is swallowed and logged only when debug
     * logging is on, leaving the demarcator that was assigned last.
     */
    void switchDemarcator() {
        try {
            boolean newInstrumentationEnabled = TransactionMonitorAgentService.newInstrumentationEnabled;
            // Only switch when the current demarcator does not match the selected instrumentation
            if ((newInstrumentationEnabled && (transactionDemarcator instanceof ClassicTransactionDemarcator))
                    ||
                    (!newInstrumentationEnabled && (transactionDemarcator instanceof TransactionMonitorFacade))) {

                // Retrieve the counters of the current demarcator before it is replaced
                final int transactions = transactionDemarcator.getTransactionCount();
                final int tc_completed = transactionDemarcator.getCompletedTransactionCount();

                transactionDemarcator.onShutdown();
                if (newInstrumentationEnabled) {
                    transactionDemarcator = new TransactionMonitorFacade(serviceContext.getKernelServices().getConfigManager(),
                            serviceContext.getScheduler(), transactions, tc_completed, transactionMonitor);
                    LOG.info(STRINGS[108]);
                    agentHooks.setDemarcator(transactionDemarcator);
                    // With FlowGuard.state 0 the facade stays; otherwise execution continues and
                    // replaces it with a classic demarcator.
                    if(FlowGuard.state==0) return;
                }
                transactionDemarcator = new ClassicTransactionDemarcator(serviceContext.getKernelServices().getConfigManager(),
                        serviceContext.getScheduler(), bciService, transactions, tc_completed, transactionMonitor);
                LOG.info(STRINGS[107]);
                agentHooks.setDemarcator(transactionDemarcator);
            }
        } catch (Throwable e) {
            if (LOG.isDebugEnabled()) {
                LOG.error(STRINGS[106], e);
            }
        }
    }

    /**
     * Builds a new TransactionMonitorService3 reporter, configures it from configData, and
     * attaches it to the BCI engine with true in new-instrumentation mode and false otherwise.
     * Only new mode also builds an AsyncTransactionConfigService and stores it as
     * correlationManager. The labelled block lets the new-mode path skip the classic setup when
     * FlowGuard.state is 0.
     */
    void initializeTransactionReporter() {
        reporterSetup: {
            if(newInstrumentationEnabled){
                TransactionReporter r = new TransactionMonitorService3();
                r.configure(configData, serviceContext.getKernelServices().getConfigManager());
                r.applyConfig(configData);
                r.attach(bciService, true);
                TransactionMonitorAgentService.transactionReporter = r;
                AsyncTransactionConfigService cm = new AsyncTransactionConfigService(getTransactionMonitor().getConfigurationChannel());
                cm.initialize(configData, serviceContext.getKernelServices().getConfigManager(),bciService);
                correlationManager = cm;
                LOG.info(STRINGS[105]);
                if(FlowGuard.state ==0) break reporterSetup;
            }
            TransactionReporter r = new TransactionMonitorService3();
            r.configure(configData, serviceContext.getKernelServices().getConfigManager());
            r.applyConfig(configData);
            r.attach(bciService, false);
            TransactionMonitorAgentService.transactionReporter = r;
            LOG.info(STRINGS[104]);
        }

        // The fresh reporter was built from configData, while STRINGS[60] and STRINGS[51] changes
        // live only in the override fields, so they are replayed into it before refresh.
        TransactionReporter tr = transactionReporter;

        if(null!=tr){
            if(StringUtils.isNotEmpty(primaryOverride)){
              tr.servicePropertyChanged(getName(), STRINGS[60], primaryOverride);
            }
            if(StringUtils.isNotEmpty(secondaryOverride)){
               tr.servicePropertyChanged(getName(), STRINGS[51], secondaryOverride);
            }
            tr.refresh();
        }
    }

    /**
     * Reads STRINGS[52], which servicePropertyChanged writes back into configData, so the latest
     * change counts. Boolean.parseBoolean is true only for the text true, ignoring case; a missing
     * value gives false.
     */
    boolean isEnabledByConfig(){
        String primaryProperty = configData.getProperties().get(STRINGS[52]);
        boolean isDefaultPropertyEnabled = Boolean.parseBoolean(primaryProperty);
        return isDefaultPropertyEnabled;
    }

    /**
     * When the kernel reports a provided configuration, parses the default config from
     * AppAgentConfigFiles. Otherwise it prefers the file at getConfigPath and falls back to
     * configFilePath only when that file does not exist. Parse errors propagate to
     * loadXmlConfiguration.
     */
    private Document loadConfigDocument() throws XmlException, IOException, SAXException, ParserConfigurationException {
        if (AgentKernel.getInstance().isConfigProvided()) {
            return XmlUtil.parse(AppAgentConfigFiles.getDefaultConfig());
        }
        Document config = null;
        String appAgentConfig = getConfigPath();
        if (new File(appAgentConfig).exists()) {
            LOG.info(STRINGS[102]);
            config = XmlUtil.parseFile(
                    appAgentConfig,
                    STRINGS[100],
                    new Log4jAdapter(LOG)
            );
            LOG.info( STRINGS[101]+appAgentConfig+"");
        } else {
            LOG.info(STRINGS[103]);
            config = XmlUtil.parseFile(
                    configFilePath,
                    STRINGS[100],
                    new Log4jAdapter(LOG)
            );
            LOG.info( STRINGS[101]+configFilePath+"");
        }
        return config;
    }

    /**
	 * Loads the XML configuration into the entry point handlers and starts all handlers
	 */
	private void loadXmlConfiguration() {
        int uc = FlowGuard.state;
        Document config = null;
        // Every exception from reading or parsing, whether XmlException, ConfigException or any
        // other, is rethrown as a RuntimeException with the same STRINGS[112] message.
        try {
            config = loadConfigDocument();

			// If parsing returns null, the handlers get no XML but are still started below.
			if (config != null) {
				// The root element is wrapped once and the same wrapper is passed to each entry
				// handler.
				ElementWrapper sax = new ElementWrapper(config.getDocumentElement());
                EntryPointDelegate[] handlers = entryPointHandlers;
                int count = handlers.length;
                int i = 0;

                do {
                    if (i >= count) break;
                    EntryPointDelegate epd = handlers[i];
                    if (epd != null) epd.loadConfig(sax);
                    ++i;
                    if(uc!=0)break;
                } while (true);
            }

		} catch (XmlException e) {
			throw new RuntimeException(STRINGS[112],e);
        }  catch (ConfigException e) {
            throw new RuntimeException(STRINGS[112],e);
        } catch (Exception e) {
			throw new RuntimeException(STRINGS[112],e);
        }

        // The snapshot service is looked up once and passed to every handler started below.
        SnapshotService snapshotMonitorService = serviceContext.getService(
                SnapshotService.class);

        // Start all loaded entry point handlers
        EntryPointDelegate[] entryHandlers = entryPointHandlers;
        int entryCount = entryHandlers.length;
        int entryIndex = 0;
        // Entry handlers are started after all of them have loaded the XML, and exit handlers
        // after that. With a nonzero FlowGuard.state on entry, each loop stops after its first
        // slot.
        do {
            if (entryIndex >= entryCount) break;
            EntryPointDelegate epd = entryHandlers[entryIndex];
            if (epd != null) epd.start(this.bciService, snapshotMonitorService);
            ++entryIndex;
            if(uc!=0)break;
        } while (true);

        // start all exit point handlers
        TransactionMonitorComponent[] exitHandlers = exitPointHandlers;
        int exitCount = exitHandlers.length;
        int exitIndex = 0;
        do {
            if (exitIndex >= exitCount) break;
            TransactionMonitorComponent epd = exitHandlers[exitIndex];
            if (epd != null) epd.start(this.bciService, snapshotMonitorService);
            ++exitIndex;
            if(uc!=0)break;
        } while (true);

        // start any named Tx monitor extensions
        Collection<String> names = namedComponents.keys();
        // Each key from namedComponents.keys() is looked up again and its component started with
        // the same BCI engine and snapshot service.
        for (String name : names) {
            TransactionMonitorComponent tmc = namedComponents.get(name);
            tmc.start(this.bciService, snapshotMonitorService);
            if(uc!=0)break;
        }

        this.eumHandler.initialize(bciService, snapshotMonitorService);

        this.extraHandler.initialize(bciService);

        // Monitoring starts last, after the entry, exit, named, EUM and extra handlers are
        // running.
        this.monitorLifecycle.startMonitoring();
	}

	/**
	 * Turns monitoring off at runtime without stopping the service: disables the monitor and the
	 * hooks, resets all typed request counters, cleans up initializer state and clears the
	 * recorded transaction paths. hotEnable undoes only the first two steps, so counters and
	 * recorded paths start empty after re-enabling.
	 */
	public void hotDisable() {
        getTransactionMonitor().disable();

        agentHooks.disable();
		TypedRequestCounter.resetAllCounters();

	    TransactionMonitorInitializer.cleanUp();

        TransactionPathRecorder.clear();

		LOG.info(STRINGS[0]);
	}

	public void hotEnable() {
        agentHooks.enable();
        getTransactionMonitor().enable();
	}

	/**
	 * Dispatches on the property name, with one check per known property. When FlowGuard.state
	 * read on entry is 0, the first matching branch returns; otherwise the checks continue. Most
	 * branches parse newValue with the current value as the fallback, and several ignore empty
	 * values altogether.
	 */
	public void servicePropertyChanged(String serviceName, String propName,
                                       String newValue) {
        int uc = FlowGuard.state;
		LOG.info(STRINGS[53]+propName+ STRINGS[7]+newValue);

        TransactionMonitor tm = getTransactionMonitor();
        TransactionMonitorEndpointSettings monitorTable = tm.getServiceEndpointSettings();

        // STRINGS[52] only updates configData; isEnabledByConfig reads it from there.
        if (STRINGS[52].equals(propName)) {
            configData.getProperties().put(propName, newValue);
            if(uc==0)return;
        }

        // STRINGS[50] is stored in configData. Unless the kernel has reloading disabled,
        // interceptors are registered again; with reloading disabled the method returns right
        // after storing the value.
        if (STRINGS[50].equals(propName)) {
            configData.getProperties().put(propName, newValue);
            if (AgentKernel.getInstance().isReloadDisabled()) {
                return;
            }
            monitorLifecycle.registerInterceptors();
            if(uc==0)return;
        }

		// newValue is split into patterns, and the classes matching them are dumped through the
		// BCI engine.
		if (STRINGS[31].equals(propName)) {
			List<String> patterns = StringUtils.splitToList(newValue);
			ExecutionTraceInterceptor.dumpMatchingClasses(bciService,patterns);
            if(uc==0)return;
		}

		// Handled only when no configuration was provided to the kernel. An empty value logs a
		// warning and, with FlowGuard.state 0, returns; otherwise toBoolean falls back to the
		// current newInstrumentationEnabled.
		if (STRINGS[9].equals(propName) && ! AgentKernel.getInstance().isConfigProvided()) {
			if (StringUtils.isEmpty(newValue)) {
                LOG.warn(STRINGS[17]);
                if(uc==0)return;
            }
            LOG.info(STRINGS[40]+newValue+ STRINGS[2]);
            this.setAgentEnabled(StringUtils.toBoolean(newValue, newInstrumentationEnabled));
            if(uc==0)return;
		}

        // Replaces the whole set of enabled exit-point types with the ones named in newValue.
        if(STRINGS[46].equals(propName)){
            parseExitPointTypes(newValue);
            if(uc==0)return;
        }

		// Stores the value for replay into later reporters and forwards it to the current reporter
		// if there is one.
		if (STRINGS[60].equals(propName)) {
			this.primaryOverride = newValue;
            TransactionReporter tr = transactionReporter;
            if(null!=tr){
                tr.servicePropertyChanged(getName(), STRINGS[60], newValue);
            }
            if(uc==0)return;
		}

		if (STRINGS[51].equals(propName)) {
            secondaryOverride = newValue;
            TransactionReporter tr = transactionReporter;
            if(null!=tr) tr.servicePropertyChanged(
                        getName(), STRINGS[51], newValue);
            if(uc==0)return;
		}

		if (STRINGS[49].equals(propName)) {
			boolean reportingEnabled = StringUtils.toBoolean(newValue, this.reportingEnabled);
			this.reportingEnabled = reportingEnabled;
			LOG.info( STRINGS[44]+ reportingEnabled);
            if(uc==0)return;
       }

		if (STRINGS[16].equals(propName)) {
			boolean correlationEnabled = StringUtils.toBoolean(newValue, this.correlationEnabled);
			this.correlationEnabled = correlationEnabled;
			LOG.info(STRINGS[36]+ correlationEnabled);
            if(uc==0)return;
       }

        // Empty values are ignored, so a blank update never clears the server name.
        if (STRINGS[30].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            serverName = newValue;
            LOG.info( STRINGS[8]+ serverName);
            if(uc==0)return;
        }

        if (STRINGS[18].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            boolean debugEnabled = StringUtils.toBoolean(newValue, this.debugEnabled);
            this.debugEnabled = debugEnabled;
            LOG.info(STRINGS[39]+ debugEnabled);
            if(uc==0)return;
        }

        if (STRINGS[12].equals(propName)) {
			boolean reportingDisabled = StringUtils.toBoolean(newValue, this.reportingDisabled);
			this.reportingDisabled = reportingDisabled;
			LOG.info( STRINGS[37]+Boolean.toString(reportingDisabled));
            if(uc==0)return;
        }

		if (STRINGS[42].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            boolean strictMode = StringUtils.toBoolean(newValue, this.strictMode);
            this.strictMode = strictMode;
            LOG.info(STRINGS[58]+ strictMode);
            // Development mode on the monitor depends on strictMode, so it is recomputed right
            // after the change.
            updateRecordingState();
            if(uc==0)return;
        }

        if (STRINGS[6].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            int maxEntries = StringUtils.toInt(newValue, this.maxEntries);
            this.maxEntries = maxEntries;
            LOG.info(STRINGS[43]+ Integer.toString(maxEntries));
            if(uc==0)return;
        }

        // The remaining endpoint flags live on the monitor's endpoint settings, with the current
        // setting as the fallback.
        if (STRINGS[55].equals(propName)) {
			monitorTable.setDetectionEnabled(StringUtils.toBoolean(newValue, monitorTable.isDetectionEnabled()));
			LOG.info( STRINGS[22]+monitorTable.isDetectionEnabled());
            if(uc==0)return;
        }

		// Also pushes the new enabled state to the monitor's endpoint registry so that both stay
		// in step.
		if (STRINGS[33].equals(propName)) {
			monitorTable.setEnabled(StringUtils.toBoolean(newValue, monitorTable.isEnabled()));
			LOG.info(STRINGS[63]+monitorTable.isEnabled());
			getTransactionMonitor().getEndpointRegistry().setEnabled(
					monitorTable.isEnabled());
            if(uc==0)return;
		}

		if (STRINGS[15].equals(propName)) {
			monitorTable.setReportingEnabled(StringUtils.toBoolean(newValue, monitorTable.isReportingEnabled()));
			LOG.info( STRINGS[13]+monitorTable.isReportingEnabled());
            if(uc==0)return;
		}

		if (STRINGS[41].equals(propName)) {
			// Uses true as the fallback instead of the current value, then logs isActive.
			monitorTable.setEnabled(StringUtils.toBoolean(newValue, true));
			LOG.info( STRINGS[14]+monitorTable.isActive());
            if(uc==0)return;
		}

		if (STRINGS[54].equals(propName)) {
			monitorTable.setSnapshotEnabled(StringUtils.toBoolean(newValue, monitorTable.isSnapshotEnabled()));
			LOG.info( STRINGS[10]+monitorTable.isReportingEnabled());
            if(uc==0)return;
		}

		// Changes the kernel config poller's interval in milliseconds, with 2000 passed as the
		// fallback for newValue.
		if (STRINGS[25].equals(propName))
        {
			ServiceKernel.getSharedServiceContext().getConfigPoller().setPollIntervalMillis(
                    StringUtils.toInt(newValue, 2000));
            if(uc==0)return;
        }

		if (STRINGS[29].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            int maxBufferSize = StringUtils.toInt(newValue, this.maxBufferSize);
            this.maxBufferSize = maxBufferSize;
            LOG.info( STRINGS[56]+ Integer.toString(maxBufferSize));
            if(uc==0)return;
        }

		if (STRINGS[4].equals(propName)) {
			boolean crossAppCorrelationEnabled = StringUtils.toBoolean(newValue, this.crossAppCorrelationEnabled);
			this.crossAppCorrelationEnabled = crossAppCorrelationEnabled;
			LOG.info(STRINGS[28]+ crossAppCorrelationEnabled);
            if(uc==0)return;
       }

		if (STRINGS[48].equals(propName)) {
			boolean asyncEnabled = StringUtils.toBoolean(newValue, this.asyncEnabled);
			this.asyncEnabled = asyncEnabled;
			LOG.info( STRINGS[5]+ asyncEnabled);
            if(uc==0)return;
		}

		if (STRINGS[21].equals(propName)) {
			boolean stackTraceEnabled = StringUtils.toBoolean(newValue, this.stackTraceEnabled);
			this.stackTraceEnabled = stackTraceEnabled;
			LOG.info( STRINGS[32]+ stackTraceEnabled);
            if(uc==0)return;
		}

		if (STRINGS[57].equals(propName)) {
			this.reportEnabled = StringUtils.toBoolean(newValue,this.reportEnabled);
			LOG.info(STRINGS[59] +this.reportEnabled);
            if(uc==0)return;
		}

        if (STRINGS[11].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            int maxSqlLength = StringUtils.toInt(newValue, this.maxSqlLength);
            this.maxSqlLength = maxSqlLength;
            LOG.info( STRINGS[38]+ Integer.toString(maxSqlLength));
            if(uc==0)return;
        }

       if (STRINGS[20].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            int maxNodes = StringUtils.toInt(newValue, this.maxNodes);
            this.maxNodes = maxNodes;
            LOG.info( STRINGS[24]+ Integer.toString(maxNodes));
            if(uc==0)return;
        }

       if (STRINGS[19].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            int maxErrors = StringUtils.toInt(newValue, this.maxErrors);
            this.maxErrors = maxErrors;
            LOG.info( STRINGS[23]+ Integer.toString(maxErrors));
            if(uc==0)return;
        }

       if (STRINGS[61].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            int maxExitCalls = StringUtils.toInt(newValue, this.maxExitCalls);
            this.maxExitCalls = maxExitCalls;
            LOG.info( STRINGS[1]+ Integer.toString(maxExitCalls));
            if(uc==0)return;
        }

        if (STRINGS[3].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            int maxSegments = StringUtils.toInt(newValue, this.maxSegments);
            this.maxSegments = maxSegments;
            LOG.info(STRINGS[45]+ Integer.toString(maxSegments));
            if(uc==0)return;
        }

        // detailMode is stored first. If the info provider does not exist yet, the method returns
        // here whatever the FlowGuard state, and allServicesStarted applies the stored value when
        // it builds the provider.
        if (STRINGS[27].equals(propName)) {
			this.detailMode = StringUtils.toBoolean(newValue, this.detailMode);
			LOG.info(STRINGS[47]+ this.detailMode);
            if(transactionMonitorInfoProvider == null){return;}

            this.transactionMonitorInfoProvider.setDetailMode(this.detailMode);
            if(uc==0)return;
       }

        if (STRINGS[34].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            long sessionTimeout = StringUtils.toLong(newValue, this.sessionTimeout.get());
            this.sessionTimeout.set(sessionTimeout);
            LOG.info( STRINGS[62]+ Long.toString(sessionTimeout));
            if(uc==0)return;
        }

        // Last check, so no early return is needed.
        if (STRINGS[35].equals(propName) && StringUtils.isNotEmpty(newValue)) {
            long staleTimeout = StringUtils.toLong(newValue, this.staleTimeout.get());
            this.staleTimeout.set(staleTimeout);
            LOG.info( STRINGS[26]+ Long.toString(staleTimeout));
        }
     }

    /**
     * Builds a fresh flag array from the names in newValue: each name is converted with
     * ConstantKeys.valueOf, its ordinal flag is set, and the array then replaces exitPointEnabled.
     * With FlowGuard.state 0, a value naming two types enables exactly those two. A null or empty
     * split result installs an all-false array. A conversion failure keeps the previous flags when
     * the state is 0 and installs all-false otherwise. Any other Throwable is logged.
     */
    private void parseExitPointTypes(final String newValue) {
        int uc = FlowGuard.state;
        try{
            final String[] types = StringUtils.split(newValue);
            if(null!=types && types.length>0){
                try{
                    final boolean[] enabled = new boolean[ConstantKeys.size(TransactionExitPointType.class)];
                    for (String type : types) {
                        TransactionExitPointType tt = ConstantKeys.valueOf(TransactionExitPointType.class, type);
                        enabled[ ConstantKeys.ordinal(tt) ] = true;
                        LOG.info(STRINGS[94]+tt+ "");
                        if(uc!=0)break;
                    }
                    exitPointEnabled = enabled;
                    return;
                 } catch(Exception e){
                    LOG.error(STRINGS[96] +e);
                    if(uc==0)return;
                 }
             }
             exitPointEnabled = new boolean[ConstantKeys.size(TransactionExitPointType.class)];
             LOG.info(STRINGS[95]);
        }catch(Throwable t) {
            LOG.error( STRINGS[97] +newValue+ STRINGS[93], t);
        }
    }

 	/**
	 * Enables or disables the transaction monitor.
	 *
	 * @param b the enabled flag
	 */
    @Deprecated
	public void setAgentEnabled(boolean b)
	{
		// Hands the switch to TransactionMonitorInitializer together with this service.
		TransactionMonitorInitializer.switchTransactionMonitor(this, b);
	}

	public static String getVendorId() {
		return getTransactionMonitor().getConfigurationChannel().getVendorID();
	}

    public static TransactionMonitorInfoSource getInfoProvider() {
        return transactionMonitorInfoProvider;
    }

	/**
	 * Called with each agent XML config element: snapshot data is processed first, then the
	 * demarcator gets the element, and then the registered observers are notified.
	 */
	public void handle(ElementWrapper xml) {
        monitorLifecycle.processSnapshotData(xml);

        this.transactionDemarcator.onDataCollected(xml);

        changeObservable.markChanged();
        changeObservable.notifyObservers(xml);
    }

    /**
     * An initial request always sends -1. With a nonzero FlowGuard.state that -1 is then
     * overwritten by the stored timestamp.
     */
    public void fillLastModificationTimestamp(RestRequest2 nativeRequest){
        if(nativeRequest.isInitialRequest()){
            nativeRequest.setLastModificationTimestamp(-1L);
            if(FlowGuard.state==0) return;
        }
        nativeRequest.setLastModificationTimestamp(this.lastModificationTimestamp);
    }

    /**
     * Does nothing when the response has no application configuration. Otherwise it stores the
     * timestamp for the next request, applies the configuration through the service locator, and
     * recomputes development mode only when the DEVELOPMENT-level flag changes; going from
     * DEVELOPMENT to another level turns it off unless strictMode is on. Finally the channel, cast
     * to InternalSystemIdCalculator, gets the registration data.
     */
    public void updateFromRestRequest(RestRequest2 nativeRequest){
        final ApplicationConfiguration appConfig = nativeRequest.getApplicationConfiguration();
        if(appConfig!=null){
            this.lastModificationTimestamp=appConfig.getLastModificationTimestamp();

            KernelServiceLocator.getInstance().applyConfiguration(appConfig, this, LOG);
            boolean newInstrumentationLevel = appConfig.getInstrumentationLevel() == InstrumentationLevel.DEVELOPMENT;
            // Update recording state if configuration changed
            if(newInstrumentationLevel!= developmentInstrumentation){
                developmentInstrumentation=newInstrumentationLevel;
                updateRecordingState();
            }
            InternalSystemIdCalculator sysTmConfig= (InternalSystemIdCalculator) getTransactionMonitor().getConfigurationChannel();
            sysTmConfig.updateRegistration(nativeRequest.getRegistrationData());
        }
    }

	public static boolean isCorrelationEnabled() {
		return correlationEnabled;
	}

	public static String getServerName() {
		return serverName;
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static boolean isReportingEnabled() {
		// Returns the inverse of reportingDisabled, not the reportingEnabled field.
		return !reportingDisabled;
	}

    /**
     * Development mode is on when either the DEVELOPMENT instrumentation level from the REST
     * configuration or strictMode from STRINGS[42] is set.
     */
    private void updateRecordingState() {
        getTransactionMonitor().setDevelopmentMode(developmentInstrumentation || strictMode);
    }

    /**
     * Forces development mode off directly; the next updateRecordingState recomputes it from both
     * flags and may turn it back on.
     */
    public static void disableRecording() {
        getTransactionMonitor().setDevelopmentMode(false);
    }

	public static boolean isExitPointEnabled(int i) {
		// The argument is an exit-point ordinal; a value outside the array throws
		// ArrayIndexOutOfBoundsException.
		return exitPointEnabled[i];
	}

	public static int getMaxEntries() {
		return maxEntries;
	}

	public static int getMaxBufferSize() {
		return maxBufferSize;
	}

	public static void addChangeObserver(Observer observer) {
		changeObservable.addObserver(observer);
	}

	public static boolean isCrossAppCorrelationEnabled() {
        if(configurationChannel == null){
            configurationChannel = getTransactionMonitor().getConfigurationChannel();
        }
		// Needs both the configured flag and the channel's support for cross-app correlation.
		return crossAppCorrelationEnabled && configurationChannel.isSupportCrossAppCorrelation();
	}

	public static boolean isAsyncEnabled() {
		return asyncEnabled;
	}

	public static int getMaxSqlLength() {
		return maxSqlLength;
	}

    public static int getMaxNodes() {
        return maxNodes;
    }

    public static boolean isStackTraceEnabled() {
        return stackTraceEnabled;
    }

    public static int getMaxErrors() {
        return maxErrors;
    }

    public static int getMaxExitCalls() {
        return maxExitCalls;
    }

    public static int getMaxSegments() {
        return maxSegments;
    }

    /** The window, in milliseconds, of the per-minute business-transaction metrics such as the HTTP errors. */
    public static long getMetricsTimeWindow() {
        return metricsTimeWindow;
    }

    public static AsyncTransactionConfigService getCorrelationManager() {
		return correlationManager;
	}

	public static long getStaleTimeout() {
		return TransactionMonitorAgentService.staleTimeout.get();
	}

	public static long getSessionTimeout() {
		return TransactionMonitorAgentService.sessionTimeout.get();
	}

    /**
     * Runs checks at startup
     */
    private void runStartupChecks()
    {
        // The config watcher is refreshed against the BCI engine before the engine verifies its
        // configuration, so start must already have set bciService.
        new AgentConfigWatcher(bciService, configData,
                (AgentBinding) serviceContext).refresh();
        bciService.verifyConfiguration();
    }

    /**
     * Single-character inputs get an extra XOR with 0x12 before decode runs; inputs of any other
     * length pass through unchanged.
     */
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x12;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a rotating XOR key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            char c = chars[index];
            int key;
            // The key repeats every five positions, so for example indexes 2 and 7 use the same
            // key.
            switch (index % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        // Because the result is interned, equal decoded texts are the same String instance.
        return new String(chars).intern();
    }
}
