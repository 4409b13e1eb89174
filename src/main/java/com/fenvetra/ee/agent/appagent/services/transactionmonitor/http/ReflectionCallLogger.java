/*
 * Calls one masked two-String method on an interceptor handler by reflection, passing a fixed
 * masked first argument and the exit call id; each decorator builds one with its own logger. A
 * null handler is only noted at debug level, and reflection failures are reported at most once and
 * never thrown to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectionCallLogger implements ReflectiveInvoker
{
 private static final String[] encodedStrings;

    static {
        String strings[] = new String[3];
          // These inputs go straight to decodeXorString, with no single-character pre-step.
          strings[0] = decodeXorString("".toCharArray());
          strings[1] = decodeXorString("".toCharArray());
          strings[2] = decodeXorString("".toCharArray());
          encodedStrings = strings;


    }
    // Unmasks the characters in place with a repeating five-value XOR key.
    private static String decodeXorString(char[] chars) {
        // The key is chosen by position modulo 5, for example index 4 uses key 62 and index 5
        // starts again at 26.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 26; break;
                case 1: key = 55; break;
                case 2: key = 96; break;
                case 3: key = 95; break;
                default: key = 62; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

 public static final String targetMethodName = decodeXorString("".toCharArray());
 private final com.fenvetra.util.org.apache.log4j.Logger logger;
 @SuppressWarnings({"unchecked"})
 public static final Class[] parameterTypes = new Class[]{String.class, String.class};

 public ReflectionCallLogger(com.fenvetra.util.org.apache.log4j.Logger logger) {
  this.logger = logger;
 }

 public void invoke(Object interceptorHandler, String exitCallId) {
  if (interceptorHandler == null) {
   logger.debug(encodedStrings[2]);
   return;
  }
  try {
   ReflectionUtil.invokeMethod(interceptorHandler, targetMethodName, parameterTypes,
    new Object[]{encodedStrings[0], exitCallId});
  }
  catch (ReflectionException2 e) {
   // The warning carries the cause rather than the wrapper, and it is skipped when the failure has
   // already been logged.
   if (!e.isLogged()) {
    logger.warn(encodedStrings[1] + e.getMessage(), e.getCause());
   }
  }
 }
}
