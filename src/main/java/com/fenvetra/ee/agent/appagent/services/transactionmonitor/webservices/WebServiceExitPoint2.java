/*
 * Connects the web service exit point to the generic exit call interception. For each intercepted
 * method it supplies an ExecutionContextImpl as the call context. It also supplies a
 * ServletTransactionKeyProvider, built from the same environment and the given context, as the
 * exit call match. Name and description are fixed strings built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;

/**
 * Exit call interceptor that creates web service execution contexts and exit calls.
 */
public class WebServiceExitPoint2 extends AbstractExitCallInterceptor {

  /**
   * The constant goes straight to xorCharsToString, with no single-character step before it.
   */
  private static final String name = xorCharsToString("".toCharArray());
  private static final String description = xorCharsToString("".toCharArray());

  @Override
protected CallContext createCallContext(final MethodExecutionEnvironment methodExecutionEnvironment) {
    return new ExecutionContextImpl(methodExecutionEnvironment);
  }

  @Override
protected ExitCallMatch createExitCall(final MethodExecutionEnvironment methodExecutionEnvironment, final CallContext callContext) {
    return new ServletTransactionKeyProvider(methodExecutionEnvironment, callContext);
  }

  // - Meta ----------------------------------------------------------------------------------------------------------

  @Override
public String getName() {
    return name;
  }

  public String getDescription() {
      return description;
  }

  // Decodes the obfuscated string constants.
  private static String xorCharsToString(char[] chars) {
    // Each char is XORed in place with a key picked by index modulo 5; for example, index 2 and
    // index 4 both use 17.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 78;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 17;
          break;
        case 3:
          key = 25;
          break;
        default:
          key = 17;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
