/*
 * Runs one pass of expiry over its OperationTracker's operations, then reschedules itself on the
 * tracker's scheduler after the delay that pass returns. A single instance keeps this timer chain
 * going until the tracker is stopped or no pending operation remains.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

class ExpirationTask implements CleanupHook
{
	private static final String s;
	final OperationTracker tracker;

	ExpirationTask(OperationTracker tracker)
	{
		this.tracker = tracker;
	}

	public void run()
	{
		// A stopped tracker ends the chain, because returning here schedules no further run.
		if (OperationTracker.isStopped(tracker))
		{
			return;
		}

		Profile profile = OperationTracker.runEviction(tracker, OperationTracker.getOperations(tracker).values());
		long next = profile.nextScheduledOperation();
		// A delay of zero means no unexpired operation remains, so the classes evicted in this
		// pass stop being instance-counted.
		if (next <= 0)
		{
			if (OperationTracker.getLog().isTraceEnabled())
			{
				OperationTracker.getLog().trace(s);
			}
			OperationTracker.getInstanceCounter(tracker).stopMonitoring(profile.expiredClasses());
			if (!AgentFlags.controlFlag)
			{
				return;
			}
		}
		OperationTracker.getScheduler(tracker).schedule(this, next, AgentTimeUnit.MILLISECONDS);
	}
	
	static
	{
		char[] chars = "".toCharArray();
		for (int i = 0, n = chars.length; i < n; i++) {
			final char ki = (char) 109;
			switch (i % 5) {
				case 0:
					chars[i] ^= (char) 81;
					break;
				case 1:
					chars[i] ^= (char) 88;
					break;
				case 2:
					chars[i] ^= (char) 74;
					break;
				case 3:
					chars[i] ^= (char) 45;
					break;
				default:
					chars[i] ^= ki;
					break;
			}
		}
		s = new String(chars).intern();
	}
}
