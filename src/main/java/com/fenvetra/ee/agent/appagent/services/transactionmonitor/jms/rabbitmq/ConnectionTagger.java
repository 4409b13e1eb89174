/*
 * Replaces an object two reflected fields deep: holderField on the holder gives an intermediate
 * object, and delegateField on that object gives the one handed to the thread's RequestContext.
 * The result is written into delegateField of the intermediate object, not into the holder.
 * resolveTarget walks the same two fields for the inherited dispatch and returns null when the
 * first field is null. tag does the walk itself instead of calling resolveTarget.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

class ConnectionTagger extends AbstractCachingDispatcher
{
  public static final String holderField = decode(toChars(""));
  public static final String delegateField = decode(toChars(""));

  private static final String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  private static final Logger log = Logger.getLogger(decode(toChars("")));

  public void tag(Object holder, String destName)
    throws Exception
  {
    boolean q = AgentFlags.flowFlag;
    Object target = ReflectionUtil.getFieldValue(holder, holderField);
    if (target != null) {
      // Reading and then writing delegateField on the same intermediate object makes the swap
      // visible to anything that holds that object.
      Object actualTarget = ReflectionUtil.getFieldValue(target, delegateField);
      if (actualTarget != null) {
        Object copy = invokeOn(actualTarget, destName);
        // A null copy keeps the existing delegate in place.
        if (copy != null) {
          ReflectionUtil.setFieldValue(target, delegateField, copy, false);
        }
        if ((copy == null || q) && log.isDebugEnabled()) {
          log.debug(strings[2]);
        }
      }
      // This message appears when the delegate field is null, and also after the inner branch
      // whenever the flag is set.
      if ((actualTarget == null || q) && log.isDebugEnabled()) {
        log.debug(strings[1]);
      }
      // With the flag cleared, processing ends once the intermediate object was found.
      if (!q) {
        return;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug(strings[0]);
    }
  }

  @Override
  public Object resolveTarget(Object holder)
    throws ReflectionException
  {
    Object target = ReflectionUtil.getFieldValue(holder, holderField);
    // A null intermediate object ends the lookup before delegateField is read.
    if (target != null) {
      Object actualTarget = ReflectionUtil.getFieldValue(target, delegateField);
      return actualTarget;
    }
    return null;
  }

  private static char[] toChars(String s) {
    char[] b = s.toCharArray();
    if (b.length == 1) {
      b[0] = ((char)(b[0] ^ 0x16));
    }
    return b;
  }

  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decode(char[] b) {
    int len = b.length;
    for (int i = 0; len > i; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 116;
          break;
        case 1:
          key = 82;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 22;
          break;
      }
      b[i] = ((char)(b[i] ^ key));
    }
    return new String(b).intern();
  }
}
