/*
 * Keeps the operations being watched and turns each one whose deadline has passed into a
 * SUCCESSFUL status, which callers collect with drainStatuses. track stores new operations and
 * starts instance counting for the classes the MemoryObjectMonitor knows for their ids. It then
 * arms the shared ExpirationTask for the nearest deadline, and that task calls back through the
 * static accessors and evictExpired until nothing is left. The stopped flag is shared with the
 * task: reset sets it, so the task's next run returns without rescheduling, and start clears it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CachedObjectInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountMonitor;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OperationTracker
{
	private static final Logger LOG = Logger.getLogger(decodeString(toXorChars("")));
	private final MemoryObjectMonitor memoryMonitor;
	private final InstanceCountMonitor instanceCounter;
	private final Scheduler scheduler;
	/**
	 * A single task instance per tracker, passed to every schedule call.
	 */
	private final CleanupHook expirationTask;
	private final Map<Long, Collection<Long>> childOperations = new ConcurrentHashMap<Long, Collection<Long>>();
	private final ReferenceCache<Long, Object> lockedIds = new ReferenceCache<Long, Object>();
	/**
	 * Operations keyed by operation id, held in a BoundedCache with a bound of 500.
	 */
	private final ConcurrentMap<Long, Operation> operations = new BoundedCache<Long, Operation>(500,
		s[0],
		s[1]);
	private final Collection<Long> completedIds = new CopyOnWriteArrayList<Long>();
	/**
	 * Keyed by Operation.getKey(), not by operation id; evictExpired fills it and drainStatuses
	 * empties it.
	 */
	private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
	private volatile boolean stopped = false;
	private static final String[] s = {decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))};



	public OperationTracker(MemoryObjectMonitor memoryMonitor, AgentContext context, Scheduler scheduler)
	{
		this.memoryMonitor = memoryMonitor;
		this.instanceCounter = new InstanceCountMonitor(context);
		this.scheduler = scheduler;
		expirationTask = new ExpirationTask(this);
	}

	/**
	 * childOperations, lockedIds and the instance counter are left as they are; only the
	 * operation, completion and status data are dropped.
	 */
	public void reset()
	{
		this.stopped = true;
		this.operations.clear();
		this.completedIds.clear();
		this.statuses.clear();
	}

	public void start()
	{
		this.stopped = false;
	}

	public boolean isTracked(Long id)
	{
		return operations.get(id) != null;
	}

	/**
	 * Stores each operation under its id in iteration order, but adds nothing while more than five
	 * operations are already tracked. A duplicate id ends the call at once: operations added
	 * earlier in the same call stay stored, but their classes are not monitored and no run is
	 * scheduled. With AgentFlags.controlFlag set, only the first operation is handled.
	 */
	public void track(Collection<Operation> newOperations)
	{
		boolean controlFlag = AgentFlags.controlFlag;
		int size = operations.size();
		String operationCountMessage;
		if (size > 5)
		{
			operationCountMessage = s[3];
			LOG.warn(operationCountMessage);
		}
		else
		{
			Set<String> newClasses = new HashSet<String>();
			for (Operation operation : newOperations)
			{
				String uniqueOperationInfo;
				if (operations.containsKey(operation.getOperationId()))
				{
					uniqueOperationInfo = s[5];
					LOG.warn(uniqueOperationInfo);
					return;
				}
				operations.put(operation.getOperationId(), operation);
				// Only operations whose id maps to a memory-monitor entry add a class name. The
				// rest are stored but cannot trigger scheduling on their own.
				CachedObjectInfo entry = memoryMonitor.getEntryById(operation.getOperationId());
				if (null != entry)
				{
					String trackedObject = s[6];
					String at = s[2];
					LOG.info(trackedObject + entry.getName() + at + s[7] + String.valueOf(operation.getTimeoutMillis()) + s[4]);
					newClasses.add(entry.getName());
				}
				if (controlFlag)
				{
					break;
				}

			}
			// Eviction runs over every tracked operation, not only the new ones. A returned delay
			// of zero means nothing is pending, so no run is scheduled.
			if (!newClasses.isEmpty())
			{
				instanceCounter.startMonitoring(newClasses);
				Profile object = evictExpired(operations.values());
				long expirationMs = object.nextScheduledOperation();
				if (expirationMs > 0)
				{
					scheduler.schedule(expirationTask, expirationMs, AgentTimeUnit.MILLISECONDS);
				}
			}
		}
	}

	/**
	 * completedIds is a list, so ids are kept in the order given, with duplicates.
	 */
	public void addCompletedIds(Collection<Long> ids)
	{
		completedIds.addAll(ids);
	}

	/**
	 * Copies the statuses into a new map and then clears the shared one, so each status is
	 * returned by a single call.
	 */
	public Map<Long, AppAgentOperationStatus> drainStatuses()
	{
		Map<Long, AppAgentOperationStatus> drained = new HashMap<Long, AppAgentOperationStatus>();
		drained.putAll(statuses);
		statuses.clear();
		return drained;
	}

	/**
	 * With the flag off, this removes each operation whose time has run out and records SUCCESSFUL
	 * under its key. It returns the smallest remaining time among the others, together with the
	 * class names of the removed ones. Example: at now = 10000, an operation started at 4000 with
	 * timeout 10000 has 4000 ms left and becomes the candidate delay, while one with timeout 5000
	 * is 1000 ms overdue and is removed.
	 */
	private Profile evictExpired(Collection<Operation> operationList)
	{
		boolean controlFlag = AgentFlags.controlFlag;
		Set<String> evictedClasses = new HashSet<String>();
		long now = System.currentTimeMillis();
		// Integer.MAX_VALUE marks that no candidate has been found yet. A remaining time at or
		// above it is never chosen, and when no candidate is found the result is 0.
		long nextExpiration = Integer.MAX_VALUE;
		long expiredTime;
		for (Operation operation : operationList)
		{
			long elapsedTimeMillis = (now - operation.getStartTime());
			expiredTime = (operation.getTimeoutMillis() - elapsedTimeMillis);
			// Exactly zero time remaining counts as expired.
			if (expiredTime > 0)
			{
				if (expiredTime < nextExpiration)
				{
					nextExpiration = expiredTime;
					if (controlFlag)
					{
						evictedClasses.add(memoryMonitor.getEntryById(operation.getOperationId()).getName());
						operations.remove(operation.getOperationId());
						statuses.put(operation.getKey(), AppAgentOperationStatus.SUCCESSFUL);
					}
				}
			}
			else
			{
				CachedObjectInfo entry = memoryMonitor.getEntryById(operation.getOperationId());
				if (null != entry)
				{
					evictedClasses.add(entry.getName());
				}
				operations.remove(operation.getOperationId());
				statuses.put(operation.getKey(), AppAgentOperationStatus.SUCCESSFUL);
			}
			// With the flag set, the loop stops after the first operation.
			if (controlFlag)
			{
				break;
			}
		}
		if (nextExpiration == Integer.MAX_VALUE)
		{
			nextExpiration = 0;
		}
		return new Profile(nextExpiration, evictedClasses);
	}

	/**
	 * These static accessors give ExpirationTask access to the tracker's private state and its
	 * eviction pass.
	 */
	static boolean isStopped(OperationTracker tracker)
	{
		return tracker.stopped;
	}

	static ConcurrentMap<Long, Operation> getOperations(OperationTracker tracker)
	{
		return tracker.operations;
	}

	static Profile runEviction(OperationTracker tracker, Collection<Operation> operationList)
	{
		return tracker.evictExpired(operationList);
	}

	static Logger getLog()
	{
		return LOG;
	}

	static InstanceCountMonitor getInstanceCounter(OperationTracker tracker)
	{
		return tracker.instanceCounter;
	}

	static Scheduler getScheduler(OperationTracker tracker)
	{
		return tracker.scheduler;
	}
	
	
	/**
	 * Only a one-character input is altered here; longer input is passed through unchanged.
	 */
	private static char[] toXorChars(String s)
	{
		char[] c = s.toCharArray();
		if(c.length == 1)
			c[0] = (char) (c[0]^74);
		return c;
	}

	// Decodes an XOR-obfuscated string.
	private static String decodeString(char[] chars)
	{
		// Changes the array in place, so each call needs its own array, as toXorChars supplies;
		// the result is interned.
		for (int i = 0, n = chars.length; i < n; i++) {
			final char ki = (char) 74;
			switch (i % 5) {
				case 0:
					chars[i] ^= (char) 87;
					break;
				case 1:
					chars[i] ^= (char) 12;
					break;
				case 2:
					chars[i] ^= (char) 70;
					break;
				case 3:
					chars[i] ^= (char) 118;
					break;
				default:
					chars[i] ^= ki;
					break;
			}
		}
		return new String(chars).intern();
	}
	
}
