/*
 * Holds the on/off state of attribute injection for two entry point types, rebuilt from a set of
 * keys by update. Each flag that changes is logged. Lookups go by key string, or by
 * TransactionEntryPointType, where only SERVLET maps to the Type A flag. The flags are volatile,
 * so a reader on another thread sees the latest update without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

/**
 * Set of flags that represent whether attribute injection is enabled for the
 * transaction entry point types Type A and Type B.
 */
public class EntryPointFlags {
	private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
	
	public static final String TYPE_B_KEY = decodeString(decodeChars(""));
	public static final String TYPE_A_KEY = decodeString(decodeChars(""));
	public static final String ALL_KEYS[] = {TYPE_A_KEY, TYPE_B_KEY};
	
	private volatile boolean typeAEnabled, typeCEnabled, typeBEnabled;
	
	/**
	 * Each flag is recomputed purely from membership, so a key missing from the set turns its flag
	 * off and an empty set clears both; keys must match exactly, with no trimming here.
	 */
	public void update(Set<String> keys) {
		boolean old = typeAEnabled;
		typeAEnabled = keys.contains(TYPE_A_KEY);
		if (old != typeAEnabled) {
			logger.info(messages[0] + typeAEnabled);
		}
		
		old = typeBEnabled;
		typeBEnabled = keys.contains(TYPE_B_KEY);
		if (old != typeBEnabled) {
			logger.info(messages[1] + typeBEnabled);
		}
	}
	
	/**
	 * key must be non-null because equals is called on it; any key other than the two known ones
	 * gives false.
	 */
	public boolean isEnabled(String key) {
		if (key.equals(TYPE_A_KEY)) {
			return typeAEnabled;
		}
		else if (key.equals(TYPE_B_KEY)) {
			return typeBEnabled;
		}
		return false;
	}
	
	/**
	 * Every type other than SERVLET, including null, gives false, whatever the Type B flag holds.
	 */
	public boolean isEnabled(TransactionEntryPointType type) {
		if (type == TransactionEntryPointType.SERVLET) {
			return this.typeAEnabled;
		}
		return false;
	}
  private static final String[] messages;

  static {
    String[] tmp = new String[2];
    tmp[0] = decodeString(decodeChars(""));
    tmp[1] = decodeString(decodeChars(""));
    messages = tmp;
  }

  private static char[] decodeChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length == 1) cs[0] = ((char) (cs[0] ^ 0x1d));
    return cs;
  }

  private static String decodeString(char[] cs) {
    char[] res = cs;
    for (int i = 0; i < res.length; i++) {
      res[i] = ((char) (res[i] ^ getXorVal(i)));
    }

    return new String(res).intern();
  }

  /**
   * The key cycles with the index modulo 5, e.g. index 7 gives 7 % 5 = 2 and so 79.
   */
  private static int getXorVal(int i) {
    switch (i % 5) {
    case 0:
      return 12;
    case 1:
      return 44;
    case 2:
      return 79;
    case 3:
      return 61;
    default:
    }
    return 29;
  }
}
