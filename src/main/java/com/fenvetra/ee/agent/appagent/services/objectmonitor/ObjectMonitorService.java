/*
 * Runs the agent service for object and memory monitoring. configure reads include and exclude
 * lists from the XML config data and registers this service for property changes. start builds the
 * memory monitor, tracker, instance-count hooks and collection monitoring, then applies every
 * property through servicePropertyChanged. The lifecycle calls must come in the order
 * setServiceContext, configure, start, allServicesStarted, because each step reads fields the
 * previous one set. The main collaborators sit in static fields so other classes can reach them
 * through static getters. Property names are matched against string constants built once in the
 * static initializer; any name that matches none of them is treated as a collection capture
 * setting.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import org.w3c.dom.Element;
import com.fenvetra.protocol.BaseAgentService;
import com.fenvetra.protocol.StringSetParser;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.OperationCall;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CollectionsState;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryCacheMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitorController;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryTrackingTask;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CaptureRuleSet;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionCaptureRules;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsControl;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MessageDestination;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountHooks;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperationHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorLimits;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringMatcher;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the lifecycle service and also as its own listener for property changes, so each
 * change, whether at start or later, takes the same path through servicePropertyChanged.
 */
public class ObjectMonitorService extends BaseAgentService implements ObjectMonitorListener, ServicePropertyListener {
    private static Logger log;
    private AgentBinding serviceContext;
    private AgentConfigData configuration;
    /**
     * Static and assigned in start, so getMemoryManager returns null until start has run.
     */
    private static MemoryObjectMonitor memoryManager;
    private Instrumentation instrumentation;

    /**
     * Both lists stay null when the config data has no matching child element; they are passed
     * unchanged to CollectionsControl.initialize in startMonitoring.
     */
    private String[] includeList;
    private String[] excludeList;
    private InstanceCountHooks instanceCounter;
    /**
     * Shared through getMonitorCore; null until start has run. Most property handlers dereference
     * it, so they must not run before start.
     */
    private static MonitorCore tracker;
    private MemoryConfigListener configDataListener;
    /**
     * Static and set in start; sendEvent and the static getEventService both read it.
     */
    private static CommonServices eventService;
    private BciEngineService bciEngine;
    private MemoryMonitorController memoryMonitor;
    private volatile boolean enabled;
    private MemoryTrackingTask memoryContext;
    /**
     * Built in start and exposed only through the static getCollectionsMonitor.
     */
    private static MessageDestination collectionsMonitor;
    /**
     * Set only by the property compared against strings[38]. startMonitoring reads it to choose
     * between a deferred enable and an immediate start of collection hooks.
     */
    private volatile boolean collectionsEnabled;
    private ObjectMonitorOperationHandler operationHandler;

    /**
     * The same constant is used as the service name when registering for property changes and when
     * replaying properties in start.
     */
    public String getName() {
        return strings[43];
    }

    /**
     * The context must be an AgentBinding, or the cast throws ClassCastException; the
     * Instrumentation is captured here for later use by CollectionsControl.initialize.
     */
    public void setServiceContext(AgentContext serviceContext) {
        this.serviceContext = (AgentBinding) serviceContext;
        this.instrumentation = this.serviceContext.getInstrumentation();
    }

    /**
     * Must run after setServiceContext, since both the MemoryTrackingTask and the listener
     * registration use serviceContext.
     */
    public void configure(AgentConfigData configData) throws AppAgentException {
        this.configuration = configData;
        // Created here but started only in start, once the MonitorCore it needs exists.
        memoryContext = new MemoryTrackingTask(serviceContext, configData.getProperties());

        // A null source skips XML parsing, leaving the include and exclude lists null.
        ConfigDataSource configDataSource = configData.getConfigDataSource();
        if (null != configDataSource) {
            Element elementData = (Element) configDataSource.getData();
            // Each list comes from an optional child element and is converted through
            // StringSetParser; if an element is absent, its list keeps its previous value.
            Element elInclude = XmlUtil.findChild(elementData, strings[69]);
            if (elInclude != null) {
                includeList = StringSetParser.parse(elInclude).getInList();
            }
            Element elExclude = XmlUtil.findChild(elementData, strings[65]);
            if (elExclude != null) {
                excludeList = StringSetParser.parse(elExclude).getInList();
            }
        }
        // The property names this service subscribes to under its service name; later changes to
        // any of them reach servicePropertyChanged.
        String[] memkeys = new String[] {
                strings[39], strings[31], strings[36],
                strings[67], strings[10], strings[9],
                strings[68], strings[12], strings[64],
                strings[66], strings[6], strings[5],
                strings[15], strings[37], strings[30],
                strings[11], strings[25], strings[21],
                strings[24], strings[18], strings[34],
                strings[26], strings[3], strings[19],
                strings[19], strings[14], strings[13],
                strings[23], strings[24], strings[35],
                strings[54], strings[46], strings[50],
                strings[45], strings[7], strings[27],
                strings[48], strings[49], strings[55],
                strings[56], strings[38], strings[33],
                strings[13], strings[52], strings[47],
                strings[57], strings[41], strings[8],
                strings[2], strings[32], strings[20]
        };
        String serviceName = strings[43];

        // Registration only; values arrive later, either through these callbacks or through the
        // replay at the end of start.
        serviceContext.getAgent().getConfigManager().registerConfigPropertyChangeListener(serviceName, memkeys, this);

    }

    @Override
    public void start() throws ServiceStartException {
        // The BCI engine and event service are fetched first because every monitor built below
        // receives one or both of them.
        bciEngine = serviceContext.getService(BciEngineService.class);
        eventService = serviceContext.getCommonServicesProvider().getCommonServices();
        Scheduler scheduler = serviceContext.getScheduler();
        // MemoryObjectMonitor is built before MonitorCore, the operation handler and the
        // instance-count hooks, since each of those takes it as a constructor argument.
        memoryManager = new MemoryObjectMonitor(
                serviceContext.getAgent().getConfigManager().getIConfigChannel(), scheduler, bciEngine.getInstrumentationSite(), serviceContext, memoryContext);
        tracker = new MonitorCore(memoryManager, serviceContext.getScheduler(), eventService, bciEngine, serviceContext);
        operationHandler = new ObjectMonitorOperationHandler(memoryManager, scheduler, eventService, bciEngine);
        // Needs the tracker built just above and the task created in configure, so configure must
        // have run.
        memoryContext.start(tracker);
        configDataListener = new MemoryConfigListener(tracker);
        // The data listener is registered only after the tracker it wraps exists, so callbacks
        // never see a null tracker.
        serviceContext.getAgent().getConfigManager().registerConfigDataChangeListener(memoryConfigKey, configDataListener);
        instanceCounter = new InstanceCountHooks(serviceContext.getAgent().getConfigManager().getIConfigChannel(), scheduler, memoryManager, eventService);
        MemoryCacheMonitor cacheMonitor = new MemoryCacheMonitor(log, bciEngine, scheduler);
        memoryMonitor = new MemoryMonitorController(cacheMonitor, eventService);
        // Shares the same cache monitor that the MemoryMonitorController wraps.
        objectConfigListener = new ObjectConfigListener(cacheMonitor, instanceCounter, memoryManager);
        serviceContext.getAgent().getConfigManager().registerConfigDataChangeListener(objectConfigKey, objectConfigListener);
        collectionsMonitor = new MessageDestination(eventService);

        // Replays every configured property through servicePropertyChanged, so initial values go
        // through the same path as live changes. This has to come last, because the handlers use
        // instanceCounter, tracker, memoryMonitor and memoryManager.
        Map configData = configuration.getProperties();
        for (String property : (Set<String>) configData.keySet()) {
            String value = (String) configData.get(property);
            servicePropertyChanged(strings[43], property, value);
        }

    }

    @Override
    public void allServicesStarted() {
        // Runs once all services have started, after start has set up the event service and BCI
        // engine that the collection hooks use.
        startMonitoring();
    }

    private void startMonitoring() {
        // start the collection level hooks
        CollectionsControl.initialize(instrumentation, eventService, bciEngine, includeList, excludeList);
        if (ObjectMonitorConfig.isCollectionsEnabled()) {
            // When the strings[38] property was true, the hooks are enabled in deferred form
            // rather than started at once.
            if (collectionsEnabled) {
                CollectionsControl.enableDeferred();
            } else {
                CollectionsControl.start();
            }
        }
    }

    public static MonitorCore getMonitorCore() {
        return tracker;
    }

    public static MessageDestination getCollectionsMonitor() {
        return collectionsMonitor;
    }

    public static CommonServices getEventService() {
        return eventService;
    }

    @Override
    public void stop() throws ServiceStopException {
        // Stopping this service is not supported; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Stops collection hooks first, then disables the tracker and instance counting, clears all
     * recorded memory data and finally calls reactivate on the memory controller.
     */
    public void hotDisable() {
        CollectionsControl.stop();
        tracker.hotDisable();
        instanceCounter.hotDisable();
        memoryManager.clearAll();
        memoryMonitor.reactivate();
    }

    /**
     * Runs in roughly the reverse order of hotDisable: collection hooks are stopped if enabled,
     * then the memory monitor is enabled before the tracker and instance counter.
     */
    public void hotEnable() {
        CollectionsControl.stopIfEnabled();
        memoryManager.enable();
        tracker.hotEnable();
        instanceCounter.hotEnable();
        memoryMonitor.deactivateIfRequired();
    }

    public static MemoryObjectMonitor getMemoryManager() {
        return memoryManager;
    }

    /**
     * A chain of name comparisons in which the first match applies the value and returns. A name
     * that matches nothing falls through to applyCollectionSetting. Checks guarded by
     * isLimitedMode fail in limited mode, so those names continue down the chain.
     */
    public void servicePropertyChanged(String serviceName, String name, String value) {
        log.info(serviceName + strings[16] + name + strings[4] + value);
        // Turning instance counting off also clears the stored counts, so stale numbers are not
        // kept.
        if (strings[31].equals(name)) {
            ObjectMonitorConfig.setInstanceCountEnabled(StringUtils.parseBoolean(value, false));
            if (ObjectMonitorConfig.isInstanceCountEnabled()) {
                instanceCounter.enable();
            } else {
                instanceCounter.disable();
                tracker.getObjectTracker().clearInstanceCounts();
            }
            return;
        }

        if (strings[39].equals(name)) {
            ObjectMonitorConfig.setCollectionsEnabled(StringUtils.parseBoolean(value, false));
            // Disabling stops the hooks and clears collected collection data; enabling does
            // nothing in limited mode.
            if (!ObjectMonitorConfig.isCollectionsEnabled()) {
                CollectionsControl.stop();
                tracker.getObjectTracker().clearCollections();
            } else {
                if (!AgentKernel.getInstance().isLimitedMode()) {
                    if (ObjectMonitorConfig.isCollectionsEnabled()) {
                        CollectionsControl.start();
                        // If collection state is still not enabled after start, the outcome is
                        // logged and reported as an INFO memory event through sendEvent.
                        if (!CollectionsState.enabled){
                            String message = strings[28];
                            log.info(message);
                            sendEvent(message, strings[40]);
                        }
                    }

                }
            }
            return;
        }

        if (strings[36].equals(name)) {
            ObjectMonitorConfig.setMemoryEnabled(StringUtils.parseBoolean(value, false));
            if (ObjectMonitorConfig.isMemoryEnabled()) {
                memoryMonitor.activate();
            } else {
                memoryMonitor.deactivate();
                tracker.getObjectTracker().clearMemory();
            }
            return;
        }

        if (strings[12].equals(name)) {
            // Unparsable input falls back to CollectionsControl.defaultCount.
            CollectionsControl.currentCount  = StringUtils.parseInt(value, CollectionsControl.defaultCount);
            return;
        }
        if (strings[6].equals(name)) {
            // The value is read in megabytes and stored in bytes: 4 gives 4 * 1024 * 1024 =
            // 4194304. The product is int arithmetic, so it stays in range only for inputs up to
            // 2047.
            CollectionsControl.maxBytes  = StringUtils.parseInt(value, CollectionsControl.defaultSizeMb) * 1024 * 1024;
            return;
        }
        if (strings[10].equals(name)) {
            CollectionsControl.debugEnabled  = StringUtils.parseBoolean(value, false);
            return;
        }
        if (strings[9].equals(name)) {
            CollectionsControl.immediate  = StringUtils.parseBoolean(value, false);
            // Only a true value triggers an immediate refresh; false just clears the flag.
            if (CollectionsControl.immediate) {
                CollectionsControl.refresh();
            }
            return;
        }

        // An empty value is ignored, so the filter already applied stays in place.
        if (strings[5].equals(name)) {
            if (StringUtils.isEmpty(value)) {
                return;
            }
            instanceCounter.applyFilter(value);
            return;
        }

        if (strings[15].equals(name)) {
            ObjectMonitorConfig.setTraceEnabled(StringUtils.parseBoolean(value, false));
            return;
        }
        if (strings[30].equals(name)) {
            // One parsed value, defaulting to 500000, goes to both
            // CollectionsControl.setSavedCount and memoryManager.setMaxObjects.
            int maxStackSize = StringUtils.parseInt(value, 500000) ;
            CollectionsControl.setSavedCount(maxStackSize);
            memoryManager.setMaxObjects(maxStackSize);
            return;
        }
        if (strings[37].equals(name)) {
            // One parsed value, defaulting to 500000, goes to both
            // CollectionsControl.setSavedDepth and memoryManager.setMaxCollections.
            int maxStackSize = StringUtils.parseInt(value, 500000) ;
            CollectionsControl.setSavedDepth(maxStackSize);
            memoryManager.setMaxCollections(maxStackSize);
            return;
        }

        if (strings[29].equals(name)) {
            CollectionsControl.currentRecords  = StringUtils.parseInt(value, CollectionsControl.defaultRecords);
            return;
        }
        if (strings[11].equals(name)) {
            ObjectMonitorConfig.setDebugEnabled(StringUtils.parseBoolean(value, false));
            return;
        }

        if (strings[25].equals(name)) {
            applyScheduledTracking(value);
            return;
        }

        if (strings[21].equals(name)) {
            applyScheduledSampling(value);
            return;
        }

        if (strings[19].equals(name)) {
            applyTrackedObjects(value);
            return;
        }

        if (strings[23].equals(name)) {
            // Here and in the next few handlers the fallback is the current value, so unparsable
            // input leaves the setting unchanged.
            CollectionsControl.currentDepth  = StringUtils.parseInt(value, CollectionsControl.currentDepth);
            return;
        }

        if (strings[18].equals(name)) {
            CollectionsRegistry.criticalThreshold  = StringUtils.parseInt(value, CollectionsRegistry.criticalThreshold);
            return;
        }
        if (strings[34].equals(name)) {
            CollectionsRegistry.warningThreshold  = StringUtils.parseInt(value, CollectionsRegistry.warningThreshold);
            return;
        }
        // The limited-mode check comes before the name comparison; in limited mode this name falls
        // through to later checks.
        if (!AgentKernel.getInstance().isLimitedMode() && strings[24].equals(name)) {
            applyThresholds(value);
            return;
        }


        if (strings[26].equals(name)) {
            OperationSettings.limit  = StringUtils.parseInt(value, OperationSettings.limit);
            return;
        }

        if (strings[3].equals(name)) {
            MonitorLimits.threshold  = StringUtils.parseInt(value, MonitorLimits.threshold);
            return;
        }
        if (strings[14].equals(name)) {
            MonitorLimits.poolSize  = StringUtils.parseInt(value, MonitorLimits.poolSize);
            return;
        }

        // Includes and excludes share addEntries; the boolean picks which memoryManager method
        // gets the entries.
        if (strings[42].equals(name)) {
            // includes
            addEntries(value, false);
            return;
        }
        if (strings[22].equals(name)) {
            // excludes
            addEntries(value, true);
            return;
        }
        if (strings[38].equals(name)) {
            collectionsEnabled  = StringUtils.parseBoolean(value, false);
            return;
        }
        // Trace patterns are accepted only outside limited mode.
        if (!AgentKernel.getInstance().isLimitedMode() && strings[35].equals(name)) {
            applyTracePattern(value);
            return;
        }
        if (strings[17].equals(name)) {
            applyCaptureClasses(value);
            return;
        }
        if (strings[7].equals(name)) {
            MonitorLimits.enabled  = StringUtils.parseBoolean(value, false);
            return;
        }


        if (strings[27].equals(name)) {
            // Unparsable input selects mode 1.
            memoryManager.setMode(StringUtils.parseInt(value, 1));
            return;
        }

        if (strings[33].equals(name)) {
            // Unparsable input gives a limit of 200.
            memoryManager.setCalculatorLimit(StringUtils.parseInt(value, 200));
            return;
        }

        if (strings[13].equals(name)) {
            memoryManager.setCollectionLimit(StringUtils.parseInt(value, MemoryObjectMonitor.initialCapacity));
            return;
        }
        if (strings[2].equals(name)) {
            OperationCall.maxCount  = StringUtils.parseInt(value, 20);
            return;
        }
        if (strings[32].equals(name)) {
            // Unparsable input keeps the instance counter's current heapThreshold.
            int heapSizeThreshold = StringUtils.parseInt(value,  instanceCounter.heapThreshold);
            instanceCounter.setHeapThreshold(heapSizeThreshold);
            return;
        }
        if (strings[20].equals(name)) {
            instanceCounter.pollInterval  = StringUtils.parseInt(value, instanceCounter.pollInterval);
            return;
        }
        if (!AgentKernel.getInstance().isLimitedMode() && strings[41].equals(name)) {
            applyLevelRule(value);
            return;
        }
        if (!AgentKernel.getInstance().isLimitedMode() && strings[8].equals(name)) {
            applyMethodRule(value);
            return;
        }

        // Any name not matched above ends here, where it is compared against the collection
        // capture property names.
        applyCollectionSetting(value, name);
    }

    /**
     * Enables collection monitoring and starts hooks directly, without the limited-mode check or
     * the event that servicePropertyChanged applies.
     */
    public static void enableMonitoring() {
        ObjectMonitorConfig.setCollectionsEnabled(true);
        CollectionsControl.start();
    }

    /**
     * Expects class name, method name and an integer level, in that order, and adds them as a
     * level rule on the tracker. Any exception is caught and logged, so a malformed value leaves
     * the rules unchanged.
     */
    private void applyLevelRule(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        try {
            String[] modelProperties = StringMatcher.split(value, "");
            if (null != modelProperties && modelProperties.length > 0) {
                String className = modelProperties[0];
                String methodName = modelProperties[1];
                int level = StringUtils.toInt(modelProperties[2]);
                tracker.getLevelRules().addRule(className, methodName, level);
            }
        } catch (Exception e) {
            log.error(strings[0] + value + strings[1]);
        }
    }

    /**
     * Like applyLevelRule but uses only the class and method fields, adding a method rule.
     */
    private void applyMethodRule(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        try {
            String[] modelProperties = StringMatcher.split(value, "");
            if (null != modelProperties && modelProperties.length > 0) {
                String className = modelProperties[0];
                String methodName = modelProperties[1];
                tracker.getMethodRules().addRule(className, methodName);
            }
        } catch (Exception e) {
            log.error(strings[0] + value + strings[1]);
        }
    }

    /**
     * The split entries are collected into a set, which drops duplicates, before being registered
     * with CaptureRuleSet; any Throwable is caught and logged.
     */
    private void applyCaptureClasses(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        try {
            String[] modelProperties = StringMatcher.split(value, "");
            if (null != modelProperties && modelProperties.length > 0) {
                Set<String> entries = new HashSet<String>(modelProperties.length);
                entries.addAll(CollectionUtil.asList(modelProperties));
                CaptureRuleSet.register(entries);
            }
        } catch (Throwable e) {
            log.error(strings[0] + value + strings[70]);
        }
    }

    /**
     * The value is split once; the property name then picks which CollectionCaptureRules setter
     * receives the array. Names that match none of the checks are ignored without logging.
     */
    private void applyCollectionSetting(String value, String propName) {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] modelProperties = StringMatcher.split(value, "");
            if (strings[54].equals(propName)) {
                CollectionCaptureRules.setDSecondaryNames(modelProperties);
                return;
            }
            if (strings[46].equals(propName)) {
                CollectionCaptureRules.setBSecondaryNames(modelProperties);
                return;
            }
            if (strings[50].equals(propName)) {
                CollectionCaptureRules.setCSecondaryNames(modelProperties);
                return;
            }
            if (strings[45].equals(propName)) {
                CollectionCaptureRules.setCbSecondaryNames(modelProperties);
                return;
            }
            if (strings[48].equals(propName)) {
                CollectionCaptureRules.setDPrimaryNames(modelProperties);
                return;
            }
            if (strings[49].equals(propName)) {
                CollectionCaptureRules.setCPrimaryNames(modelProperties);
                return;
            }
            if (strings[55].equals(propName)) {
                CollectionCaptureRules.setBPrimaryNames(modelProperties);
                return;
            }
            if (strings[56].equals(propName)) {
                CollectionCaptureRules.setCbPrimaryNames(modelProperties);
                return;
            }
            if (strings[38].equals(propName)) {
                collectionsEnabled  = StringUtils.parseBoolean(value, false);
                return;
            }

            // When CollectionsControl has a live state object, the raw value is forwarded to it;
            // otherwise the static default in CollectionsState is set, so the value applies once a
            // state exists.
            if (strings[57].equals(propName)) {
                CollectionsState state = CollectionsControl.getState();
                if (state != null) {
                    state.setProperty(propName, value);
                } else {
                    CollectionsState.enabled = StringUtils.parseBoolean(value, false);
                }
                return;
            }
            if (strings[52].equals(propName)) {
                CollectionsState state = CollectionsControl.getState();
                if (state != null) {
                    state.setProperty(propName, value);
                } else {
                    CollectionsState.countLimit = StringUtils.parseInt(value, CollectionsState.countLimit);
                }
                return;
            }
            if (strings[47].equals(propName)) {
                CollectionsState state = CollectionsControl.getState();
                if (state != null) {
                    state.setProperty(propName, value);
                } else {
                    CollectionsState.depthLimit = StringUtils.parseInt(value, CollectionsState.depthLimit);
                }
            }
        } catch (Throwable e) {
            log.error(strings[0] + value + strings[51] + propName + strings[53]);
        }

    }

    /**
     * Adds a trace pattern to the object tracker from exactly three fields: class pattern, method
     * pattern and an integer time between invocations. Values that fail a check are logged and
     * dropped.
     */
    private void applyTracePattern(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] modelProperties = StringMatcher.split(value, "");
            // A null split result or any count other than 3 is rejected with a warning.
            if (null == modelProperties || modelProperties.length != 3) {
                log.warn(strings[84]+value+strings[78]);
                return;
            }

            String classNamePattern = modelProperties[0];
            String methodNamePattern = modelProperties[1];
            if (StringUtils.isEmpty(classNamePattern) || StringUtils.isEmpty(methodNamePattern)) {
                log.info(strings[86]+classNamePattern+strings[87]+methodNamePattern+strings[81]);
                return;
            }

            // Class patterns with the prefix in strings[83] are refused.
            if (classNamePattern.startsWith(strings[83])) {
                log.info(strings[76]);
                return;
            }
            // The method pattern in strings[80] is replaced with strings[85] before the pattern is
            // stored.
            if (strings[80].equals(methodNamePattern)) {
                methodNamePattern = strings[85];
            }

            // A non-numeric third field throws NumberFormatException, which the Throwable handler
            // below catches and logs, so no pattern is added.
            int maxTimeBetweenInvocations = Integer.parseInt(modelProperties[2]);

            log.info(strings[82]+classNamePattern+strings[87]+methodNamePattern+strings[77]+maxTimeBetweenInvocations+strings[79]);
            tracker.getObjectTracker().addTracePattern(classNamePattern, methodNamePattern, maxTimeBetweenInvocations);
        } catch (Throwable e) {
            log.error(strings[0] + value + strings[75]);
        }


    }

    /**
     * Builds an INFO-severity MEMORY event stamped with Clock.now(), with an empty map and the
     * given message, then sets the subtype before sending.
     */
    private void sendEvent(String message, String subtype) {
        AgentEventData event = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.MEMORY, CollectionUtil.emptyMap(), message);
        event.setSubType(subtype);
        eventService.sendEvent(event);
    }

    private void addEntries(String value, boolean isExclude) {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] modelProperties = StringMatcher.split(value, "");
            // Collecting into a set means each class name reaches memoryManager once, however
            // often it appears in the value.
            Set<String> entries = new HashSet<String>(modelProperties.length);
            for (String nameEntry : modelProperties) {
                entries.add(nameEntry);
            }
            if (isExclude) {
                memoryManager.disableMonitoredClasses(entries);
            } else {
                memoryManager.enableMonitoredClasses(entries);
            }
        } catch (Exception e) {
            log.error(strings[44], e);
        }
    }


    private void applyTrackedObjects(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        try {
            String[] modelProperties = StringMatcher.split(value, "");
            // Each entry is parsed as a long; the first one that fails ends the loop, and entries
            // before it have already started tracking.
            for (String identityHash : modelProperties) {
                tracker.getObjectTracker().startTracking(Long.parseLong(identityHash), strings[72], 0L, -1L);
            }
        } catch (Exception e) {
            log.error(strings[71], e);
        }
    }

    private void applyThresholds(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        try {
            String[] modelProperties = StringMatcher.split(value, "");
            if (null != modelProperties && modelProperties.length > 0) {
                // Only the first two fields are read; each falls back to the registry's current
                // threshold if unparsable. The result goes to the object tracker, not to
                // CollectionsRegistry.
                int criticalThreshold = StringUtils.parseInt(modelProperties[0], CollectionsRegistry.criticalThreshold);
                int warningThreshold = StringUtils.parseInt(modelProperties[1], CollectionsRegistry.warningThreshold);
                tracker.getObjectTracker().setThresholds(criticalThreshold, warningThreshold);
            } else {
                log.warn(strings[63]+value+strings[62]+strings[60]);
            }
        } catch (Throwable e) {
            log.error(strings[61], e);
        }
    }

    public void applyScheduledTracking(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        try {
            // The value is split into sets, and each set is split again into an id and a number.
            // The number is multiplied by 1000, so an entry with 30 schedules with 30000. A parse
            // failure stops the loop and leaves earlier entries scheduled.
            value = value.trim();
            String[] sets = StringMatcher.split(value, "");
            for (String modelSetting : sets) {
                modelSetting = modelSetting.trim();
                String[] modelProperties = StringMatcher.split(modelSetting, "");
                tracker.getObjectTracker().scheduleTracking(Long.parseLong(modelProperties[0].trim()), strings[73], Integer.parseInt(modelProperties[1].trim())*1000, -1L);
            }
        } catch (Throwable e) {
            log.error(strings[74], e);
        }
    }

    public void applyScheduledSampling(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        try {
            value = value.trim();
            String[] sets = StringMatcher.split(value, "");
            for (String modelSetting : sets) {
                modelSetting = modelSetting.trim();
                String[] modelProperties = StringMatcher.split(modelSetting, "");
                // Same two-level parsing as applyScheduledTracking, but it calls scheduleSampling
                // with its own constant; the second field is multiplied by 1000 in the same way.
                tracker.getObjectTracker().scheduleSampling(Long.parseLong(modelProperties[0].trim()), strings[59], Integer.parseInt(modelProperties[1].trim())*1000, -1L);
            }
        } catch (Throwable e) {
            log.error(strings[58], e);
        }
    }

    // prepares an encoded literal for decode(); single-character literals get an extra XOR
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-character arrays get this extra XOR with 0x37 before decode applies its own
        // key.
        if (chars.length == 1) {
            chars[0] ^= 0x37;
        }
        return chars;
    }

    // XOR-decodes an encoded literal with a repeating five-value key
    private static String decode(char[] chars) {
        // Works in place on the given array; the position modulo 5 selects the key, so position 7
        // uses 7 % 5 = 2 and key 44.
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal constants share one instance; the handlers still compare with
        // equals.
        return new String(chars).intern();
    }


    private static final String strings[];
    private static final String objectConfigKey;
    private ObjectConfigListener objectConfigListener;
    private static final String memoryConfigKey;
    private static final String traceKey;



    static {
        // Sized for indices 0 through 87; every constant the class reads is filled before any
        // instance method can run.
        strings = new String[88];
        memoryConfigKey = decode(toChars(""));
        traceKey = decode(toChars(""));
        objectConfigKey = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        strings[20] = decode(toChars(""));
        strings[21] = decode(toChars(""));
        strings[22] = decode(toChars(""));
        strings[23] = decode(toChars(""));
        strings[24] = decode(toChars(""));
        strings[25] = decode(toChars(""));
        strings[26] = decode(toChars(""));
        strings[27] = decode(toChars(""));
        strings[28] = decode(toChars(""));
        strings[29] = decode(toChars(""));
        strings[30] = decode(toChars(""));
        strings[31] = decode(toChars(""));
        strings[32] = decode(toChars(""));
        strings[33] = decode(toChars(""));
        strings[34] = decode(toChars(""));
        strings[35] = decode(toChars(""));
        strings[36] = decode(toChars(""));
        strings[37] = decode(toChars(""));
        strings[38] = decode(toChars(""));
        strings[39] = decode(toChars(""));
        strings[40] = decode(toChars(""));
        strings[41] = decode(toChars(""));
        strings[42] = decode(toChars(""));
        strings[43] = decode(toChars(""));
        strings[44] = decode(toChars(""));
        strings[45] = decode(toChars(""));
        strings[46] = decode(toChars(""));
        strings[47] = decode(toChars(""));
        strings[48] = decode(toChars(""));
        strings[49] = decode(toChars(""));
        strings[50] = decode(toChars(""));
        strings[51] = decode(toChars(""));
        strings[52] = decode(toChars(""));
        strings[53] = decode(toChars(""));
        strings[54] = decode(toChars(""));
        strings[55] = decode(toChars(""));
        strings[56] = decode(toChars(""));
        strings[57] = decode(toChars(""));
        strings[58] = decode(toChars(""));
        strings[59] = decode(toChars(""));
        strings[60] = decode(toChars(""));
        strings[61] = decode(toChars(""));
        strings[62] = decode(toChars(""));
        strings[63] = decode(toChars(""));
        strings[64] = decode(toChars(""));
        strings[65] = decode(toChars(""));
        strings[66] = decode(toChars(""));
        strings[67] = decode(toChars(""));
        strings[68] = decode(toChars(""));
        strings[69] = decode(toChars(""));
        strings[70] = decode(toChars(""));
        strings[71] = decode(toChars(""));
        strings[72] = decode(toChars(""));
        strings[73] = decode(toChars(""));
        strings[74] = decode(toChars(""));
        strings[75] = decode(toChars(""));
        strings[76] = decode(toChars(""));
        strings[77] = decode(toChars(""));
        strings[78] = decode(toChars(""));
        strings[79] = decode(toChars(""));
        strings[80] = decode(toChars(""));
        strings[81] = decode(toChars(""));
        strings[82] = decode(toChars(""));
        strings[83] = decode(toChars(""));
        strings[84] = decode(toChars(""));
        strings[85] = decode(toChars(""));
        strings[86] = decode(toChars(""));
        strings[87] = decode(toChars(""));
        // The logger is the last static assigned, after all constants.
        log = Logger.getLogger(decode(toChars("")));
    }
}
