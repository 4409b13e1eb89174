/*
 * Adds a correlation header to the message passed as the first argument of an intercepted call,
 * and records a detail string read from that message on the exit call. onMethodBegin works in one
 * of two ways. In correlation-only mode it writes the header itself with no transaction context.
 * Otherwise it hands off to the base class, which this subclass steers through hooks that enable
 * tracking, resolve a JmsExitCall entry, allow snapshots and report the JMS exit type.
 * startSnapshot and recordExitCall reach the message only through reflection, using member names
 * from lookupStrings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsExitCallInterceptor extends AbstractExitCallInterceptor {

  static Logger logger = Logger
      .getLogger(decodeString(stringToChars("")));

  boolean debugEnabled = logger.isDebugEnabled();

  public static final String name = decodeString(stringToChars(""));
  private static final String description = decodeString(stringToChars(""));

  private static final String[] lookupStrings = new String[]{
      decodeString(stringToChars("")), /* 0 */
      decodeString(stringToChars("")), /* 1 */
      decodeString(stringToChars("")), /* 2 */
      decodeString(stringToChars("")), /* 3 */
      decodeString(stringToChars("")), /* 4 */
      decodeString(stringToChars("")), /* 5 */
      decodeString(stringToChars("")), /* 6 */
  };

  @Override
  public void onMethodBegin(MethodExecutionEnvironment env) {
    // In correlation-only mode the header is written with a null context, so it gets the disabled
    // header; base-class processing still runs only when AgentFlags.controlFlag is set.
    if (TransactionMonitorAgentService.getTransactionMonitor().isCorrelationOnlyMode()) {
      startSnapshot(env, null);
      if (!AgentFlags.controlFlag)
        return;
    }
    super.onMethodBegin(env);
  }

  @Override
  protected boolean isTrackingEnabled() {
    return true;
  }

  @Override
  protected boolean shouldResolveEntry() {
    return true;
  }

  @Override
  protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment env, ExecutionContext tc) {
    // Each call builds a new JmsExitCall bound to a new ExitCallContext for this interceptor; the
    // execution context argument is not used.
    return new JmsExitCall(env, new ExitCallContext(this));
  }

  @Override
  protected boolean isSnapshotEligible() {
    return true;
  }

  @Override
  protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext4 tc) {
    Object obj = null;
    try {

      if (debugEnabled) {
        logger.debug( lookupStrings[4] + env );
      }

      obj = env.getInvokedObject();

      // A null target object ends the method without writing any header.
      if (obj == null) {
        return;
      }

      // An empty parameter array throws here and falls into the catch below, which logs a warning
      // and swallows the exception.
      Object msgObj = env.getParamValues()[0];

      // With a context, the header is built from it and its current exit call; with null, as in
      // correlation-only mode, the disabled header is used.
      String corrId = tc != null
          ? CorrelationHelper.buildCorrelationHeader( tc, tc.getExitCall() )
          : CorrelationHelper.getDisabledHeader();

      // Invokes a two-String method on the message, passing the header key from lookupStrings[0]
      // and the header value.
      ReflectionUtil.invokeWithArgs( msgObj, lookupStrings[1],
          ReflectionFlags.TWO_STRING_PARAMS, new Object[]{ lookupStrings[0], corrId } );

      if (debugEnabled) {
        logger.debug( lookupStrings[3] + corrId + "" );
      }

    } catch (Exception e) {
      e.printStackTrace();
      logger.warn( lookupStrings[2] , e );
    }
  }

  @Override
  protected void recordExitCall(MethodExecutionEnvironment env, SnapshotExitCall call) {
    try {
      Object msgObj = env.getParamValues()[0];
      // The getter result is cast to String, so a non-String value throws ClassCastException; it
      // is caught and logged, and the detail string stays unset.
      call.setDetailString( (String) ReflectionUtil.callGetter( msgObj, lookupStrings[5] ));
    } catch (Exception e) {
      logger.warn( lookupStrings[6], e );
    }
  }

  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.JMS;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getDescription() {
    return name;
  }

  private static char[] stringToChars( String in ) {
    char[] chars = in.toCharArray();
    // single-character strings get an extra mask
    if (chars.length == 1) {
      chars[0] ^= 0x5d;
    }
    return chars;
  }

  private static String decodeString( char[] arr ) {
    char[] c = new char[]{102,30,106,96,93};
    int i = 0;
    int j = arr.length;
    // Each character is XORed in place with the five-character key, cycling by index. For example,
    // index 7 uses key position 2. The result is interned so equal strings share one instance.
    while( j > i ) {
      arr[i] ^= c[i%c.length];
      i++;
    }
    return new String( arr ).intern();
  }
}
