/*
 * Wraps a JmxService so that one collection pass can be handed to the scheduler as a runnable. The
 * run method reads the service's current collector through a static accessor and calls its
 * collect, logging any Throwable instead of letting it escape the scheduled task.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

class CollectTask implements CleanupHook {

	private static final String ERROR_MESSAGE = decode("");
	final JmxService owner;

	CollectTask(JmxService service) {
		this.owner = service;
	}

	/**
	 * Performs the actual collection.
	 */
	public void run() {
		try {
			// The collector stays null until JmxService.run has detected servers, so an early call
			// throws a NullPointerException that the catch below logs.
			JmxService.getCollector(owner).collect();
		} catch (Throwable t) {
			JmxService.getLogger().error(ERROR_MESSAGE, t);
		}
	}

    // Reverses the XOR masking of an encoded literal.
    private static String decode(String s) {
        char[] c = s.toCharArray();

        for (int i = 0, len = c.length; i < len; i++) {
            switch (i % 5) {
                case 0: { c[i] ^= 9; break; }
                case 1: { c[i] ^= 7; break; }
                case 2: { c[i] ^= 109; break; }
                case 3: { c[i] ^= 118; break; }
                default: { c[i] ^= 13; break; }
            }
        }
        return new String(c).intern();
    }

}
