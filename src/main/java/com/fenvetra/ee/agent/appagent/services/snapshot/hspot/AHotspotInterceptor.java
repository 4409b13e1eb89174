/*
 * Manages per-thread hotspot tracking for business transactions. A thread's BootHotspotData lives
 * in a shared static array indexed by thread id, or in an ObjectPool when the id does not fit the
 * array. The static block hands both stores to BootHotspotData and registers the array with
 * ThreadArrayRegistry. startTransaction creates or reuses the thread's HotspotTracker and starts
 * it, the setHotspotIndex methods feed exit calls into an initialized tracker, and
 * getAndClearCurrentThreadData returns the tracker and empties the slot. shouldTransformationOccur
 * decides, from HotspotManager's entry, whether a method is instrumented.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InlineTransformer;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDetails;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.ThreadArrayRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AHotspotInterceptor extends AbstractInterceptor implements DoNotObfuscate {

    private static final Logger logger = Logger.getLogger(xorToString(toXorChars("")));
    /**
     * Volatile because resetAllThreadData swaps in a new array; slot i holds the data of the
     * thread whose id is i.
     */
    private static volatile BootHotspotData[] hotspots = new BootHotspotData[500];
    @SuppressWarnings("unchecked")
    private static final ObjectPool<BootHotspotData> hotspotThreadLocal = new ObjectPool<BootHotspotData>();

    private static final boolean isDevDebug = false;

    static {
        // Static initializers run in textual order, so both fields above are already set here, and
        // BootHotspotData and ThreadArrayRegistry receive the same array instance that this class
        // writes to.
        BootHotspotData.setHotspotArray(hotspots);
        ThreadArrayRegistry.getInstance().register(hotspots);
        BootHotspotData.setHotspotThreadLocal(hotspotThreadLocal);
    }

    /**
     * Log message fragments, looked up by index in the debug, info and warn calls below; each
     * entry is built once at class load by xorToString.
     */
    private static final String[] strings = new String[] {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")) };

    public AHotspotInterceptor() {
    }

    /**
     * This is just a dummy method which does nothing.
     */
    @Override
    public Object onMethodBeginTracked(Object instance, String className, String methodName, Object[] params, int hotspotIndex) {
        return null;
    }

    /**
     * This is just a dummy method which does nothing.
     */
    @Override
    public void onMethodEndTracked(Object instance, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state, int hotspotIndex) {
    }

    /**
     * Shorthand for startTransaction(context, false), i.e. with snapshotOnly off.
     */
    public static void startTransaction(TransactionContext4 context) {
        startTransaction(context, false);
    }

    public static void startTransaction(TransactionContext4 context, boolean snapshotOnly) {
        long txnId = context.getBusinessTransaction().getId();

        HotspotManager manager = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().getHotspotManager();
        // Tracking starts when the context forces it, when HotspotSettings says it is always
        // enabled, or when the manager passes its disabled and excluded checks; any other case
        // only logs at debug level, with a separate message for disabled ids.
        if (!((!manager.isDisabled(txnId) && manager.isExcluded(txnId)) || context.isHotspotTrackingForced()
                || HotspotSettings.isAlwaysEnabled())) {
            if (logger.isDebugEnabled() && manager.isDisabled(txnId)) {
                logger.debug(strings[4] + txnId + strings[2]);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[4] + txnId + strings[3]);
                }
            }
        } else {

            TransactionDetails tmContext = context.getTransactionDetails();
            // The call stack flags come from CallStackSettings for this transaction's details and
            // the full-snapshot flag comes from the context; all are passed to the tracker
            // unchanged.
            boolean takeCallStacks = com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings.shouldTakeCallStacks(tmContext);
            boolean sendCallstack = com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings.shouldSendCallStacks(tmContext);
            boolean curSnapshotEnabled = context.isFullSnapshot();
            AHotspotInterceptor.startTransaction(txnId, context.getTransactionName(), SnapshotHooks.getDemarcatorCreationTime(), snapshotOnly, takeCallStacks, sendCallstack, curSnapshotEnabled);

            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + txnId + strings[5]);
            }
        }
    }

    /**
     * True only when diagnostic sessions are enabled globally and the snapshot service reports an
     * active session for this transaction id.
     */
    public static boolean isDiagSessionActiveForBT(long transactionID) {
        if (HotspotSettings.isDiagSessionEnabled()) {
            return TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().isDiagSessionActive(transactionID);
        }
        return false;
    }

    /**
     * Starts tracking with all four boolean options set to false.
     */
    public static void startTransaction(long txnId, String txnName, long demarcatorCreationTime) {
        startTransaction(txnId, txnName, demarcatorCreationTime, false, false, false, false);
    }

    /**
     * Thread ids below the array length index it directly: id 42 reads hotspots[42], while id 700
     * with 500 slots reads the pool. The result is null when the thread has no data.
     */
    private static BootHotspotData getHotspotDataForCurrentThread() {
        long curThreadId = Thread.currentThread().getId();
        if (curThreadId < hotspots.length) {
            return hotspots[(int) curThreadId];
        }
        return hotspotThreadLocal.get();
    }

    /**
     * Writing null first calls updateHotspotStats on the outgoing data, so the tracker's
     * statistics are updated before its reference is dropped; storing a non-null value skips that
     * step.
     */
    private static void setHotspotDataForCurrentThread(BootHotspotData newHotspotData) {
        long curThreadId = Thread.currentThread().getId();
        if (curThreadId < hotspots.length) {
            if (hotspots[(int) curThreadId] != null && newHotspotData == null) {
                hotspots[(int) curThreadId].getNonBootHotspotData().updateHotspotStats();
            }
            hotspots[(int) curThreadId] = newHotspotData;
        } else {
            BootHotspotData curHotspotData = hotspotThreadLocal.get();
            if (curHotspotData != null && newHotspotData == null) {
                curHotspotData.getNonBootHotspotData().updateHotspotStats();
            }
            hotspotThreadLocal.set(newHotspotData);
        }
    }

    /**
     * Starts hotspot tracking on the current thread for the transaction specified by txnId and txnName, creating a
     * tracker if none exists yet.
     * 
     * @param txnId
     * @param txnName
     * @param demarcatorCreationTime
     * @param snapshotOnly
     * @param takeCallStacks
     * @param sendCallStacks
     * @param fullSnapshot
     */
    public static void startTransaction(long txnId, String txnName, long demarcatorCreationTime, boolean snapshotOnly,
            boolean takeCallStacks, boolean sendCallStacks, boolean fullSnapshot) {
        BootHotspotData bootData = getHotspotDataForCurrentThread();
        INonBootHotspotData tracker = (bootData != null ? bootData.getNonBootHotspotData() : null);
        // The tracker is null both when the thread has no data and when its data holds no tracker;
        // otherwise the existing tracker is reused and only restarted.
        if (tracker == null) {
            // create only when no tracker already exists
            tracker = new HotspotTracker(SnapshotManager2.hotspotCache.get());
            // The new tracker's boot data is stored in the thread slot before it starts, so later
            // calls on this thread, such as setHotspotIndex, find it there.
            setHotspotDataForCurrentThread(tracker.getBootHotspotData());
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + txnId + strings[13] + txnName + strings[11]
                        + SnapshotManager2.hotspotCache.get() + strings[9] + snapshotOnly + strings[10] + fullSnapshot);
            }
        }
        // Runs for both new and reused trackers and passes every option through unchanged.
        tracker.startTransaction(txnId, txnName, demarcatorCreationTime, snapshotOnly, takeCallStacks, sendCallStacks, fullSnapshot);
    }

    /**
     * Returns the transaction tracker set using startTransaction() on the current thread. The hotspot tracker will be reset and the
     * next call will return null unless
     * startTransaction() is called again on the same thread.
     * 
     * @return tracker set using startTransaction()
     */
    public static HotspotTracker getAndClearCurrentThreadData() {
        // The tracker is read before the slot is cleared, and clearing calls updateHotspotStats on
        // it, so the returned tracker already has its stats updated; the result is null when the
        // thread had no data.
        HotspotTracker tracker = (HotspotTracker) (getHotspotDataForCurrentThread() != null ? getHotspotDataForCurrentThread().getNonBootHotspotData() : null);
        setHotspotDataForCurrentThread(null);
        return tracker;
    }

    /**
     * Finishes the thread's transaction without clearing its slot, so the tracker stays in place;
     * returns finishTransaction's result, or -1 when there is no tracker.
     */
    public static int resetCurrentThreadData() {
        HotspotTracker tracker = (HotspotTracker) (getHotspotDataForCurrentThread() != null ? getHotspotDataForCurrentThread().getNonBootHotspotData() : null);
        return (tracker != null ? tracker.finishTransaction() : -1);
    }

    public static void setHotspotIndex(ExitCall exitCall) {
        // Exit points are recorded only when global CPU collection is off and the thread has an
        // initialized tracker; otherwise the call has no effect.
        if (!BootHotspotData.isGlobalCollectCPU()) {
            HotspotTracker tracker = (HotspotTracker) (getHotspotDataForCurrentThread() != null ? getHotspotDataForCurrentThread()
                    .getNonBootHotspotData() : null);

            if (tracker != null && tracker.isInitialized()) {
                tracker.addExitPoint(exitCall);
            }
        }
    }

    public static void setHotspotIndex(SnapshotExitCall exitCall, SnapshotExitCall parentExitCall) {
        // Same guards as above; the exit call is recorded together with its parent.
        if (!BootHotspotData.isGlobalCollectCPU()) {
            HotspotTracker tracker = (HotspotTracker) (getHotspotDataForCurrentThread() != null ? getHotspotDataForCurrentThread()
                    .getNonBootHotspotData()
                    : null);

            if (tracker != null && tracker.isInitialized()) {
                tracker.addExitCallWithParent(exitCall, parentExitCall);
            }
        }
    }

    public static void setHotspotIndexForCustomActivity(SnapshotExitCall exitCall) {
        // Same guards again; a custom activity's exit call is recorded without a parent.
        if (!BootHotspotData.isGlobalCollectCPU()) {
            HotspotTracker tracker = (HotspotTracker) (getHotspotDataForCurrentThread() != null ? getHotspotDataForCurrentThread()
                    .getNonBootHotspotData()
                    : null);

            if (tracker != null && tracker.isInitialized()) {
                tracker.addExitCall(exitCall);
            }
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Indicates whether this interceptor needs values for method params.
     * 
     * @return true only if these are needed.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    /**
     * Indicates whether this interceptor needs the return value to be passed to onMethodEnd().
     * 
     * @return true only if this is needed.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    public static void removeThreadData(Thread thread) {
        setHotspotDataForCurrentThread(null);
    }

    /**
     * Resets all thread specific data.
     */
    public static void resetAllThreadData() {
        // Clears the pool for all threads, then swaps in a fresh 5000-slot array. The old array is
        // unregistered first and the new one is registered after BootHotspotData receives it, so
        // both end up pointing at the same array. Any exception is only logged as a warning.
        try {
            hotspotThreadLocal.clearAll();
            ThreadArrayRegistry.getInstance().unregister(hotspots);
            hotspots = new BootHotspotData[5000];
            BootHotspotData.setHotspotArray(hotspots);
            ThreadArrayRegistry.getInstance().register(hotspots);
        } catch (Exception e) {
            logger.warn(strings[0], e);
        }
    }

    /**
     * Is the last hotspot call on the current thread an exit point?
     * If the current thread info is uninitialized, return true.
     */
    public static boolean isLastHotspotOnCurrentThreadAnExitPoint() {
        HotspotTracker tracker = (HotspotTracker) ((getHotspotDataForCurrentThread() != null ? getHotspotDataForCurrentThread()
                .getNonBootHotspotData() : null));
        if (tracker == null || !tracker.isInitialized()) {
            return true; // default behavior is to treat last hotspot as an exit point
        }
        return tracker.isLastHotspotExit();
    }

    @Override
    public int getPriority() {
        // Same priority value as BoundHotspotInterceptor.
        return 2000;
    }

    @Override
    public InlineTransformer getInlineTransformer() {
        // Creation is left to InlineTransformerFactory, which receives this interceptor.
        return com.fenvetra.ee.agent.appagent.services.bciengine.InlineTransformerFactory.create(this);
    }

    @Override
    public boolean shouldTransformationOccur(int opCode,
            int lineNumber,
            long hash1, long hash2, String className, String methodName, String descriptor) {
        // Methods that still have no hotspot entry after matching are transformed by default.
        boolean enabled = true;
        HotspotManager manager = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().getHotspotManager();
        HotspotEntry hotspot = manager.findHotspot(className, methodName);
        if (hotspot == null) {
            // A miss triggers matchHotspot, which may add an entry, so the lookup is repeated.
            manager.matchHotspot(opCode, className, methodName);
            hotspot = manager.findHotspot(className, methodName);
        }

        if (hotspot != null) {
            if (opCode < 0) {
                // ~opCode + 1 equals -opCode, so a code such as -5 becomes 5 (~-5 is 4, plus 1)
                // before it is recorded.
                opCode = ~opCode + 1;
            }
            hotspot.updateOpCode(opCode);
            // The entry decides from the two hashes whether this call site is enabled; an enabled
            // site is still refused, with an info log, when the manager reports it is not within
            // its limit.
            enabled = hotspot.isTransformationEnabled(hash1, hash2);
            if (enabled && !manager.isWithinLimit()) {
                enabled = false;
                logger.info(strings[8] + className + strings[6] + methodName + strings[7]);
            }
        }
        return enabled;
    }

    public static boolean isGlobalCollectCPU() {
        // BootHotspotData's global CPU flag, which also gates the setHotspotIndex methods.
        return BootHotspotData.isGlobalCollectCPU();
    }

    /**
     * Following methods are used for de obfuscation of strings
     * 
     */
    private static char[] toXorChars(final String str) {
        // A one-character input has that character XORed with 14 here; longer inputs come back as
        // their plain char array.
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 14);
        }
        return chars;
    }

    private static String xorToString(final char[] chars) {
        // Each character is XORed in place with a key chosen by index mod 5, so the key sequence
        // repeats every five characters; the result is interned so that equal strings share one
        // instance.
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^ getKey(i));
        }
        return new String(chars).intern();
    }

    private static int getKey(int i) {
        // Indices 0, 5 and 10 use the first key, and indices 4, 9 and 14 use the default one.
        switch (i % 5) {
            case 0:
                return 72;
            case 1:
                return 59;
            case 2:
                return 26;
            case 3:
                return 127;
            default:
                return 14;
        }
    }

}
