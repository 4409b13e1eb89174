/*
 * Interceptor that asks for the intercepted method's parameters and picks which object to hand on.
 * It reads a named field from the second parameter through reflection and returns that field's
 * value when it is non-null. Otherwise it returns the original object. Reflection failures are
 * logged as warnings unless marked suppressed, and they also end in the fallback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseCallbackIdentifier extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.BaseInterceptor {
  @Override
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

  @Override
  public Object resolve(Object origin, Object[] params) {
    // At least two parameters are needed; a null or shorter array goes straight to the fallback.
    if (params != null && params.length > 1) {
      Object obj = params[1];
      if (obj != null) {
        try {
          // The field name comes from the third entry of the string table.
          Object internal = com.fenvetra.ee.agent.util.reflect.ReflectionUtil.findFieldValue(obj, strings[2]);
          if (internal != null) {
            if (logger.isDebugEnabled()) {
              logger.debug(strings[0] + internal.hashCode() + strings[4]);
            }
            return internal;
          }
        } catch (com.fenvetra.ee.agent.util.reflect.ReflectionException2 e) {
          // Suppressed reflection failures are silent; either way the code falls through to return
          // origin.
          if (!e.isSuppressed()) {
            logger.warn(strings[1], e);
          }
        }
      }
    }
    // This debug line is logged on every fallback path, without an isDebugEnabled guard.
    logger.debug(strings[3]);
    return origin;
  }

  @Override
  public int getInterceptorId() {
    return interceptorId;
  }

  @Override
  public String getName() {
    return interceptorName;
  }

  @Override
  public String getDescription() {
    return interceptorDescription;
  }

  @Override
  protected boolean isEnabled() {
    return true;
  }

  /**
   * XOR keys are applied cyclically by index modulo five in charsToString.
   */
  private static final int[] keys = {85, 119, 80, 21, 29};

  private static final String interceptorName = charsToString(stringToChars(""));
  private static final String interceptorDescription = charsToString(stringToChars(""));
  private static final int interceptorId = Id.SynapseCallbackIdentificationInterceptor.ordinal();
  private static final Logger logger = Logger
      .getLogger(charsToString(stringToChars("")));
  private static final String[] strings = {
    charsToString(stringToChars("")), // 0
    charsToString(stringToChars("")), // 1
    charsToString(stringToChars("")), // 2
    charsToString(stringToChars("")), // 3
    charsToString(stringToChars("")), // 4
  };

  private static char[] stringToChars(String str) {
    char[] chars = str.toCharArray();
    // A one-char input is pre-XORed with 29 before the five-key pass.
    if (chars.length == 1)
      chars[0] ^= 29;
    return chars;
  }

  private static String charsToString(char[] chars) {
    char[] decoded = chars;
    for (int i = 0, length = decoded.length; i < length; i++) {
      decoded[i] ^= keys[i % 5];
    }
    return new String(decoded).intern();
  }
}
