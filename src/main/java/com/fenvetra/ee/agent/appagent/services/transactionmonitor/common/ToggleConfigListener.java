/*
 * Keeps an on/off flag for each named property. registerListener stores a false flag and
 * subscribes this object to config changes under a fixed key, servicePropertyChanged parses
 * incoming values into that flag, and isEnabled reads it. Properties that were never registered
 * read as false, and updates for them are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.string.StringUtils;

public class ToggleConfigListener 
implements ServicePropertyListener {

	private BoundedMap<String, BooleanFlag> listeners =
		new BoundedMap<String, BooleanFlag>(3);
	private static final String PROPERTY_KEY;

	// Decodes the XOR-encoded property key
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ "\buNXY".charAt(i % 5));
		}
		PROPERTY_KEY = new String(chars).intern();
	}
	
	public void registerListener(String property) {
		// Registering the same property again replaces its flag with a new false one.
		listeners.put(property, new BooleanFlag(false));
		TransactionMonitorAgentService.getTransactionMonitor().getConfigManager()
			.registerConfigPropertyChangeListener(PROPERTY_KEY, property, this);
	}
	
	public boolean isEnabled(String property) {
		BooleanFlag v = listeners.get(property);
		if (v != null) {
			return v.get();
		}
		// Unknown properties report disabled instead of failing.
		return false;
	}
	
	@Override
	public void servicePropertyChanged(String serviceName, 
			String propertyName, String value) {
		if (!listeners.containsKey(propertyName)) {
			return;
		}
		// An empty value keeps the previous flag; any other text except "true" (case-insensitive)
		// sets it to false.
		if (StringUtils.isEmpty(value)) {
			return;
		}
		listeners.get(propertyName).set(Boolean.parseBoolean(value));
	}
}
