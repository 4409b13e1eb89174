/*
 * Swaps the object stored in one reflected field of a holder for the object the thread's
 * RequestContext returns for a destination name. resolveTarget reads that same field, so both tag
 * and the inherited dispatch work on its current value. tag writes the replacement back into the
 * field it read from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

class ChannelTagger extends AbstractCachingDispatcher
{
  /**
   * One field name serves both the read in resolveTarget and the write in tag.
   */
  public static final String tagField = decode(toChars(""));

  private static final String[] strings = { decode(toChars("")), decode(toChars("")) };

  private static final Logger log = Logger.getLogger(decode(toChars("")));

  public void tag(Object holder, String destName)
    throws Exception
  {
    boolean q = AgentFlags.flowFlag;
    Object target = resolveTarget(holder);
    if (target != null) {
      Object actualTarget = invokeOn(target, destName);
      // A null result from invokeOn leaves the holder's field as it was.
      if (actualTarget != null) {
        ReflectionUtil.setFieldValue(holder, tagField, actualTarget, false);
      }
      if ((actualTarget == null || q) && log.isDebugEnabled()) {
        log.debug(strings[0]);
      }
      // With the flag cleared, a found target ends here; otherwise the closing debug line runs,
      // including when the field was null.
      if (!q) {
        return;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug(strings[1]);
    }
  }

  @Override
  public Object resolveTarget(Object holder)
    throws Exception
  {
    return ReflectionUtil.getFieldValue(holder, tagField);
  }

  private static char[] toChars(String s) {
    char[] b = s.toCharArray();
    // Only a one-character input is changed, by XOR with 0x73.
    if (b.length == 1) {
      b[0] = ((char)(b[0] ^ 0x73));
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
          key = 105;
          break;
        case 1:
          key = 100;
          break;
        case 2:
          key = 112;
          break;
        case 3:
          key = 23;
          break;
        default:
          key = 115;
          break;
      }
      // Example: i = 9 gives 9 % 5 = 4 and key 115.
      b[i] = ((char)(b[i] ^ key));
    }
    return new String(b).intern();
  }
}
