/*
 * Chooses how instances will be counted. If the class named by labels[0] loads from the system
 * class loader, createCounter returns a new HistogramCounter; otherwise it logs labels[1],
 * registers InstanceCountHooks with that message and returns null, so callers must accept a null
 * counter.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.logging.AgentLogger;

class InstanceCounterFactory {

	private static final String labels[];
	
	static {
		labels = new String[]{
			decodeString(stringToChars("")), decodeString(stringToChars("") )
		};
	}
	
    static InstanceCounter createCounter(AgentLogger logger, CommonServices commonServices) {
        InstanceCountingMechanism mechanism = detectCountingMechanism();
        HistogramCounter histo = null;
        if (mechanism == InstanceCountingMechanism.JMAP_HISTO) {
            histo = new HistogramCounter();
        } else {
            String msg = labels[1];
            logger.info(msg);
            InstanceCountHooks.register(commonServices, msg);
        }
        return histo;
    }

    // the histogram mechanism is available only if its class can be loaded
    private static InstanceCountingMechanism detectCountingMechanism() {
        Class histoOption = null;
        try {
            // Only ClassNotFoundException is caught; any other error thrown while loading
            // propagates to createCounter.
            histoOption = ClassLoader.getSystemClassLoader().loadClass(labels[0]);
        } catch (ClassNotFoundException cnfe) {}
        if (histoOption != null) {
            return InstanceCountingMechanism.JMAP_HISTO;
        } else {
            return InstanceCountingMechanism.NONE;
        }
    }
	
	/**
	 * Returns the literal's characters unchanged, with no one-character adjustment.
	 */
	private static char[] stringToChars(String label) {
		char[] key = label.toCharArray();
		return key;
	}
	
	// decodes an obfuscated string constant with a repeating five-value XOR key
	private static String decodeString(char[] key) {
		// Character i is XORed in place with entry i % 5 of 79, 91, 111, 28, 85; e.g. position 6
		// uses 91.
		for (int i2 = 0; key.length > i2; i2++) {
			int c2 = key[i2];
			switch (i2 % 5) {
				case 0:
					c2 ^= 79;
					break;

				case 1:
					c2 ^= 91;
					break;

				case 2:
					c2 ^= 111;
					break;

				case 3:
					c2 ^= 28;
					break;

				default:
					c2 ^= 85;
					break;
			}
			key[i2] = (char)c2;
		}
		String label = new String(key);
		return label.intern();
	}
}
