/*
 * Matches an object context by reading one of its fields through reflection and comparing the
 * runtime class name of that field's value with a fixed name, logging the outcome at debug level.
 * A null field value or a different class name yields false. On a mismatch, when AgentFlags.active
 * is nonzero, the shared AgentFlags.matchCounter is raised by one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

final class ClassNameMatcher
  implements Matcher2
{
  private static final String[] strings;

  public boolean matches(Logger log, Object objectContext)
  {
    int counter = AgentFlags.matchCounter;
    // strings[3] names the field to read, strings[0] is the class name to match, and strings[1]
    // and strings[2] are the debug messages.
    Object typeOfAttr = ReflectionUtil.getFieldValue(log, objectContext, strings[3]);

    if (typeOfAttr == null) {
      log.debug(strings[2]);
      return false;
    }

    if (typeOfAttr.getClass().getName().equals(strings[0])) {
      log.debug(strings[1]);
      return true;
    }

    if (AgentFlags.active != 0) {
      // Uses the value read at entry, so the stored counter becomes that snapshot plus one.
      counter++;
      AgentFlags.matchCounter = counter;
    }
    return false;
  }

  public boolean isEnabled()
  {
    return true;
  }

  private ClassNameMatcher()
  {
  }

  /**
   * Used by the factory; the factory argument itself is ignored.
   */
  ClassNameMatcher(ClassMatcherFactory factory) {
    this();
  }

  // Decodes an obfuscated string constant with a rotating XOR key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 24;
          break;
        case 1:
          key = 67;
          break;
        case 2:
          key = 47;
          break;
        case 3:
          key = 120;
          break;
        default:
          key = 54;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static
  {
    String[] decoded = new String[4];
    decoded[0] = decode("");
    decoded[1] = decode("");
    decoded[2] = decode("");
    decoded[3] = decode("");
    strings = decoded;
  }
}
