package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.CallStackRecorderFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.spi.IClock;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * An per-transaction instance that handles the tracking of method calls (and exits) for a transaction
 * This class delegates to the {@link BootHotspotData} for the actual raw data collected
 *
 */
public class HotspotTracker implements INonBootHotspotData {

    private boolean traceEnabled;
    private static final Logger logger = Logger.getLogger(decryptString(toCharArray("")));
    private boolean captureArgs;
    private boolean tolerateCorruption;
    private final BootHotspotData hotspotData;
    private static final CallResolver callResolver = new CallResolver();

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
          decryptString(toCharArray(""))};

    /**
     * Static reference to our clock utility
     */
    private static IClock clock;

    public HotspotTracker(int hotspotCount) {
        traceEnabled = logger.isTraceEnabled();
        if (hotspotCount >= Short.MAX_VALUE) {
            throw new IllegalArgumentException(stringsArray[4] + hotspotCount + stringsArray[5] + Short.MAX_VALUE + stringsArray[3]);
        }
        hotspotData = new BootHotspotData(this, hotspotCount);
    }

    /**
     * Resets this hotspottracker instance
     */
    public void startTransaction(long btId, String txnName, long startTimeInNanosecond, boolean tolerateStackCorruption,
            boolean captureArgs, boolean tolerateCorruption, boolean collectCPU) {
        reset();
        this.captureArgs = captureArgs;
        this.tolerateCorruption = tolerateCorruption;

        if (collectCPU) {
            if (clock == null) {
                initClock();
            }
            hotspotData.setCollectCPU(true);
            hotspotData.txnStartTime = clock != null ? clock.currentTime() : 0;
            if (AgentCounters.mode != 0) {
                hotspotData.txnStartTime = startTimeInNanosecond;
            }
        } else {
            hotspotData.txnStartTime = startTimeInNanosecond;
        }
        hotspotData.mostRecentTime = hotspotData.txnStartTime;

        hotspotData.setTxnName(txnName);
        hotspotData.setBTid(btId);

        hotspotData.setTolerateStackCorruption(tolerateStackCorruption);

        traceEnabled = logger.isTraceEnabled();
    }

    private static void initClock() {
        if (clock == null) {
            clock = CallStackRecorderFactory.getClock();
        }
    }

    /**
     * Clear the hotspot data
     */
    private void reset() {
        hotspotData.resetData();
        captureArgs = false;
        tolerateCorruption = false;
    }

    /**
     * Return the number of hotspots hit by this transaction
     * @return
     *      The number of hotspot callgraph hits
     *
     */
    public int finishTransaction() {
        int noOfHotspots = hotspotData.getCallCount();
        if (noOfHotspots > 100000) {
            // Get the hotspot manager
            HotspotManager hotspotManager = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().getHotspotManager();
            //Mark that this request is invalid
            hotspotManager.excludeTransaction(hotspotData.getBtId(), hotspotData.getTxnName());
        }
        reset();
        return noOfHotspots;
    }

    /** Whether the transaction recorded hotspot calls. */
    public boolean hasData() {
        return getCallCount() > 0;
    }

    /** The transaction's hotspot count, the snapshot id that the metrics keep; its data stays for the snapshot's call graph. */
    public int getSnapshotId() {
        return getCallCount();
    }

    public boolean isInitialized() {
        return hotspotData.isInitialized();
    }

    /**
     * Whether the last recorded hotspot is an exit point
     */
    public boolean isLastHotspotExit() {
        return hotspotData.isLastHotspotAnExitPoint();
    }

    /**
     * Add an exit point for the given transaction
     * <p>
     * This method adds the location of the exit in the call graph
     */
    public void addExitPoint(ExitCall exitCall) {
        if (!hotspotData.collectCPU) {
            exitCall.setHotspotIndex((short) (hotspotData.dataPtr - 3));
            markStackExit();
        }
    }

    /**
     * Update the specified exit point (not updated by Bytecode weaving or in the interceptor chain).
     * Use when we know the parent exit call of a specified exit call
     *
     * @param parentExit parent exit for this exit call
     *
     * @param exitCall
     *      The exit call whose time and error details are recorded
     */
    public void addExitCallWithParent(final SnapshotExitCall parentExit, final SnapshotExitCall exitCall) {
        if (!hotspotData.collectCPU) {
            // set the index of the hotspot found where the exit call was made,
            // -3 since we have already incremented the datapointer index (three ints per hotspot)
            parentExit.addHotspotIndex((short) (hotspotData.dataPtr - 3), exitCall.getTimeTakenInMillis(),
                  exitCall.getErrorDetails());
            markStackExit();
        }
    }

    public void addExitCall(final SnapshotExitCall exitCall) {
        if (!hotspotData.collectCPU) {
           exitCall.addHotspotIndex((short) (hotspotData.dataPtr - 3), exitCall.getTimeTakenInMillis(), exitCall.getErrorDetails());
            markStackExit();
        }
    }

    private void markStackExit() {
        hotspotData.markStackPointerAsExit();
    }

    public int size() {
        return hotspotData.size();
    }

    @Override
    public String toString() {
        StringBuilder toStr = new StringBuilder(stringsArray[12]);
        toStr.append(hotspotData.toString());
        return toStr.toString();
    }

    /**
     * Convert the raw hotspot data from the kind automatically generated by BCI into human-readable form
     *
     * @param transformationIdMap
     *            the transformation id to actual class and method name mapping
     * @return
     *      Call graph for the hotspots, null if the call graph cannot be built due to some issue.
     */
    public HotspotCallGraph buildCallGraph(TransformationIdMap transformationIdMap, SnapshotExitCall[] exits) {
        int i;
        int ii;
        int ret = AgentCounters.mode;
        int noOfHotspots = (hotspotData.getDataPtr()) / 3;
        int[] tids = new int[noOfHotspots];
        int[] start_ts = new int[noOfHotspots];
        int[] callDepth = new int[noOfHotspots];
        int[] bcidata = hotspotData.getRunData();

        i = 0;
        ii = 0;
        HotspotEntry firstHotspot = null;
        for (; ii < noOfHotspots;) {
            tids[ii] = bcidata[i];
            ++i;
            start_ts[ii] = bcidata[i];
            ++i;
            callDepth[ii] = bcidata[i];
            ++i;

            if (hotspotData.collectCPU) {
                //Convert the start time from nanoseconds to millis
                start_ts[ii] = start_ts[ii] / 1000000;
                callDepth[ii] = callDepth[ii] /1000000;
            }
            ++ii;
            if (ret != 0) {
                break;
            }
        }
        HotspotCallGraph hotspotCallGraph = new HotspotCallGraph(tids, start_ts, callDepth, noOfHotspots, exits);
        for (i = 0; i < noOfHotspots;) {
            int transformationId = (~tids[i]) + 1;
            HotspotEntry hotspotStatDTO = transformationIdMap.getById(transformationId);
            if (hotspotStatDTO != null) {

                ResolvedCall resolvedCall = callResolver.resolve(hotspotStatDTO.className, hotspotStatDTO.methodName, null,
                        captureArgs, tolerateCorruption);
                hotspotCallGraph.addTransformationIdInfo(tids[i], hotspotStatDTO.className,
                        hotspotStatDTO.methodName, resolvedCall);
                if (i == 0) {
                    firstHotspot = hotspotStatDTO;
                    if (traceEnabled) {
                        logger.trace(stringsArray[9] + hotspotStatDTO.className + ""
                              + hotspotStatDTO.methodName);
                    }
                }
                if (ret == 0) {
                    ++i;
                    continue;
                }
            }
            logger.warn(stringsArray[11] + transformationId + stringsArray[7] + tids[i]
                  + stringsArray[10] + transformationIdMap.toString());
            return null;
        }
        if (traceEnabled & firstHotspot != null) {
            logger.trace(stringsArray[8] + firstHotspot.className + "" + firstHotspot.methodName);
        }

        if (logger.isDebugEnabled()) {
            int time = (int) ((hotspotData.mostRecentTime - hotspotData.txnStartTime) / 1000000);

            logger.debug(stringsArray[6] + Integer.toString(time));
        }

        if (AgentCounters.enabled != 0) {
            ret++;
            AgentCounters.mode = ret;
        }
        return hotspotCallGraph;
    }

    /**
     * Tells if the call graphs notes a complete and valid processing of a transaction
     *
     * @return
     *      true if the call stack is valid and ready for processing
     */
    public boolean isCompleteAndValid() {
        boolean isValid = false;

        //Check if the data has not been corrupted
        if (hotspotData.isCorrupted()) {
            logger.warn(stringsArray[0] + hotspotData.getTxnName() + stringsArray[1] + hotspotData.getTxnStartTime());
        } else {
            //Check whether all method executions were completed, if not mark
            if (hotspotData.getStackPtr() != 0) {
                logger.warn(stringsArray[2] + hotspotData.getTxnName() + stringsArray[1] + hotspotData.getTxnStartTime());
            } else {
                //Only then tenable to process
                if (hotspotData.getDataPtr() > 0) {
                    isValid = true;
                }
            }
        }

        return isValid;
    }

    /**
     * Tells whether the raw hotspot data itself is corrupted
     *
     * @return
     *      {@code true} if the raw hotspot data itself is in danger of having invalid contents (does not mean that it does)
     */
    public boolean isCorrupted() {
        return hotspotData.isCorrupted();
    }

    public int getCallCount() {
        return hotspotData.getCallCount();
    }

    public boolean isTracingEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(Object msg) {
        logger.trace(msg);
    }

    public void logError(Throwable t) {
        logger.error(t.toString(), t);
    }

    /**
     * Info trace passthrough
     *
     * @param msg
     *            info to print
     */
    public void info(Object msg) {
        logger.info(msg);
    }

    /**
     * @return hotspot trim threshold
     */
    public int getTrimThreshold() {
        return HotspotSettings.trimThreshold;
    }

    //Implement the rest of the INonBootHotspotData methods
    public BootHotspotData getBootHotspotData() {
        return hotspotData;
    }

    /**
     * Return whether or not hotspot debug mode is on
     *
     * @return {@code true} iff we are in debug mode
     */
    public boolean isDebugEnabled() {
        return HotspotSettings.isDebugEnabled();
    }

    /**
     * Update the stats of the hotspots recorded by this tracker
     */
    public void updateHotspotStats() {
        int ret = AgentCounters.mode;
        // Get the hotspot manager
        HotspotManager hotspotManager = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().getHotspotManager();
        if (hotspotManager.isEnabled()) {
            int[] runData = hotspotData.getRunData();
            for (int i = 0, limit = hotspotData.size(); i < limit;) {

                int hotspotId = runData[i];

                if (runData[i + 1] > 0 && runData[i + 2] > 0) {
                    HotspotEntry entry = hotspotManager.getHotspotById(~hotspotId + 1);
                    if (entry != null) {
                        //Update the count of this hotspot
                        entry.incrementCount(1);
                    }
                }
                i = i + 3;
                if (ret != 0) {
                    break;
                }
            }
        }
    }

	public boolean isCpuCollected() {
		return hotspotData!=null?hotspotData.collectCPU:false;
	}
	 private static char[] toCharArray(String s) {
		 char[] x=s.toCharArray();
		 if(x.length== 1)
			 x[0]^=(char)16;
	     return x;
	}

	private static String decryptString(char[] x) {
	     int len=x.length;
	    for(int i=0;i<len;i++)
	    {
	        switch (i%5) {
	         case 0:
	             x[i]^=117;
	             break;
	         case 1:
	             x[i]^=119;
	             break;
	         case 2:
	             x[i]^=86;
	             break;
	         case 3:
	             x[i]^=124;
	             break;
	         default:
	             x[i]^=16;
	             break;
	         }
	     }
	     return (new String(x)).intern();
	 }
    
}
