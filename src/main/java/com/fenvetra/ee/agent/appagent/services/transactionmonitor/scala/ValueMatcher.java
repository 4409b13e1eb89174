/*
 * Matcher2 that is always enabled and matches when the string RequestInfoExtractor reads from an
 * object under a fixed decoded key equals the value given to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.util.org.apache.log4j.Logger;

class ValueMatcher
    implements Matcher2
{
	public ValueMatcher(String s) {
		str = s;
	}

	public boolean matches(Logger l, Object obj) {
		String s = RequestInfoExtractor.getStringValue(l, obj, key);
		// equals is called on the stored string, so a null extracted value does not match, while a
		// null constructor value would throw here.
		return str.equals(s);
	}

	public boolean isEnabled() {
		return true;
	}
	
	private static final String key;
	private final String str;

	static {
		// Decodes the lookup key once, with masks 24, 111, 58, 64, 93 chosen by index mod 5.
		char chars[];
		int len = (chars = "".toCharArray()).length;
		for (int k = 0; len > k; k++) {
			char c = chars[k];
			int mask;
			switch (k % 5) {
			case 0: // '\0'
				mask = 24;
				break;

			case 1: // '\001'
				mask = 111;
				break;

			case 2: // '\002'
				mask = 58;
				break;

			case 3: // '\003'
				mask = 64;
				break;

			default:
				mask = 93;
				break;
			}
			chars[k] = (char) (c ^ mask);
		}

		key = (new String(chars)).intern();
	}
}
