/*
 * Holds one process-wide map from class names to display strings, which ExitCallNaming reads in
 * place of a class's simple name. Callers read with lookup and add with store. Once the map's
 * count reaches 10000, store refuses new entries and returns false, and at debug level it logs the
 * rejected pair with the map's size and count. The string constants and the logger name are built
 * at class load by the two XOR helpers at the bottom.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ClassNameCache implements StringCache {

  private final BoundedMap<String, String> cache = new BoundedMap();
  private static final String[] strings = new String[]{
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
  };
  private static final Logger logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
  /**
   * Created eagerly at class load, and the private constructor allows no other instance, so every
   * caller shares this one map.
   */
  private static final ClassNameCache instance = new ClassNameCache();

  private ClassNameCache() {
  }

  public static ClassNameCache getInstance() {
    return instance;
  }

  public String lookup(final String input) {
    return cache.get(input);
  }

  public boolean store(final String classname, final String value) {
    // This check runs before every put, including one for a key already present, so a full cache
    // also rejects updates to existing entries.
    if (cache.count() < 10000) {
      cache.put(classname, value);
      return true;
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug(strings[2] + classname + strings[0] + value + strings[3] + cache.size() + strings[1] + cache.count() + "");
      }
    }
    return false;
  }

  // Decodes the obfuscated string constants.
  private static char[] stringToXorChars(String input) {
    char[] chars = input.toCharArray();
    // Only a one-character input is XORed here; it is XORed again at index 0 by xorCharsToString,
    // and longer input passes through unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x69;
    }
    return chars;
  }

  private static String xorCharsToString(char[] chars) {
    // The array is rewritten in place with a key picked by index modulo 5; for example, index 7
    // gives 7 % 5 = 2, so that char is XORed with 10. The result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 104;
          break;
        case 1:
          key = 56;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 14;
          break;
        default:
          key = 105;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
