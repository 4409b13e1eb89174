/*
 * Per-thread map from objects to strings; each thread starts with its own empty HashMap.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import java.util.HashMap;
import java.util.Map;

final class NameCache extends ThreadLocal<Map<Object, String>> {
	@Override
	protected Map<Object, String> initialValue() {
		return new HashMap<Object, String>();
	}
}
