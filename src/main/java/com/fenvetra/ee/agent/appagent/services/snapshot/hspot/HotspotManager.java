package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotGraphTask;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCache;
import com.fenvetra.ee.agent.appagent.services.snapshot.PooledSnapshotCache;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The class that manages all hotspot specific processing.
 */
public class HotspotManager implements HotspotRegistry, Observer {

    /**
     * Logging helper
     */
    private static final Logger logger = Logger.getLogger(decryptString(toCharArray("")));

    final static int MAX_HOTSPOT_COUNT = 80;

    /**
     * Initial delay in milliseconds of the snapshot graph task
     */
    final static int REFRESH_PERIOD = 20 * 1000;

    /**
     * Defines the interceptor chain
     */
    private static final IHotspotInterceptor noopInterceptor = new BoundHotspotInterceptor();
    private HotspotMethodRegistry callQueue;

    private final AgentContext interceptorContext;

    private final KernelContext configProvider;

    /**
     * Don't profile for the following ids
     */
    private final Set<Long> excludedIds = CollectionUtil.asSet(new Long[0]);

    /**
     * Transaction ids registered through setExcludedIds
     */
    private final SynchronizedLongSet excludedSet = new SynchronizedLongSet();

    /**
     * Track transformation Ids that are issued by the BCI engine to the method tracer
     */
    private final TransformationIdMap transformationIds = new TransformationIdMap(this);

    /**
     * Should the hotspot manager shutdown
     * <p>
     * <strong>NOTE: </strong> Guarded by {@code this}
     */
    boolean shutdown;

    /**
     * Schedules the refresh task
     */
    ConfigSource scheduler;
    HotspotFlushTask refreshTask;

    /**
     * Counter checked against the configured buffer size
     */
    private final ConfigurationChangeEvent throttle = new ConfigurationChangeEvent(0);

    /**
     * Handle of the scheduled refresh task
     */
    ScheduledTask periodicRefresh;

    private volatile boolean bootstrapped;
    private SnapshotGraphTask snapshotScheduler;
    private volatile ScheduledTask flushTask;

    /**
     * Stores hotspot snapshots
     */
    private final SnapshotCache snapshotCache;

    private static final String[] stringsArray = {
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray("")),
        decryptString(toCharArray(""))};

    public HotspotManager(AgentContext interceptorContext,
            KernelContext configProvider) {
        this.interceptorContext = interceptorContext;
        this.configProvider = configProvider;
        scheduler = AgentConfiguration.getScheduler();
        snapshotCache = new PooledSnapshotCache();

        updateRefreshTask(); // schedule or cancel the refresh task according to the configuration
        SnapshotManager2.addConfigObserver(this);
    }

    public void updateConfig(AgentConfigData newConfigData) {
        
    }

    public String getHotspotDirectory() {
        IConfigurationChannel thisCompTxnMonitor = TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel();
        if (thisCompTxnMonitor != null && thisCompTxnMonitor.isInitializedAndAgentEnabled()) {
            return configProvider.getDataDirectory() + File.separator + stringsArray[0];
        }
        return null;
    }

    /**
     * Return the filename at which persisted hotspot call graphs are to be located.
     *
     * @return the filename at which persisted hotspot call graphs are to be located.
     */
    public String getPersistenceFileName() {
        String currentCompDir = getComponentPrefix();
        IConfigurationChannel txnMonitor = TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel();
        return currentCompDir == null ? null : currentCompDir +
                                               txnMonitor.getComponentNodeName() +
                                               stringsArray[17];
    }

    /**
     * We would want to append the location of the snapshots
     *
     * @return hotspot directory information
     */
    public String getComponentPrefix() {
        IConfigurationChannel thisCompTxnMonitor = TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel();
        if (thisCompTxnMonitor != null && thisCompTxnMonitor.isInitializedAndAgentEnabled()) {
            return stringsArray[14] + thisCompTxnMonitor.getComponentName() + "";
        }
        return null;
    }

    public void start() {
        if (HotspotSettings.enabled || !interceptorContext.isInitialized()) {
            bootstrapOnce();
        }
    }

    /**
     *
     * Get this object ready to start collecting snapshots, generating call graphs. This must be called before the actual
     * profiling starts.
     *
     * @param snapshotManager
     *      Manages snapshot lifecycle.
     */
    public void initialize(SnapshotManager3 snapshotManager) {
        snapshotScheduler = new SnapshotGraphTask(snapshotManager, this, snapshotCache);
        bindInterceptors();
        callQueue = new HotspotMethodRegistry(interceptorContext, this, configProvider.getConfiguration());
    }

    /**
     * Enable periodic processing of hotspots. HotspotManager will begin collecting data from
     * the transaction-specific HotspotTrackers and save data to snapshot history.
     * <p>
     * This method will ONLY work if {@link #initialize(SnapshotManager3)} has been called.
     */
    public void startUp() {
        SnapshotHooks.init();
        callQueue.startScheduling();
        if (flushTask == null && !AgentKernel.getInstance().isDisabled()) {
            flushTask = scheduler.scheduleRepeating(snapshotScheduler, REFRESH_PERIOD,
                    10 * 1000, AgentTimeUnit.MILLISECONDS);
        }

        bootstrapOnce();
        logger.info(stringsArray[8]);
    }

    private void bootstrapOnce() {
        if (!bootstrapped) {
            new HotspotFlushTask(this).run();
            bootstrapped = true;
        }
    }

    public void stop() {
        callQueue.defineAll(true);
        callQueue.stopScheduling();
        if (flushTask != null && !AgentKernel.getInstance().isDisabled()) {
            flushTask.cancel(false);
            flushTask = null;
            scheduler.unschedule(snapshotScheduler);
            snapshotCache.clear();
        }

        logger.info(stringsArray[12]);
    }

    public boolean isHotspotEnabled() {
        return HotspotSettings.enabled;
    }

    public Set<Long> getExcludedIds() {
        return excludedSet.snapshot();
    }

    public void setExcludedIds(Set<Long> excludedIds) {
        excludedSet.addAll(excludedIds);
    }

    public boolean isExcluded(long btID) {
        return isHotspotEnabled() && excludedSet.contains(btID);
    }

    /**
     *
     * Bind a tracked hotspot to its transformation id.
     * @param transformationId
     *
     */
    public void recordHotspot(String klass, String method, int transformationId) {
        if (transformationId > 0) {
            logger.warn(stringsArray[2] + klass + "" + method + stringsArray[7]
                    + transformationId);
            return;
        }

        String realClassName = klass.replace('/', '.');
        boolean transformationFound = transformationIds.bind(transformationId, realClassName,
                method);
        if (logger.isDebugEnabled()) {
            if (transformationFound) {
                logger.debug(stringsArray[3] + realClassName + "" + method
                        + stringsArray[6] + transformationId + stringsArray[1]);
                if (AgentCounters.mode == 0) {
                    return;
                }
            }
            logger.debug(stringsArray[4] + realClassName + "" + method + stringsArray[5]);
        }
    }

    public void onMethodExit(String klass, String method, int transformationId) {
        // nothing to do
    }

    /**
     * build the top-node element of a call graph
     *
     * @param hotspotTracker
     * @return
     */
    public CallGraph buildCallGraph(HotspotTracker hotspotTracker, SnapshotExitCall[] exitCalls) {
        HotspotCallGraph hotspotCallGraph = hotspotTracker.buildCallGraph(transformationIds, exitCalls);
        if (hotspotCallGraph == null) {
            return null;
        }

        CallGraph callGraph = new CallGraph();
        callGraph.setHotspotCallGraph(hotspotCallGraph);
        return callGraph;
    }

    /** The registry of the hotspot methods, as the configuration handler calls it. */
    public HotspotMethodRegistry getMethodRegistry() {
        return getHotspotQueue();
    }

    public HotspotMethodRegistry getHotspotQueue() {
        return callQueue;
    }

    public int getHotspotCount() {
        return transformationIds.size();
    }

    public void recordExit(int transformationId) {
        HotspotEntry entry = transformationIds.getById(transformationId);
        if (entry != null) {
            callQueue.addClassMethod(entry.className, entry.methodName);
            if (AgentCounters.mode == 0) {
                return;
            }
        }
        logger
                .warn(stringsArray[13] + transformationId);
    }

    public void recordExitError(int errorCode, short index) {
        HotspotEntry entry = transformationIds.getById(errorCode);
        if (entry != null) {
            logger.warn(stringsArray[9] + entry.className + "" + entry.methodName + stringsArray[11] + index);
            if (AgentCounters.mode == 0) {
                return;
            }
        }
        logger.error(stringsArray[10] + errorCode);
    }

    /**
     * check the id against the transactions excluded from profiling
     *
     * @param id
     *            the transaction id
     * @return true if hotspots are disabled or the transaction is in the excluded set, false otherwise
     */
    public boolean isDisabled(long id) {
        if (!isHotspotEnabled()) {
            return true;
        }

        return excludedIds.contains(id);
    }

    /**
     * Exclude specified transaction from profiling (This transaction cannot be processed properly)
     *
     * @param id
     *      The transaction's ID.
     */
    public void excludeTransaction(long id, String reason) {
        if (excludedIds.add(id)) {
            logger.warn(stringsArray[15] + id + stringsArray[16] + reason + "");
        }
    }

    private boolean savedDebugState = false;

    public void pause() {
        savedDebugState = HotspotSettings.enabled;
        HotspotSettings.enabled = false;
        excludedIds.clear();
        callQueue.clearMethods();
    }

    public void resume() {
        HotspotSettings.enabled = savedDebugState;
    }

    public HotspotEntry findHotspot(String classname, String method) {
        return transformationIds.find(classname, method);
    }

    public HotspotEntry getHotspotById(int transformationId) {
        return transformationIds.getById(transformationId);
    }

    public boolean matchHotspot(int transformationId, String classname, String methodName) {
        return transformationIds.bind(transformationId, classname, methodName);
    }

    /**
     * Checks if this engine can process more request at this time
     *
     * @return true
     *      if this engine can process more request, false otherwise
     */
    boolean isWithinLimit() {
        int ret = AgentCounters.mode;
        boolean ret1 = false;
        int x = SnapshotManager2.getBufferSize();
        int currentBuffer = throttle.incrementAndGet();
        if (x > 0) {
            if (currentBuffer <= x) {
                ret1 = true;
                if (ret == 0) {
                    return ret1;
                }
            }
            throttle.reset();
            if (ret == 0) {
                return ret1;
            }
        }
        ret1 = true;
        return ret1;
    }

    /**
     * Signal that this hotspot manager is disabled
     * <p>
     * Once invoked, the HotspotManager should be discarded
     */
    public synchronized void markDisabled() {
        shutdown = true;
    }

    /**
     * Schedules or cancels the refresh task depending on the configuration.
     */
    private void updateRefreshTask() {
        boolean isEnabled = SnapshotManager2.isVerboseEnabled();
        synchronized (this) {
            if (isEnabled && refreshTask == null) {
                refreshTask = new HotspotFlushTask(this);
                periodicRefresh = scheduler.schedule(refreshTask, 120, 120,
                        AgentTimeUnit.SECONDS);
            } else if (!isEnabled && refreshTask != null && periodicRefresh != null) {
                periodicRefresh.cancel(false);
                periodicRefresh = null;
                refreshTask = null;
            }
        }
    }

    /**
     * Check if this manager is enabled.
     */
    boolean isEnabled() {
        return SnapshotManager2.isVerboseEnabled();
    }

    public void update(Observable observable, Object arg) {
        updateRefreshTask();
    }

    public static void bindInterceptors() {
        HotspotInterceptorDelegatorBoot.bindInterceptor(noopInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance((AFastMethodInterceptor) noopInterceptor);
    }

    public SnapshotCache getSnapshotCache() {
        return snapshotCache;
    }
	 private static char[] toCharArray(String s) {
		 char[] x=s.toCharArray();
		 if(x.length== 1)
			 x[0]^=(char)71;
	     return x;
	}

	private static String decryptString(char[] x) {
	     int len=x.length;
	    for(int i=0;i<len;i++)
	    {
	        switch (i%5) {
	         case 0:
	             x[i]^=55;
	             break;
	         case 1:
	             x[i]^=118;
	             break;
	         case 2:
	             x[i]^=98;
	             break;
	         case 3:
	             x[i]^=72;
	             break;
	         default:
	             x[i]^=71;
	             break;
	         }
	     }
	     return (new String(x)).intern();
	 }

	static HotspotMethodRegistry getCallQueue(HotspotManager ob)
	{
		return ob.callQueue;
	}
	
	static TransformationIdMap getTransformationIds(HotspotManager ob)
	{
		return ob.transformationIds;
	}
	
	static ConfigurationChangeEvent getThrottle(HotspotManager ob)
	{
		return ob.throttle;
	}
	
	static Logger getLogger()
	{
		return logger;
	}
    
}
