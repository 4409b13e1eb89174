/*
 * Keeps a process-wide on/off switch for RMI monitoring in step with one configuration property.
 * registerConfigListener subscribes to that property. Each later change notification parses the
 * new value as a boolean, with enabled as the fallback. It then updates the volatile flag that
 * isEnabled reads from any thread, logging only when the value actually flips.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiMonitorConfigListener implements ServicePropertyListener
{
	public static final String monitorProperty =
			decodeString(decodeChars(""));
	public static final boolean defaultEnabled = true;
	/**
	 * Volatile so that updates from the configuration callback are seen by threads calling
	 * isEnabled; it is true until a notification says otherwise.
	 */
	private static volatile boolean enabled = defaultEnabled;
	private static final String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};
	private static Logger log = Logger.getLogger(decodeString(decodeChars("")));
	
	public void registerConfigListener(IConfigManager cfagent)
	{
		String[] props = { monitorProperty };
		cfagent.registerConfigPropertyChangeListener(strings[1], props, this);
	}

	public void servicePropertyChanged(String service,
			String property,
			String value)
	{
		// Notifications for any other property are ignored.
		if (property.equals(monitorProperty))
		{
		    // Parsed with defaultEnabled, true, as the fallback value.
		    boolean newEnabled = StringUtils.parseBoolean(value, defaultEnabled);
			if (enabled != newEnabled) {
				log.info(strings[0]+"" + newEnabled);
				enabled = newEnabled;
			}
		}
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

private static char[] decodeChars(String s) {
	char[] chars = s.toCharArray();
	// A one-character input gets an extra XOR before the per-position pass.
	if (chars.length== 1) chars[0]=(char)(chars[0]^13);
	return chars;
}
/**
 * XORs each character with a key cycling every five positions, then interns the result.
 */
private static String decodeString(char[] chars) {
	int len;
	for (int i=0, a=((len=chars.length)>i?20:0); 
		 len>i; 
		 chars[i] = (char)(chars[i++]^a),a=i%5<2? i%5<1? 20 :70 :i%5<3? 41 :i%5<4? 98 : 13
	);
	return new String(chars).intern();
}
}
