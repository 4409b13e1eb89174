/*
 * Holds a process-wide on/off switch that is changed by service property notifications and read by
 * other code through the shared instance. When servicePropertyChanged receives the watched key, it
 * parses the value into the volatile flag and logs the new state, and isEnabled returns that flag.
 * The property key, log format and logger name are built once during class initialization by
 * passing char arrays through toXorChars and then decrypt.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Class for dynamic enablement of WebMethods broker instrumentation.
 */
public class ServiceConfigListener implements ServicePropertyListener {

	private static final Logger LOGGER;
	private static final ServiceConfigListener INSTANCE;
	private static final String propertyName;
	private static final boolean DEFAULT_ENABLED = true;
	private static final String logFormat = decrypt(toXorChars(""));

	static {
		propertyName = decrypt(toXorChars(""));
		LOGGER = Logger.getLogger(decrypt(toXorChars("")));
		
		// Created after propertyName and LOGGER are set, so the single instance never sees them
		// unset.
		INSTANCE = new ServiceConfigListener();
	}

	/**
	 * Volatile so a value written by the notification thread is seen by threads calling isEnabled
	 * without any locking; it starts as true.
	 */
	private volatile boolean enabled = DEFAULT_ENABLED;

	protected ServiceConfigListener() {
	}

	public void servicePropertyChanged(String docId, String propertyKey,
			String propertyValue) {
		// Notifications for any other key leave the flag unchanged and log nothing.
		if (propertyName.equals(propertyKey)) {
			// Passes true as the second argument, the same value as DEFAULT_ENABLED.
			enabled = StringUtils.toBoolean(
					propertyValue, true);

			String message = String.format(logFormat,
					propertyName, enabled);
			LOGGER.info(message);
		}
	}

	public static ServiceConfigListener getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // Only a one-char input gets this extra XOR; decrypt then XORs index 0 with 8, so that
        // char ends up XORed with 0x4D in total.
        if (chars.length == 1) {
            chars[0] ^= 0x45;
        }
        return chars;
    }
	
	private static String decrypt(char[] arr) {
        // The key depends on position: indexes 0 to 4 use 8, 102, 12, 64 and 69, then the cycle
        // repeats, so index 7 uses 12. Every value of i % 5 matches a case, so the initial 69 is
        // always replaced.
        for (int i = 0, j = arr.length; j > i; ++i) {
            int key = 69;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;

                case 1:
                    key = 102;
                    break;

                case 2:
                    key = 12;
                    break;

                case 3:
                    key = 64;
                    break;

                case 4:
                    key = 69;
                    break;
            }
            arr[i] = (char)(arr[i] ^ key);
            j = arr.length;
        }
        // The input array is changed in place; intern returns the pooled copy of the resulting
        // string.
        return new String(arr).intern();
    }
}
