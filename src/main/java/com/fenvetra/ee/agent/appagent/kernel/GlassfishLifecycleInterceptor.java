/*
 * Interceptor whose end hook calls ServiceKernel.runCallbacks. It keeps no state between hooks:
 * the begin hook returns null, and the end hook ignores all its arguments, including any
 * throwable. Its id is the ordinal of GlassfishLifecycleEventInterceptor in
 * FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GlassfishLifecycleInterceptor extends AbstractInterceptor
{
  private static final Logger logger = Logger.getLogger(decode(prepare("")));
  private static final String interceptorName = decode(prepare(""));
  private static final String interceptorDescription=decode(prepare(""));
  /**
   * The id is tied to the enum ordinal, so reordering that enum changes the id this interceptor
   * reports.
   */
  private final int interceptorId = FastInterceptorClassRegistry.Id.GlassfishLifecycleEventInterceptor.ordinal();

  public int getInterceptorId() {
    return this.interceptorId;
  }
  public String getName() {
    return interceptorName;
  }

  public String getDescription() {
    return interceptorDescription;
  }

  /**
   * Returning true requests the end hook, which is the only hook here that does any work.
   */
  public boolean shouldCallOnMethodEnd() {
    return true;
  }

  public Object onMethodBeginTracked(Object invokedObject, String methodName, String className, Object[] paramValues, int interceptorId)
  {
    return null;
  }

  public void onMethodEndTracked(Object invokedObject, Object returnValue, String methodName, String className, Object[] paramValues, Throwable t, Object state, int interceptorId)
  {
   ServiceKernel.runCallbacks();
  }

  // Prepares an obfuscated string constant for decoding.
  private static char[] prepare(String value)
  {
   char[] arrayOfChar = value.toCharArray();
    // Single-character values get an extra XOR with 0x19 before decode; longer values pass through
    // unchanged.
    if (arrayOfChar.length == 1) {
      arrayOfChar[0] ^= 0x19;
    }
    return arrayOfChar;
  }

  private static String decode(char[] chars){
    char c;
    int mask;
      for (int i = 0; i < chars.length; ++i) {
        c = chars[i];
        // The masks repeat every five characters, and indices 1 and 3 both use 72.
        switch (i % 5) {
          case 0:
            mask = 38;
            break;
          case 1:
            mask = 72;
            break;
          case 2:
            mask = 50;
            break;
          case 3:
            mask = 72;
            break;
          default:
            mask = 25;
        }
        chars[i] = ((char)(c ^ mask));
      }
      return new String(chars).intern();
    }
}
