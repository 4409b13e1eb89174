/*
 * Cleanup hook for collection monitoring. run first suspends capture and stops the capture rules,
 * and then marks collection control as drained. Last, it builds one message around the current
 * depth, writes it to the log and posts the same text.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

class MemoryCleanupHook implements CleanupHook{

	private static final String[] texts = new String[] {
			decode(""),
			decode("")
	};

	public void run() {
		CollectionCaptureRules.setCaptureSuspended(true);
		CollectionCaptureRules.stop();

		CollectionsControl.setDrained(true);

		// texts[1] goes before the depth and texts[0] after it.
		String message = texts[1] + CollectionsControl.currentDepth +texts[0];
		CollectionsControl.getLog().info(message);
		CollectionsControl.postMessage(message);
	}

	// XOR-decodes an encoded string constant
	private static String decode(String s2) {
		char[] charArray = s2.toCharArray();

		// Each character is XORed with one of five keys, chosen by its position modulo 5.
		for (int i = 0, length = charArray.length; i < length; i++) {
			switch (i % 5) {
				case 0: charArray[i] ^= 89; break;
				case 1: charArray[i] ^= 19; break;
				case 2: charArray[i] ^= 65; break;
				case 3: charArray[i] ^= 74; break;
				default: charArray[i] ^= 77;
			}
		}

		return new String(charArray).intern();
	}
}
