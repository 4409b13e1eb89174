/*
 * Decides whether a request may start call-stack tracking by comparing the superclass's counters
 * (sampleCounter, stackCounter, methodCounter, threadCounter) with limits read from
 * SnapshotManager2 statics. Class setup fills a six-entry string table through
 * decode(preprocess(...)); the table only builds the debug line logged when tracking is refused.
 * Every refusal outside the new-request path sets overflowFlag. checkLimits always answers false.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotScheduler;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.FullCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class CallStackSnapshotDecider extends FullCallStackTracker {

    private static final Logger log;
    
    static {
        
        String[] cmnArr = new String[6];
        String[] tmp = cmnArr;
        unchecked: {
            int i1 = -1;
            int i2 = 0;
            String itemStr = "";
            // The loop runs exactly six times, and the switch acts as a step counter. The first
            // pass has i1 = -1 and hits default, which stores slot 0. Cases 0 to 3 then store
            // slots 1 to 4, and case 4 stores slot 5 and leaves the labelled block.
            while (true) {
                String itemStrFixed = decode(preprocess(itemStr));
                switch (i1) {
                    case 0:
                        tmp[i2] = itemStrFixed;
                        i1 = 1;
                        i2 = 2;
                        tmp = cmnArr;
                        itemStr = "";
                        continue;
                    case 1:
                        tmp[i2] = itemStrFixed;
                        i1 = 2;
                        i2 = 3;
                        tmp = cmnArr;
                        itemStr = "";
                        continue;
                    case 2:
                        tmp[i2] = itemStrFixed;
                        i1 = 3;
                        i2 = 4;
                        tmp = cmnArr;
                        itemStr = "";
                        continue;
                    case 3:
                        tmp[i2] = itemStrFixed;
                        i1 = 4;
                        i2 = 5;
                        tmp = cmnArr;
                        itemStr = "";
                        continue;
                    case 4:
                        tmp[i2] = itemStrFixed;
                        break unchecked;
                    default:
                        break;
                }
                tmp[i2] = itemStrFixed;
                i1 = 0;
                i2 = 1;
                tmp = cmnArr;
                itemStr = "";
            }
        }
        strings = cmnArr;
        
        log = Logger.getLogger(decode(preprocess("")));
        
    }
    
    /**
     * Takes no extra state and hands all three services to FullCallStackTracker.
     */
    public CallStackSnapshotDecider(Scheduler time,
                                    SnapshotScheduler scheduler,
                                    CommonServices kernelServices) {
        super(time, scheduler, kernelServices);
    }

    @Override
    public boolean shouldTrack(boolean checkOnly, boolean isNewRequest, TransactionContext4 request) {
        boolean bool = com.fenvetra.ee.agent.util.AgentFlags.recheck;
       
        if (isNewRequest) {
            // New requests check only the retained-sample limit and return at once, skipping
            // overflowFlag. For example, sampleCounter 4 against maxRetainedCount 5 gives true.
            return sampleCounter.get() < SnapshotManager2.maxRetainedCount;
        }
        
        boolean result;
        evaluated: {
            // With checkOnly, the stack counter is compared to sessionCache. If AgentFlags.recheck
            // is off, that result stands. If it is on, checkCount is bumped and the full test
            // below overwrites the result.
            if (checkOnly) {
                result = !session.isActive() && stackCounter.get() < SnapshotManager2.sessionCache.get();
                if (!bool) {
                    break evaluated;
                }
                com.fenvetra.ee.agent.util.AgentFlags.checkCount++;
            }
            
            int maxMethodCount = SnapshotManager2.maxConcurrentCalls;
            // Tracking needs all three conditions: no active session, the method count below
            // maxConcurrentCalls, and the thread count below maxThreadStacks. The debug line
            // reports only the session and method figures.
            result = !session.isActive() && methodCounter.get() < maxMethodCount
                    && threadCounter.get() < SnapshotManager2.maxThreadStacks;

            if (!result && log.isDebugEnabled()) {
                log.debug(strings[3] + 
                    session.isActive() + 
                    strings[4] + 
                    methodCounter.get() + 
                    strings[0] + 
                    maxMethodCount + 
                    strings[5] + 
                    strings[1] + 
                    request.getTransactionName() + 
                    strings[2] + 
                    request.getRequestGuid());
            }
        }
        if (!result) {
            // compareAndSet writes only when the flag is still false, so repeated refusals leave
            // it true.
            overflowFlag.compareAndSet(false, true);
        }
        return result;
    }

    @Override
    public boolean checkLimits() {
        return false;
    }

    /**
     * The six entries are assigned by the static block, and the debug message uses every index
     * from 0 to 5.
     */
    private static final String[] strings;

	// Applies the single-character key step before decoding.
	private static String preprocess(String str) {
		return new String(prepare(str.toCharArray())).intern();
	}

	/**
	 * Changes the array in place and alters only input of length one, XORing its single char;
	 * longer or empty input passes through unchanged.
	 */
	private static char[] prepare(char[] source) {
		if (source.length == 1) {
			source[0] = (char) (source[0] ^ '\f');
		}
		return source;
	}

	// Decodes an obfuscated string constant with a repeating five-character XOR key.
	private static String decode(String str) {
		char[] src = str.toCharArray();
		for (int i = 0, len = src.length; i < len; ++i) {
			int j = i % 5;
			src[i] = (char) (
				src[i] ^ 
				( j == 0 ? 'F' :
				  j == 1 ? 'I' :
				  j == 2 ? 'O' :
				  j == 3 ? 'W' : 
				  				  '\f'
				)
			);
		}

		// Interning makes equal decoded strings share one instance.
		return new String(src).intern();
	}
}
