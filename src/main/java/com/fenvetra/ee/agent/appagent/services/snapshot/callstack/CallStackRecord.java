/*
 * Holds one captured thread stack for a snapshot: its frames, an optional exit call and an
 * optional thread reference. It also keeps blocked, waited and CPU times and per-method call
 * counts. Subclasses override isBlocked and the lock getters, which matchesCallStack uses to
 * decide whether two records with equal frames are the same stack. printTo writes the times and
 * then each frame with its index from the top and from the bottom.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificDefaults;
import com.fenvetra.ee.util.spi.Snapshottable;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class CallStackRecord implements Snapshottable {
	/**
	 * Message pieces used by printTo, filled once by the static block.
	 */
	private static final String[] decodedStrings;
    private final long snapshotId;
    private final StackTraceElement[] stackTrace;
    /**
     * Built once from stackTrace in the constructor.
     */
    private final ReversedArray<StackTraceElement> stackFrames;
    private final long threadRef;
    private long blockedTime;
    private long waitedTime;
    private SnapshotExitCall exitCall;
    /**
     * Created lazily by addCount; while it is null, removeCount returns 0 and hasCount returns
     * false.
     */
    private Map<String, Integer> callCounts;
    private long cpuTime;
    /**
     * Marks a missing thread reference; hasThreadRef compares against it.
     */
    public static final long UNSET = JavaSpecificDefaults.UNSET;
    
    static {
        String[] sources = { "", "", "" };
        String[] arrayOfString2 = new String[3];
        for (int n = 0; n < sources.length; n++)
        {
          char[] arrayOfChar2 = sources[n].toCharArray();
          int j = arrayOfChar2.length;
          // XOR with a repeating five-character key
          for (int i = 0; j > i; i++)
          {
            char p = arrayOfChar2[i];
            int c;
            switch (i % 5)
            {
            case 0: 
              c = 75;
              break;
            case 1: 
              c = 63;
              break;
            case 2: 
              c = 27;
              break;
            case 3: 
              c = 96;
              break;
            default: 
              c = 100;
              break;
            }
            arrayOfChar2[i] = ((char)(p ^ c));
          }
          arrayOfString2[n] = new String(arrayOfChar2).intern();
        }
        decodedStrings = arrayOfString2;
    }
    
    public CallStackRecord(long snapshotId, StackTraceElement[] stackTrace) {
		this(snapshotId, stackTrace, null, UNSET);
	}

	public CallStackRecord(long snapshotId, StackTraceElement[] stackTrace,
			SnapshotExitCall exitCall) {
		this(snapshotId, stackTrace, exitCall, UNSET);
	}

	public CallStackRecord(long snapshotId, StackTraceElement[] stackTrace,SnapshotExitCall exitCall, long threadRef) {
		this.snapshotId = snapshotId;
		this.stackTrace = stackTrace;
		this.exitCall = exitCall;
		stackFrames = new ReversedArray<StackTraceElement>(stackTrace);
		this.threadRef = threadRef;
	}

	public long getId() {
		return snapshotId;
	}

	public SnapshotExitCall getExitCall() {
		return exitCall;
	}

	public void setExitCall(SnapshotExitCall exitCall) {
		this.exitCall = exitCall;
	}

    public ReversedArray<StackTraceElement> getStackFrames() {
        return stackFrames;
      }
    
    /**
     * Adds to the running total kept under className joined with methodName, starting from zero;
     * adding 2 and then 3 stores 5.
     */
    public void addCount(String className, String methodName, int numberOfCalls)
    {
      Integer count = null;
      String key = className + "" + methodName;
      if (callCounts == null)
      {
        callCounts = new HashMap<>();
        if (AgentFlags.branchFlag != 0)
        {
          count = callCounts.get(key);
        }
      }
      else
      {
        count = callCounts.get(key);
      }
      callCounts.put(key, new Integer((count == null ? 0 : count.intValue()) + numberOfCalls));
    }
    
    /**
     * Returns the stored total and forgets it, so a second call for the same method returns 0.
     */
    public int removeCount(String className, String methodName)
    {
      if (callCounts == null) {
        return 0;
      }
      String key = className + "" + methodName;
      Integer count = callCounts.remove(key);
      
      return count == null ? 0 : count.intValue();
    }
    
	public boolean hasCount(String className, String methodName) {
		if (callCounts == null) {
			return false;
		}
		String key = className + "" + methodName;
		return callCounts.containsKey(key);
	}

	public long getWaitedTime() {
		return waitedTime;
	}

	public long getBlockedTime() {
		return blockedTime;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	/**
	 * Overwrites all three values at once; BlockedThreadCallStack calls it from its constructor.
	 */
	public void setTimes(long blockedTime, long waitedTime, long cpuTime) {
		this.blockedTime = blockedTime;
		this.waitedTime = waitedTime;
		this.cpuTime = cpuTime;
	}

	/**
	 * Frames must match first, then both records must agree on isBlocked, and only blocked pairs
	 * also compare lock name and owner. Two plain CallStackRecords with equal frames always match,
	 * since isBlocked is false for both.
	 */
	public boolean matchesCallStack(CallStackRecord other) {
		if (hasSameFrames(other)) {
			boolean isBlocked = isBlocked();
			boolean isOtherBlocked = other.isBlocked();
			if (isOtherBlocked != isBlocked) {
				return false;
			}
			if (!isOtherBlocked) {
				return true;
			}
			return (StringUtils.isSame(getLockName(), other.getLockName()))&& (StringUtils.isEqual(getLockOwnerName(), other.getLockOwnerName()));
		}
		return false;
	}

	public boolean hasSameFrames(CallStackRecord other) {
		return CollectionUtil.arraysEqual(stackTrace, other.stackTrace);
	}

	public String getLockName() {
		return null;
	}

	public String getLockOwnerName() {
		return null;
	}

	public boolean isBlocked() {
		return false;
	}

	/**
	 * Each pass of the loop prints one frame and advances i, and a nonzero branchFlag stops after
	 * the first frame. A frame line carries i and stackTrace.length - i - 1; with three frames the
	 * first line shows 0 and 2 and the last shows 2 and 0.
	 */
	public void printTo(PrintWriter output) {
		int flag = AgentFlags.branchFlag;
		output.println(decodedStrings[0] + blockedTime + decodedStrings[2] + waitedTime + "");
		for (int i = 0;;) {
			if (i < stackTrace.length) {
	          StackTraceElement elem = stackTrace[i];
	          output.println(
	            decodedStrings[1] + i + "" + 
	            (stackTrace.length - i - 1) + "" + 
	            elem.getClassName() + "" + 
	            elem.getMethodName() + "" + 
	            elem.getLineNumber());
	          i++; 
	          if (flag != 0) {
	        	  return;
	          }
			}
			else {
				return;
			}
		}
	}

	public boolean isEmpty() {
		return stackTrace.length == 0;
	}

	public long getThreadRef() {
		return threadRef;
	}

	/**
	 * False for records built by the constructors that take no thread reference.
	 */
	public boolean hasThreadRef() {
		return threadRef != UNSET;
	}

}
