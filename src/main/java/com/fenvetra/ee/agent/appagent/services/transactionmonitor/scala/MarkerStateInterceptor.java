package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Sets a thread-local flag while a marker method with the expected marker id runs,
 * and clears it when the method ends.
 */
public class MarkerStateInterceptor extends AbstractInterceptor {

  private static final String interceptorName = toXorChars(fromXorChars(""));
  private static final String interceptorDescription = toXorChars(fromXorChars(""));
  private static final String[] decodedStrings = (new String[] {
      toXorChars(fromXorChars("")), toXorChars(fromXorChars(""))
  });
  private static final int interceptorId = FastInterceptorClassRegistry.Id.AkkaMarkerInterceptor.ordinal();
  private static Logger logger = Logger.getLogger(toXorChars(fromXorChars("")));

  /**
   * A flag indicating whether or not a message marker is enabled on the current thread.
   */
  private static final ThreadLocal<Boolean> markerFlag = new BooleanFlagThreadLocal();

  @Override
  public Object onMethodBeginTracked(Object target, String methodName, String signature, Object[] args, int num) {
    Object trap = null;
    Object arg = args[0];

    handleMarkerValue(arg);

    return trap;
  }

  @Override
  public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] args, Throwable t, Object state, int callId) {
    clearMarker();
  }

  private void handleMarkerValue(Object arg) {
    int value = (Integer) arg;

    // the marker id is held in the bits above the lowest three
    int markerId = value >>> 3;
    boolean logTrace = logger.isTraceEnabled();

    if (markerId == MarkerIds.MARKER_ID) {
      if (logTrace) {
        logger.trace(decodedStrings[1] + markerId);
      }
      markerFlag.set(true);
    } else {
      if (logTrace) {
        logger.trace(decodedStrings[0] + markerId);
      }
    }
  }

  private void clearMarker() {
    markerFlag.set(false);
  }

  static boolean isMarkerSet() {
    return markerFlag.get();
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
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    return true;
  }

  // decodes an obfuscated string constant, first step
  private static char[] fromXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x43;
    }
    return chars;
  }

  // decodes an obfuscated string constant, second step
  private static String toXorChars(char[] chars) {
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 68;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 34;
          break;
        case 3:
          key = 88;
          break;
        default:
          key = 67;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
