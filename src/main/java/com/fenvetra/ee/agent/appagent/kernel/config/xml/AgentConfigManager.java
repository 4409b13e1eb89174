/*
 * Builds the agent's configuration at construction, then keeps it current through scheduled
 * polling and file watching. The constructor waits for the resolver to supply credentials, options
 * and controller settings, prepares the optional certificate and trust stores for outgoing
 * requests, and creates the configuration channel. It then parses the agent XML and records each
 * service as enabled or disabled in a registry. The constructor must run loadAgentConfig before
 * initConfigFromXml, because the second step registers listeners on and sets flags in the channel
 * the first one creates. After construction, initialize() starts the channel, schedules polling at
 * the refresh interval and a file watcher every 30 seconds, and subscribes to polling-mode
 * changes, which cancel and reschedule one shared polling task.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.KernelEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceDescriptors;
import com.fenvetra.ee.agent.appagent.kernel.spi.ChannelListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigElementHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PollingModeMonitor;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.configuration.ResolverSetup;
import com.fenvetra.ee.agent.configuration.ResolverSetupFactory;
import com.fenvetra.ee.agent.resolver.AgentOptions;
import com.fenvetra.ee.agent.resolver.ResolverConfig;
import com.fenvetra.ee.agent.resolver.ResolverCredentials;
import com.fenvetra.ee.agent.resolver.ResolverFactory;
import com.fenvetra.ee.agent.resolver.ResolverWaiter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.rest.controller.request.RequestConfigurator;
import com.fenvetra.ee.util.DomPrinter;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.keystore.KeyStoreReader;
import com.fenvetra.ee.util.keystore.TrustConfig;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.Tokenizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Implements Observer so that PollingModeMonitor can push polling-mode changes into update, which
 * moves the shared polling schedule between the fast and normal intervals.
 */
public class AgentConfigManager extends AbstractConfigManager implements IConfigManager, Observer {
    /**
     * Indexed table of texts used as log messages, XML element and attribute names and property
     * keys; each index is fixed by its position in the static initializer, so inserting or
     * reordering an entry shifts every lookup such as strings[31] or strings[43].
     */
    private static final String[] strings;

    private final String applicationName;
    private final String nodeName;
    private final ServiceConfigRegistry serviceConfigRegistry;
    /**
     * Package-visible and assigned only at the end of a successful loadAgentConfig;
     * initConfigFromXml, initialize and the listener registration methods dereference it, so they
     * need the constructor to have finished.
     */
    AppAgentConfiguration configChannel;
    private final String agentRuntimeDir;
    private final String controllerInfo;
    /**
     * Built in the constructor from the application name and a fixed suffix; it is passed to both
     * KeyStoreReader and TrustConfig.
     */
    private final String keyStoreDir;
    private final String accountName;

    /**
     * Set only inside initConfigFromXml, and only when the feature-flag element exists in the XML
     * document.
     */
    private boolean featureEnabled;

    private final JavaAgent javaAgent;

    /**
     * Created by initConfigFromXml and cleared by shutdown; property-listener registration and
     * getNodeProperty call it directly, so they must run between construction and shutdown.
     */
    private XmlConfigWatchdog configWatchdog;
    /**
     * Created lazily by schedulePolling and reused on every reschedule, so the listener registered
     * with ConfigManager in scheduleConfigPolling stays the task that actually runs.
     */
    private ConfigPollingTask pollingTask;


    private final Scheduler scheduler;
    /**
     * Both the initial delay and the period, in seconds, of the ConfigFileWatcher schedule set up
     * in initialize.
     */
    private static final int FILE_CHECK_SECONDS = 30;
    static final Logger logger;
    /**
     * Fallback class-match text keyed by service name; registerServiceConfig reads it only when a
     * service element has no class-match child.
     */
    private static final Map<String, String> defaultValues;
    /**
     * Handle of the current polling schedule; it is cancelled before each reschedule, and it stays
     * null until initialize runs, which makes both switch methods do nothing before then.
     */
    private ScheduledTask scheduledTask;
    private final ResolverFactory resolverFactory;
    /**
     * Listeners grouped by file name; registerConfigFileChange keeps one list per name without
     * duplicates, and getFileChangeListeners hands the live map to package code.
     */
    private final Map<String, List<ConfigFileChangeListener>> fileChangeListeners;
    /**
     * Holds one timestamp entry per registered file name, initialized by ConfigPaths.initTimestamp
     * when that name is first registered.
     */
    private final Map<String, Long> fileTimestamps;
    /**
     * The LifeCycleManager passed to initialize; it must be stored before schedulePolling, because
     * the shared polling task is built with it.
     */
    private LifeCycleManager configListener;
    private final ConfigChangeListener configChangeListener;
    
    public static final String configDirName;
    /** Key name used by ConfigManager to read the agent refresh interval. */
    public static final String refreshIntervalKey;
    /** Key name used by ConfigManager to read the feature enabled flag. */
    public static final String featureFlagKey;
    public static final String flagPropertyName;
    /**
     * Refresh interval, in seconds, used when neither the system property nor ConfigManager
     * supplies one.
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 60;
    /**
     * Replaces the configured refresh interval whenever PollingModeMonitor reports fast polling,
     * both at startup and after a switch.
     */
    private static final int fastPollingInterval = 15; // in seconds

    static {
        // Every constant here is produced by passing text through prepareChars and then
        // xorToString; static initialization completes before any constructor runs, so strings,
        // logger and defaultValues are ready for the instance code.
        configDirName = xorToString(prepareChars(""));
        refreshIntervalKey = xorToString(prepareChars(""));
        featureFlagKey = xorToString(prepareChars(""));
        flagPropertyName = xorToString(prepareChars(""));
        String[] temp = {xorToString(prepareChars("")), //0
                xorToString(prepareChars("")), //1
                xorToString(prepareChars("")), //2
                xorToString(prepareChars("")), //3
                xorToString(prepareChars("")), //4
                xorToString(prepareChars("")), //5
                xorToString(prepareChars("")), //6
                xorToString(prepareChars("")), //7
                xorToString(prepareChars("")), //8
                xorToString(prepareChars("")), //9
                xorToString(prepareChars("")), //10
                xorToString(prepareChars("")), //11
                xorToString(prepareChars("")), //12
                xorToString(prepareChars("")), //13
                xorToString(prepareChars("")), //14
                xorToString(prepareChars("")), //15
                xorToString(prepareChars("")), //16
                xorToString(prepareChars("")), //17
                xorToString(prepareChars("")), //18
                xorToString(prepareChars("")), //19
                xorToString(prepareChars("")), //20
                xorToString(prepareChars("")), //21
                xorToString(prepareChars("")), //22
                xorToString(prepareChars("")), //23
                xorToString(prepareChars("")), //24
                xorToString(prepareChars("")), //25
                xorToString(prepareChars("")), //26
                xorToString(prepareChars("")), //27
                xorToString(prepareChars("")), //28
                xorToString(prepareChars("")), //29
                xorToString(prepareChars("")), //30
                xorToString(prepareChars("")), //31
                xorToString(prepareChars("")), //32
                xorToString(prepareChars("")), //33
                xorToString(prepareChars("")), //34
                xorToString(prepareChars("")), //35
                xorToString(prepareChars("")), //36
                xorToString(prepareChars("")), //37
                xorToString(prepareChars("")), //38
                xorToString(prepareChars("")), //39
                xorToString(prepareChars("")), //40
                xorToString(prepareChars("")), //41
                xorToString(prepareChars("")), //42
                xorToString(prepareChars("")), //43
                xorToString(prepareChars("")), //44
                xorToString(prepareChars("")) //45
        };
        strings = temp;
        logger = Logger.getLogger(xorToString(prepareChars("")));
        // The initial capacity of 11 matches the number of entries put below.
        defaultValues = new HashMap<String, String>(11);
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
        defaultValues.put(xorToString(prepareChars("")),
                xorToString(prepareChars("")));
    }

    public AgentConfigManager(String name, String agentRuntimeConfDir,
                              String controllerHost, String accountName,
                              Scheduler scheduler,
                              ResolverFactory resolverFactory,
                              String nodeName)
            throws ConfigurationException {
        int flagCounter = AgentFlags.counter;
        this.fileTimestamps = new HashMap<String, Long>();
        this.serviceConfigRegistry = new ServiceConfigRegistry();
        this.fileChangeListeners = new HashMap<String, List<ConfigFileChangeListener>>();
        this.javaAgent = JavaAgent.getInstance();
        this.applicationName = name;
        this.agentRuntimeDir = agentRuntimeConfDir;
        this.controllerInfo = controllerHost;
        this.accountName = accountName;
        // For example, an application name of "app" on a Unix system gives "app/" followed by
        // strings[1].
        this.keyStoreDir = name + File.separator + strings[1];
        this.scheduler = scheduler;
        this.resolverFactory = resolverFactory;
        this.nodeName = nodeName;
        this.configChangeListener = new ConfigChangeListener();
        // Hands ConfigManager the same listener instance that initConfigFromXml later gives the
        // XML watchdog.
        ConfigManager.getInstance().setXmlConfig(configChangeListener);

        // Order matters: loadAgentConfig creates configChannel, and initConfigFromXml registers
        // the watchdog on it and sets flags in it; swapping the two calls would hit a null
        // channel.
        loadAgentConfig();
        initConfigFromXml();
        if (AgentFlags.active != 0) {
            flagCounter++;
            AgentFlags.counter = flagCounter;
        }
    }

    String getApplicationName() {
        return applicationName;
    }

    String getNodeName() {
        return nodeName;
    }

    XmlConfigWatchdog getConfigWatchdog() {
        return configWatchdog;
    }

    String getKeyStoreDir() {
        return keyStoreDir;
    }

    /**
     * Loads basic application configuration from resolver (i.e. from controller properties).
     *
     * @throws ConfigurationException
     */
    private void loadAgentConfig() throws ConfigurationException {
        String applicationName = ConfigPaths.getApplicationName(this);
        String nodeInstanceName = ConfigPaths.getNodeName(this);

        // The setup object decides whether the resolver needs a full wait and provides the waiter
        // that yields credentials, config, options, username and keys.
        ResolverSetup resolverWaiter = ResolverSetupFactory.create(new Log4jAdapter(logger), applicationName,
                resolverFactory, nodeInstanceName);
        try {
            ResolverWaiter resolverWaiter1 = resolverWaiter.getWaiter();
            boolean initComplete;
            // When a wait is required, waitFor receives 120000 and 30000 (2*60*1000 and 30*1000);
            // otherwise it receives 1 and 10, which gives a minimal check.
            if (resolverWaiter.isWaitRequired()) {
                initComplete = resolverWaiter1.waitFor(2 * 60 * 1000, 30 * 1000);
                if (AgentFlags.counter != 0) {
                    initComplete = resolverWaiter1.waitFor(1, 10);
                }
            } else {
                initComplete = resolverWaiter1.waitFor(1, 10);
            }

            // A false result ends construction with a ConfigurationException, so no channel is
            // created.
            if (!initComplete) {
                throw new ConfigurationException(strings[23]);
            }
            ResolverCredentials credentials = resolverWaiter1.getCredentials();
            AgentRuntime.getInstance().setCredentials(credentials);
            ResolverConfig config = resolverWaiter1.getConfig();
            String resolverPropertiesPassphrase = config.getPassphrase();

            logger.info(strings[28] + config.toString());
            KeyStore controllerCertStore = null;
            // Failing to load the certificate store is not fatal: a missing file is logged at
            // info, any other Throwable is logged as an error, and in both cases
            // RequestConfigurator receives a null store.
            if (config.useCertificateStore()) {
                try {
                    controllerCertStore = KeyStoreReader.read(config.getCertificateStorePath(), resolverPropertiesPassphrase,
                            keyStoreDir);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[22] + config.getCertificateStorePath() + strings[26]);
                    }
                }
                catch (FileNotFoundException e) {
                    logger.info(strings[22] + config.getCertificateStorePath() + strings[24]);
                }
                catch (Throwable t) {
                    logger.error(strings[25] + t.toString() + strings[27], t);
                }
            }

            TrustConfig mongoXtrustConfig = null;
            // Unlike the certificate store, a failure here aborts construction; it is wrapped in
            // the unchecked IllegalStateException, which bypasses the declared
            // ConfigurationException. With trust config enabled but none present, the value stays
            // null.
            if (config.isTrustConfigEnabled()) {
                try {
                    if (config.hasTrustConfig()) {
                        mongoXtrustConfig = new TrustConfig(keyStoreDir,
                                config.getTrustStorePath(), config.getTrustStorePassword(), config.getTrustStoreType());
                    }

                }
                catch (Exception e) {
                    throw new IllegalStateException(strings[21], e);
                }
            }

            // Requests are enabled only when both the agent runtime and the resolver config report
            // enabled.
            boolean enabled = AgentRuntime.getInstance().isEnabled() && config.isEnabled();
            RequestConfigurator.configure(config, new Log4jAdapter(logger), enabled, controllerCertStore,
                    scheduler, mongoXtrustConfig);
            AgentOptions options = resolverWaiter1.getOptions();
            // The snapshot mixes resolver values (controller host and port, username, keys,
            // options) with the constructor's application name, runtime directory, controller info
            // and account name.
            configChannel =
                    new AppAgentConfiguration(new ConfigSnapshot(
                            config.getControllerHost(), config.getControllerPort(), resolverWaiter1.getUsername(),
                            this.applicationName, agentRuntimeDir,
                            controllerInfo, accountName, options,
                            resolverWaiter1.getKeys()));

        }
        catch (InterruptedException ie) {
            // An interrupted wait is logged and rethrown as a ConfigurationException with the same
            // message.
            logger.warn(strings[20], ie);
            throw new ConfigurationException(strings[20], ie);
        }
    }

    public void initialize(LifeCycleManager importable) {
        // Starts the channel first; the immediate pass below and the scheduled polling both run
        // against it.
        configChannel.start();
        ConfigPollingTask configTask = new ConfigPollingTask(this, importable);
        // The immediate pass runs outside a controller environment, or inside one only when the
        // property named by strings[2] parses as true. For example, in a controller environment
        // with that property absent, toBoolean falls back to false, so no immediate pass runs but
        // polling is still scheduled.
        if (isConditionMet(StringUtils.toBoolean(PropertyUtil.getProperty(strings[2]), false),
                javaAgent.isControllerEnvironment())) {
            // This one-off pass uses its own ConfigPollingTask instance, separate from the shared
            // pollingTask that schedulePolling reuses.
            configTask.run();
        }
        scheduleConfigPolling(importable);
        scheduler.schedule(new ConfigFileWatcher(this), FILE_CHECK_SECONDS, FILE_CHECK_SECONDS, AgentTimeUnit.SECONDS);
    }

    /**
     * Equivalent to !controllerEnv || f2: (false, any) gives true, (true, true) gives true, and
     * (true, false) gives false.
     */
    protected boolean isConditionMet(boolean f2, boolean controllerEnv) {
        return !controllerEnv || (controllerEnv && f2) ;
    }

    private void scheduleConfigPolling(LifeCycleManager importable) {
        // Logged before the fast-mode override, so this message shows the normal interval even
        // when fast polling then takes effect.
        int refreshTime = readRefreshInterval();
        if (logger.isInfoEnabled()) {
            logger.info(strings[38] + refreshTime + strings[39]);
        }
        // Must come before schedulePolling, which builds the shared task from configListener on
        // its first call.
        configListener = importable;
        if (PollingModeMonitor.getInstance().isFastPolling()) {
            refreshTime = fastPollingInterval;
        }
        ConfigPollingTask configTask = schedulePolling(refreshTime);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[19] + refreshTime + strings[18]);
        }
        // Subscribes the shared polling task to ConfigManager under the key in strings[40]; this
        // works because schedulePolling returns the same instance each time.
        ConfigManager.getInstance()
                .addListener(strings[40], configTask);
        PollingModeMonitor.getInstance().addPollingObserver(this);
    }

    private int readRefreshInterval() {
        // A system property takes priority over ConfigManager; Integer.parseInt throws
        // NumberFormatException for non-numeric text. For example, a property value of "120"
        // yields 120 seconds, and with no property and no ConfigManager value the result is 60.
        String agentRefreshInterval = PropertyUtil.getProperty(refreshIntervalKey);
        int refreshTime;
        if (agentRefreshInterval != null) {
            refreshTime = Integer.parseInt(agentRefreshInterval);
            if (AgentFlags.counter == 0) {
                return refreshTime;
            }
        }
        refreshTime = ConfigManager.getInstance().getInt(refreshIntervalKey, DEFAULT_REFRESH_INTERVAL);
        return refreshTime;
    }

    public IConfigurationChannel getIConfigChannel() {
        return configChannel;
    }

    private Document loadDocument() throws IOException, SAXException, ParserConfigurationException {
        Document document;
        // With embedded config the file on disk is not parsed at all; the watchdog still watches
        // the file path computed in initConfigFromXml.
        if (KernelEnvironment.getInstance().isEmbeddedConfig()) {
            document = XmlUtil.parse(AppAgentConfigFiles.getEmbeddedConfig());
        } else {
            document = XmlUtil.parse(getAppAgentConfigFileToUse());
        }
        return document;
    }

    public File getAppAgentConfigFileToUse() {
        // Resolved by ConfigPaths from this manager through its package accessors; the same path
        // feeds both the parser and the watchdog.
        return ConfigPaths.getConfigFile(this);
    }

    private void initConfigFromXml() throws ConfigurationException {
        if (logger.isTraceEnabled()) logger.trace(strings[5]);
        try {
            String absPath = getAppAgentConfigFileToUse().getAbsolutePath();
            // The watchdog gets the absolute path and the same listener given to ConfigManager in
            // the constructor; 30 * 1000 is passed to setDelay as 30000.
            configWatchdog = new XmlConfigWatchdog(absPath, configChangeListener);
            configWatchdog.setDelay(30 * 1000);
            configWatchdog.start();
            // Requires configChannel, so this is one of the steps that needs loadAgentConfig to
            // have run first.
            registerConfigDataChangeListener(strings[17], configWatchdog);
            Document doc = loadDocument();
            if (logger.isTraceEnabled()) {
                logger.trace(strings[12] + DomPrinter.printTree(doc.getDocumentElement()));
            }

            // The feature flag and account access are set only when this element exists; without
            // it the channel keeps whatever values it started with.
            Element agentFeatureFlag = XmlUtil.getChildElement(doc.getDocumentElement(), strings[8]);
            if (agentFeatureFlag != null) {
                // Only a true value is pushed to the channel; false leaves the channel untouched
                // rather than calling setFeatureEnabled(false).
                featureEnabled = ConfigManager.getInstance()
                        .getBoolean(featureFlagKey, false);
                if (featureEnabled) {
                    logger.info(strings[7]);
                    configChannel.setFeatureEnabled(true);
                }
                boolean accountAccess;
                // As with the refresh interval, a system property takes priority; with no
                // property, ConfigManager supplies the value, defaulting to false. For example, a
                // property value of "true" enables account access.
                String enabledFlag = PropertyUtil.getProperty(flagPropertyName);
                if (enabledFlag != null) {
                    accountAccess = StringUtils.toBoolean(enabledFlag, false);
                    if (AgentFlags.counter != 0) {
                        accountAccess = ConfigManager.getInstance().getBoolean(flagPropertyName, false);
                    }
                } else {
                    accountAccess = ConfigManager.getInstance()
                            .getBoolean(flagPropertyName, false);
                }
                if (logger.isInfoEnabled()) {
                    // strings[6] is inserted into the message only when access is disabled.
                    logger.info(strings[15] + (accountAccess ? "" : strings[6]) + strings[16]);
                }
                configChannel.setAccountAccessEnabled(accountAccess);
            }

            Element templateEl = XmlUtil.getChildElement(doc.getDocumentElement(), strings[14]);
            // Service elements are read only from under the template element named by strings[14],
            // and each one is identified by its strings[3] attribute.
            List<Element> serviceEls = XmlUtil.getChildElements(templateEl, strings[4]);
            for (Element service : serviceEls) {
                Map<String,String> atts = XmlUtil.getAttributes(service);
                String serviceName = atts.get(strings[3]);
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[10] + DomPrinter.printElement(service) + strings[13] + serviceName + "");
                }
                // Each service's property map comes from the watchdog, which is why the watchdog
                // is created and started before the document is parsed.
                registerServiceConfig(serviceName, isServiceEnabled(service), service,
                        configWatchdog.getServiceProperties(serviceName));
                if (AgentFlags.counter != 0) break;
            }
        }
        catch (Exception ioe) {
            // Any exception in this method, including parse and file errors, is logged and
            // wrapped, so the constructor fails with a ConfigurationException.
            logger.error(strings[11], ioe);
            throw new ConfigurationException(strings[9], ioe);
        }
    }

    private void registerServiceConfig(String serviceName, boolean serviceEnabled,
                                       Element service, Map<String, String> postProcessors) {
        // Logged before the default is applied, so a null here means the fallback from
        // defaultValues was used.
        String classMatches = XmlUtil.getChildText(service, strings[31]);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[29] + serviceName + strings[37] + classMatches);
        }
        if (classMatches == null) {
            classMatches = defaultValues.get(serviceName);
        }
        String type = XmlUtil.getChildText(service, strings[36]);
        String baseClasses = XmlUtil.getChildText(service, strings[35]);
        // Both sets are empty when their child element is missing, because parseValueSet returns
        // an empty set for null text.
        Set<String> matchClasses = parseValueSet(XmlUtil.getChildText(service, strings[30]), "");
        Set<String> exclude = parseValueSet(XmlUtil.getChildText(service, strings[33]), "");
        // Null when the service has no config-data child; the registry receives that null as is.
        ConfigDataSource serviceData = parseServiceConfigData(service);
        // With AgentFlags.counter at zero, an enabled service returns right after registerEnabled,
        // so each service lands in exactly one of the two registry calls.
        if ( serviceEnabled) {
            //if enabled, register it with the serviceConfigRegistry
            if (logger.isDebugEnabled()) {
                logger.debug(strings[32] + serviceName + "");
            }
            serviceConfigRegistry.registerEnabled(
                    serviceName, classMatches, matchClasses, exclude, postProcessors,
                    baseClasses, type, serviceData);
            if (AgentFlags.counter == 0) return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[34] + serviceName + "");
        }
        serviceConfigRegistry.registerDisabled(
                serviceName, classMatches, matchClasses, exclude, postProcessors,
                baseClasses, type, serviceData);
    }

    private boolean isServiceEnabled(Element service) {
        Map <String, String> atts;
        atts = XmlUtil.getAttributes(service);
        String enabled = atts.get(strings[43]);
        String configProperty =  service.getAttribute(strings[44]);
        // Boolean.valueOf yields true only for "true" in any case; a missing attribute gives null,
        // which becomes false.
        boolean enabledFlag = Boolean.valueOf(enabled);
        // Element.getAttribute returns an empty string rather than null for an absent attribute,
        // so equals is safe to call here; the override can only turn a service off, never on.
        if (ConfigManager.isEnabled() && configProperty.equals(strings[45])) {
            enabledFlag = false;
        }
        return enabledFlag;
    }


    private ConfigDataSource parseServiceConfigData(Element service) {
        // The object is created before the presence check, but it is returned only when the
        // config-data element exists.
        ServiceConfigData configData = new ServiceConfigData();
        Element configDataEl = XmlUtil.getChildElement(service, strings[42]);
        if (configDataEl == null)
            return null;

        configData.parse(configDataEl);
        return configData;
    }

    public AgentConfigData getServiceConfig(String serviceName) {
        // Delegates to the registry filled in by initConfigFromXml, so results reflect the XML as
        // it was at construction.
        return serviceConfigRegistry.getServiceConfig(serviceName);
    }

    public ServiceDescriptors getServiceBootstapInfo() {
        // Returns the live registry itself under its ServiceDescriptors interface.
        return serviceConfigRegistry;
    }


    public void registerConfigDataChangeListener(String serviceName, ChannelListener listener) {
        // Listeners are keyed by service name on the channel; initConfigFromXml uses this same
        // path to register the watchdog.
        configChannel.addListener(serviceName, listener);
    }


    public void registerConfigPropertyChangeListener(String serviceName, String pathName,
                                                     ServicePropertyListener changeListener) {
        // Goes straight to the watchdog, so this must not be called after shutdown clears it.
        configWatchdog.addPropertyListener(serviceName, pathName,
                changeListener);
    }



    public void registerConfigPropertyChangeListener(String serviceName, String[] path,
                                                     ServicePropertyListener changeListener) {
        // Each path is registered separately with the same listener through the single-path
        // overload.
        String[] pathArray = path;
        int count = pathArray.length;
        int index = 0;
        while(index < count) {
            registerConfigPropertyChangeListener(serviceName, pathArray[index], changeListener);
            ++index;
            if (AgentFlags.counter != 0) break;
        }
    }


    public void registerConfigPropertyChangeListener(String serviceName, Collection<String> paths,
                                                     ServicePropertyListener changeListener) {
        // Like the array overload, this registers each path through the single-path overload with
        // the same listener.
        Iterator pathIterator = paths.iterator();
        while (pathIterator.hasNext()) {
            String pathName = (String) pathIterator.next();
            registerConfigPropertyChangeListener(serviceName, pathName, changeListener);
            if (AgentFlags.counter != 0) return;
        }
    }

    public void registerAgentXMLConfigChangeListener(String string,
                                                     ConfigElementHandler configElementHandler) {
        // Element handlers are kept by the watchdog under the given name, so the same lifetime
        // rule applies as for property listeners.
        configWatchdog.registerElementHandler(string, configElementHandler);
    }

    /**
     * Called when something wants to know if the agent config changed.
     */
    public void registerConfigFileChange(String fileName,
                                         final ConfigFileChangeListener changeListener) {
        // The first registration for a file name creates its list and records its initial
        // timestamp; later registrations reuse both, and a listener already present (by equals) is
        // not added again.
        List<ConfigFileChangeListener> listenerList = fileChangeListeners.get(fileName);
        if (listenerList == null) {
            listenerList = new ArrayList<ConfigFileChangeListener>();
            fileChangeListeners.put(fileName, listenerList);
            ConfigPaths.initTimestamp(fileTimestamps, fileName);
        }
        if (!listenerList.contains(changeListener)) {
            listenerList.add(changeListener);
        }
    }


    public void registerConfigPropertyChangeListener(Object target) {
        // Passes the target object to the watchdog's config store; like the other watchdog
        // methods, this needs an active watchdog.
        configWatchdog.addToConfigStore(target);
    }



    private Set<String> parseValueSet(String values, String delims) {
        // Null text gives a new empty set; repeated tokens collapse because the result is a set.
        if (values == null) return new HashSet<String>();
        Set<String> classesRE = new HashSet<String>();
        Tokenizer matchST =
                StringUtils.tokenize(values, delims);
        while (matchST.hasMoreTokens()) {
            classesRE.add(matchST.nextToken());
            if (AgentFlags.counter != 0) break;
        }
        return classesRE;
    }



    /**
     * ConfigObserver Update - call switch polling.
     *
     * @param o Boolean flag indicating if fast polling should be started.
     */
    public synchronized void update(Observable observable, Object o) {
        // Arguments that are not Boolean are ignored. true switches to fast polling and false to
        // normal; synchronized so two concurrent switches cannot interleave their cancel and
        // reschedule steps.
        if (o instanceof Boolean) {
            boolean switchedOn = (Boolean) o;
            logger.info(String.format(strings[41], Boolean.toString(switchedOn)));
            if (switchedOn) {
                switchToFastPolling();
                if (AgentFlags.counter == 0) {
                    return;
                }
            }
            switchToNormalPolling();
        }
    }

    /** Reduces the polling interval and initiates a new polling task. */
    private void switchToFastPolling() {
        // Does nothing until initialize has created the first schedule; cancel(false) lets a pass
        // that is already running finish before the new rate starts.
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            schedulePolling(fastPollingInterval);
            logger.debug(strings[0]);
        }
    }

    /**
     * Increases the polling interval back to the normal value
     * and initiates a new polling task.
     */
    private void switchToNormalPolling() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            // Re-reads the interval, so a changed property or ConfigManager value takes effect
            // when polling returns to normal.
            int normalPollingInterval = readRefreshInterval();
            schedulePolling(normalPollingInterval);
            logger.debug(strings[19] + normalPollingInterval + strings[18]);
        }
    }

    private ConfigPollingTask schedulePolling(long interval) {
        // Reuses the existing task so that listeners holding it stay valid; only scheduledTask is
        // replaced on each call.
        if (pollingTask == null) {
            pollingTask = new ConfigPollingTask(this, configListener);
        }
        scheduledTask = scheduler.scheduleAtFixedRate(pollingTask, interval, interval,
                AgentTimeUnit.SECONDS);
        return pollingTask;
    }

    public void shutdown() {
        // A second call does nothing because the watchdog has already been cleared.
        if (configWatchdog != null) {
            configWatchdog.stop();
            configWatchdog = null;
        }
    }

    public String getNodeProperty(String property) {
        // Reads from the watchdog, so this call needs an active watchdog.
        return configWatchdog.getProperty(property);
    }

    /** @return the agent runtime directory */
    public String getAgentRuntimeDir() {
        return agentRuntimeDir;
    }


    static Map getFileTimestamps(AgentConfigManager manager) {
        // Returns the live map, not a copy, so package callers can read and update timestamps
        // directly.
        return manager.fileTimestamps;
    }

    static Map getFileChangeListeners(AgentConfigManager manager) {
        // Also returns the live map; changes made through it are seen by registerConfigFileChange.
        return manager.fileChangeListeners;
    }

    // Decodes the obfuscated string constants.
    private static char[] prepareChars(String arg) {
        // toCharArray gives a new array, so the in-place change never touches the argument; only
        // one-character input is altered, and longer input passes through unchanged.
        char[] chars = arg.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x22);
        }
        return chars;
    }

    private static String xorToString(char[] chars) {
        int i=0;
        // Each char is XORed with one of five keys, chosen by position modulo 5; for example,
        // index 7 uses key 2 (value 21). Interning makes equal results share one String instance.
        for (int len = chars.length; i<len; i++)
        {
            int d;
            switch (i%5)
            {
                case 0: d = 37; break;
                case 1: d = 90; break;
                case 2: d = 21; break;
                case 3: d = 114; break;
                default: d = 34;
            }
            chars[i] = (char)( chars[i] ^ d );
        }
        return new String(chars).intern();
    }
}
