/*
 * Queues PurgeContext items, each built from an entry point, content and timeout, and completes
 * them once due by using the agent scheduler. enqueue adds an item and calls scheduleNext, which
 * arms one scheduler run for the earliest due time. run takes due items off the front under the
 * queue's lock, clears the scheduled flag and rearms for what remains. Only then does it call
 * complete on each item, outside the lock. The scheduled flag keeps at most one run pending at a
 * time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedSortedSet;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.bounded.OverflowPolicy;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Holds pending entries ordered by due time and completes them once they are due.
 */
class PendingEntryQueue
implements CleanupHook {
	/**
	 * Capped at 500 entries with OverflowPolicy.DEFAULT; the loop in run relies on iteration
	 * following due-time order.
	 */
	private final SortedSet<PurgeContext> pendingEntries = new BoundedSortedSet(500, OverflowPolicy.DEFAULT, strings[0], strings[1]);

	/**
	 * True from arming a run until that run starts draining; read and written only under this
	 * object's lock.
	 */
	private boolean scheduled = false;

	 /**
	  * timeout goes into PurgeContext, whose getDueTime is what scheduleNext and run read.
	  */
	 synchronized void enqueue(TransactionContext entryPoint, TransactionContext2 content, final long timeout) {
		 pendingEntries.add(new PurgeContext(entryPoint, content, timeout));
		 scheduleNext();	 
	 }
	
	@Override
	public void run() {
		boolean shortCircuit = AgentFlags.shortCircuit;
		List<PurgeContext> completions = new ArrayList<PurgeContext>();
		synchronized (this) {
			for (Iterator<PurgeContext> iter = pendingEntries.iterator(); iter.hasNext();) {
				PurgeContext ctx = iter.next();
				// Stops at the first entry that is not yet due, because later entries are due no
				// sooner.
				if (!ctx.isDue()) break;
				
				iter.remove();
				completions.add(ctx);
				// With AgentFlags.shortCircuit, at most one entry is drained per run, and the rest
				// wait for the rearmed run.
				if (shortCircuit) break;
			}
			
			// Cleared before scheduleNext, which would otherwise see a run still pending and not
			// rearm for the remaining entries.
			scheduled = false;
			scheduleNext();
		}
		
		// Completions run outside the lock, so complete does not block enqueue or the next drain.
		for (PurgeContext completion : completions) {
			completion.complete();
			if (shortCircuit) break;
		}
		
	}
	
    private synchronized void scheduleNext() {
        if (!scheduled && pendingEntries.size() > 0) {
        	getScheduler();
            // If no scheduler is available, scheduled stays false, so the next enqueue or run
            // tries again.
            if (scheduler != null) {
              long next = Clock.now();
              // Delay to the earliest due entry, clamped at zero: an entry due at 1500 with now at
              // 1200 gives 300 ms, while one due at 1000 gives -200, which is raised to 0 for an
              // immediate run.
              long delay = pendingEntries.first().getDueTime() - next;
              if (delay < 0L) delay = 0L;
              scheduler.schedule(this, delay, AgentTimeUnit.MILLISECONDS);
              scheduled = true;
            }
        }
    }

	static Scheduler scheduler = null;
	
    /**
     * Caches the scheduler from AgentConfiguration once it returns a non-null value; a null result
     * is looked up again on the next call.
     */
    private static Scheduler getScheduler() {
		if (scheduler == null) {
		  scheduler = AgentConfiguration.getScheduler();
		}
		return scheduler;
    }

    private static final String[] strings;
    
    static {
    	  String[] decoded = new String[2];
    	  decoded[1] = decodeString("".toCharArray()).intern();
    	  decoded[0] = decodeString("".toCharArray()).intern();strings = decoded;
    }

	  /**
	   * XORs each character in place with one of five fixed keys chosen by index modulo 5, then
	   * interns the result.
	   */
	  private static String decodeString(char[] a) {
	    String result = null;
	    
	    char c;
	    int l = a.length;
	    for (int i = 0; l > i; i++)
	    {
	      c = a[i];
	      switch (i % 5) {
	      case 0: 
	        c = (char)(c ^ 'X');
	        break;
	      case 1: 
	        c = (char)(c ^ '3');
	        break;
	      case 2: 
	        c = (char)(c ^ 'S');
	        break;
	      case 3: 
	        c = (char)(c ^ 'P');
	        break;
	      default: 
	        c = (char)(c ^ '6');
	      }
	      a[i] = c;
	    }
	    result = new String(a).intern();
	    return result;
	  }

}
