/*
 * Records a captured thread stack for a thread that may be held on a lock. It keeps the lock name
 * and lock owner from a ThreadInfo, plus the blocked, waited and CPU times picked by the capture
 * mode. The constructors hand the frame data to CallStackRecord and then settle the lock fields
 * and times. The overrides feed isBlocked, getLockName and getLockOwnerName back into
 * CallStackRecord.matchesCallStack, so records with equal frames match only when their blocked
 * state and lock details agree.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.lang.management.ThreadInfo;

public final class BlockedThreadCallStack extends CallStackRecord {
	private final Thread.State threadState;
	private final String lockName;
	private final String lockOwnerName;

	public BlockedThreadCallStack(long snapshotId,
			StackTraceElement[] stackTrace, SnapshotExitCall exitCall,
			ThreadInfo threadInfo, long threadCPUTime,
			Snapshot.CpuTimeCapture cpuTimeCapture, boolean showLocks) {
		// Delegates with UNSET as the thread reference, so hasThreadRef later reports false.
		this(snapshotId, stackTrace, exitCall, threadInfo, UNSET, threadCPUTime,cpuTimeCapture, showLocks);
	}

	public BlockedThreadCallStack(long snapshotId,
			StackTraceElement[] stackTrace, SnapshotExitCall exitCall,
			ThreadInfo threadInfo, long threadRef, long threadCPUTime,
			Snapshot.CpuTimeCapture cpuTimeCapture, boolean showLocks) {
		super(snapshotId, stackTrace, exitCall, threadRef);
		int flag = AgentFlags.branchFlag;
		
		// Lock details are kept only when showLocks is set, a ThreadInfo exists, some thread owns
		// the lock, and the state is BLOCKED, WAITING or TIMED_WAITING; a RUNNABLE thread, for
		// example, leaves all three fields null, so isBlocked returns false.
		if ((showLocks) && (threadInfo != null) && (threadInfo.getLockOwnerName() != null) && ((
				(threadInfo.getThreadState() == Thread.State.BLOCKED) || 
				(threadInfo.getThreadState() == Thread.State.WAITING) 
				|| (threadInfo.getThreadState() == Thread.State.TIMED_WAITING)))) 
		
		{
			// With a nonzero AgentFlags.branchFlag the lock fields stay null even when every check
			// above passes.
			if (flag == 0)
			{
				this.threadState = threadInfo.getThreadState();
				this.lockName = threadInfo.getLockName();
				this.lockOwnerName = threadInfo.getLockOwnerName();
			}
			else
			{
				this.threadState = null;
				lockName = null;
				lockOwnerName = null;
			}
		} else {
			this.threadState = null;
			lockName = null;
			lockOwnerName = null;
		}
		// BLOCK_WAIT_CPU stores the ThreadInfo blocked and waited totals plus the given CPU time,
		// and BLOCK_WAIT stores the same totals with zero CPU time; any other mode, or a null
		// ThreadInfo, ends with all three times zero.
		if (threadInfo != null && cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
			setTimes(threadInfo.getBlockedTime(), threadInfo.getWaitedTime(),threadCPUTime);
			// Returning here keeps the zero reset at the end from overwriting the stored times;
			// with a nonzero branchFlag the reset still runs.
			if (flag == 0)
				return;
		}
		if (threadInfo != null && cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
			setTimes(threadInfo.getBlockedTime(), threadInfo.getWaitedTime(),0L);
			if (flag == 0)
				return;
		}
		setTimes(0L, 0L, 0L);
	}

	@Override
	public String getLockName() {
		return lockName;
	}

	@Override
	public String getLockOwnerName() {
		return lockOwnerName;
	}

	@Override
	public boolean isBlocked() {
		// threadState is only ever set to BLOCKED, WAITING or TIMED_WAITING, so this is true
		// exactly when lock details were captured.
		return (threadState != null) && (threadState != Thread.State.RUNNABLE);
	}
}
