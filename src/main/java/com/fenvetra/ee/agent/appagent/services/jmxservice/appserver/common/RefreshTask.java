/*
 * Reports accumulated JMX collection time, and the JmxService constructor schedules it every
 * minute. When timing is enabled, each run logs the service's elapsed milliseconds with the
 * service label and resets the counter to zero.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

class RefreshTask implements CleanupHook {

	private static final String[] strings = new String[]{decode(""),
	decode("")};

	final JmxService owner;

	RefreshTask(JmxService service) {
		this.owner = service;
	}

	public void run() {
		// If timing is switched off, the counter keeps its value until timing is re-enabled and
		// the next report logs and clears it.
		if (JmxService.isTimingEnabled(owner)) {
			JmxService.getLogger().info(strings[1] + JmxConfig.serviceLabel + strings[0] + JmxService.getElapsedMillis(owner).get() + "");
			// Resetting after logging makes each report cover only the time since the previous
			// one.
			JmxService.getElapsedMillis(owner).set(0);
		}
	}

	// Reverses the XOR masking of an encoded literal.
	private static String decode(String s) {
        char[] c = s.toCharArray();

        for (int i = 0, len = c.length; i < len; i++) {
            switch (i % 5) {
                case 0: { c[i] ^= 113; break; }
                case 1: { c[i] ^= 30; break; }
                case 2: { c[i] ^= 45; break; }
                case 3: { c[i] ^= 123; break; }
                default: { c[i] ^= 59; break; }
            }
        }
        return new String(c).intern();
    }
}
