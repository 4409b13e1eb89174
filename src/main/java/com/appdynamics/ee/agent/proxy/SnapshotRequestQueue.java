/*
 * Holds process-snapshot node requests in a static bounded queue, along with the one request
 * currently being worked on. enqueue adds requests and raises hasPending, and dequeue polls one,
 * makes it the current request, and lowers hasPending once the queue is found empty.
 * StaleRequestCleaner, scheduled by scheduleStaleCleanup, takes the class lock and drops the
 * current request or queued requests once they are old enough. The class lock guards hasPending,
 * currentRequest changes made through dequeue and clearCurrentRequest, and the cleaner's sweep.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ArrayBlockingQueue;

public class SnapshotRequestQueue {
	private static final String debugPrefix = decode(toChars(""));

	static final Logger logger = Logger.getLogger(decode(toChars("")));
	
	/**
	 * Holds at most 100 requests; ArrayBlockingQueue.add throws IllegalStateException when the
	 * queue is full.
	 */
	private static ArrayBlockingQueue<ProcessSnapshotNodeRequest> requestQueue = new ArrayBlockingQueue<ProcessSnapshotNodeRequest>(100);

	// The current request being processed
	private static volatile ProcessSnapshotNodeRequest currentRequest;
	
	/**
	 * Set true after requests are added and false only when a dequeue finds the queue empty, so it
	 * can stay true briefly after the last request is taken.
	 */
	public static volatile boolean hasPending = false;
	
	private static long latestTime = -1;
	
	private static final long staleRequestAgeMs = 10*60*1000;
	private static final long currentRequestAgeMs = 2*60*1000;
	
	/**
	 * Passes 60 and 60 in seconds to the agent configuration's scheduler, using server time from
	 * the skew handler for the age checks.
	 */
	public static void scheduleStaleCleanup() {
		StaleRequestCleaner cleaner = new StaleRequestCleaner(TransactionMonitorAgentService.getTransactionMonitor().getCommonServices().getSkewHandler());
		AgentConfiguration.getInstance().schedule(cleaner, 60, 60, AgentTimeUnit.SECONDS);
	}
	
	public static void enqueue(ProcessSnapshotNodeRequest[] r) {
		// A null or empty array changes nothing, and hasPending is left as it was.
		if (r == null || r.length == 0)
			return;
		
		for (ProcessSnapshotNodeRequest req : r) {
			requestQueue.add(req);
			if (AgentFlags.mode != 0) break;
		}
		
		synchronized (SnapshotRequestQueue.class) {
			hasPending = true;
		}
	}

	public static ProcessSnapshotNodeRequest dequeue() {
		synchronized( SnapshotRequestQueue.class ) {
			// Polling and clearing hasPending under one lock keeps hasPending from dropping to
			// false while another dequeue is setting a request.
			ProcessSnapshotNodeRequest r = requestQueue.poll();
			if (r == null) {
				hasPending = false;
				return null;
			}
			if (logger.isDebugEnabled())
				logger.debug(debugPrefix + r.getId());

			currentRequest = r;
			return r;
		}
	}
	
	/**
	 * Adds up the milliseconds spent by the roots of the call graph; the sum is an int.
	 */
	public static int totalTimeSpent(ProcessCallGraphData pcgd) {
		int timeSpent = 0;
		for (CallElement e : pcgd.getCallGraph().getRoots()) {
			timeSpent += e.getTimeSpentInMilliSec();
			if (AgentFlags.mode != 0) break;
		}
		return timeSpent;
	}

	public static void setLatestTime(long latestTime) {
		SnapshotRequestQueue.latestTime = latestTime;
	}
	public static long getLatestTime() {
		return latestTime;
	}

	public static ProcessSnapshotNodeRequest getCurrentRequest() {
		return currentRequest;
	}
	
	/**
	 * Takes the class lock so clearing does not interleave with dequeue or the cleaner's sweep.
	 */
	public static void clearCurrentRequest() {
		synchronized( SnapshotRequestQueue.class ) {
			if (currentRequest != null) {
				currentRequest = null;
			}
		}
	}
	
	/**
	 * Package-level access for StaleRequestCleaner, which calls this while already holding the
	 * class lock.
	 */
	static ProcessSnapshotNodeRequest peekCurrentRequest() {
		return currentRequest;
	}

	/**
	 * Unlike clearCurrentRequest, this takes no lock itself; the cleaner calls it inside its own
	 * synchronized block.
	 */
	static ProcessSnapshotNodeRequest setCurrentRequest(ProcessSnapshotNodeRequest r) {
		currentRequest = r;
		return r;
	}

	static ArrayBlockingQueue getRequestQueue() {
		return requestQueue;
	}

	/**
	 * A one-character input gets an extra XOR with 0x1e before decode's positional XOR.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1e;
		}
		return chars;
	}

	/**
	 * XORs each character with a key picked by its position mod 5 and interns the result.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 30;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
