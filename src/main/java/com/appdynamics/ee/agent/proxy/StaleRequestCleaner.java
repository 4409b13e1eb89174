/*
 * A scheduled cleanup hook that ages out snapshot node requests held by SnapshotRequestQueue. It
 * converts local cutoffs into server time with the skew handler and compares them with each
 * request's timestamp. Under the queue's class lock, it first drops the current request once it is
 * at least two minutes old, then removes queued requests at least ten minutes old. It writes an
 * info line naming each dropped request's ID and leaves hasPending as it is.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.concurrent.ArrayBlockingQueue;

class StaleRequestCleaner implements CleanupHook {
	private static final String[] STRINGS = { decode(""), decode("") };

	private SkewHandler clock;
	
	StaleRequestCleaner(SkewHandler clock) {
		this.clock = clock;
	}

	/**
	 * Request timestamps are compared with cutoffs in server time, so the skew handler has to map
	 * local time the same way the timestamps were produced.
	 */
	@Override
	public void run() {
		// queued requests older than ten minutes are dropped
		long staleTime = clock.toServerTime(System.currentTimeMillis() - 600000L);
		
		// the current request is dropped after two minutes
		long currentTime = clock.toServerTime(System.currentTimeMillis() - 120000L);
		
		// Holding the class lock keeps dequeue and clearCurrentRequest from changing the current
		// request between the check and the clear.
		synchronized( SnapshotRequestQueue.class ) {
			if (SnapshotRequestQueue.peekCurrentRequest() != null) {
				// At or before the cutoff counts as stale. For example, with a server-time cutoff
				// of 1000, a timestamp of exactly 1000 is dropped and 1001 is kept.
				if (currentTime >= SnapshotRequestQueue.peekCurrentRequest().getTimestamp()) {
					SnapshotRequestQueue.logger.info(STRINGS[0] + SnapshotRequestQueue.peekCurrentRequest().getId());
					SnapshotRequestQueue.setCurrentRequest(null);
				}
			}
			// ArrayBlockingQueue iterators are weakly consistent, so removing during this loop
			// throws no ConcurrentModificationException.
			for( ProcessSnapshotNodeRequest req : (ArrayBlockingQueue<ProcessSnapshotNodeRequest>) SnapshotRequestQueue.getRequestQueue() ) {
				if (staleTime >= req.getTimestamp()) {
					SnapshotRequestQueue.logger.info(STRINGS[1] + req.getId());
					SnapshotRequestQueue.getRequestQueue().remove(req);
				}
				if (AgentFlags.mode != 0)
					break;
			}
		}
	}

	/**
	 * XORs each character with a key picked by its position mod 5 and interns the result.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 69;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 102;
					break;
				default:
					key = 103;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
