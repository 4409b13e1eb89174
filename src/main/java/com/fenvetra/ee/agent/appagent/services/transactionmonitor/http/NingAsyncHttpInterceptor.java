/*
 * Intercepts calls of an asynchronous HTTP client whose first argument carries the request, to
 * report the endpoint and add a correlation header. Both createEndpoint and captureEntry take
 * args[0] and delegate the client-specific work to NingHttpSupport, passing this class's logger.
 * When args[0] is null, each method logs at debug level and skips its work. isAsyncCapable returns
 * true, unlike the JDK interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NingAsyncHttpInterceptor extends AbstractHttpInterceptor
{
  private static final Logger log;
  private static final String name;
  private static final String description;
  private static final int interceptorId;
  /**
   * One builder per interceptor instance, shared by every call it intercepts.
   */
  private final CorrelationHeaderBuilder correlationHeaderBuilder = new CorrelationHeaderBuilder();

  @Override
  protected HttpIdentity createEndpoint(Object thiz, String method, String inDesc, Object[] args)
  {
    // args is indexed without a null or length check, so callers must pass at least one argument.
    Object clientInternal = args[0];
    if (clientInternal == null) {
      log.debug(encodedStrings[1]);
      return null;
    }
    return NingHttpSupport.createIdentity(log, clientInternal);
  }

  @Override
  public int getInterceptorId()
  {
    return interceptorId;
  }
  @Override
  public String getName() {
    return name;
  }
  @Override
  public String getDescription() {
    return description;
  }

  @Override
  protected void captureEntry(Object thiz, String method, String inDesc, Object[] args, Throwable ex, Object returnValue, TransactionContext4 transactionContext, int exitId) {
    // The flag is read once on entry. The counter is raised only after the header call, so calls
    // skipped for a null args[0] are not counted.
    boolean countCalls = ControlFlags.countCalls;
    // The header is built before the null check, so it is built even when the call is then
    // skipped.
    String correlationHeader = this.correlationHeaderBuilder.build(transactionContext);

    Object clientInternal = args[0];
    if (clientInternal == null) {
      log.debug(encodedStrings[0]);
      return;
    }
    NingHttpSupport.addCorrelationHeader(log, clientInternal, correlationHeader);
    if (countCalls) {
      ControlFlags.callCount += 1;
    }
  }
  @Override
  protected boolean isAsyncCapable() {
    return true;
  }
    
    private static final String[] encodedStrings;
    
    static {
        // Two debug messages, one per null check, are decoded at class initialisation.
        // interceptorId is an enum ordinal, so reordering that enum changes the id.
        final String[] strings = new String[2];
        name = decodeString(prepareKey(""));
        description = decodeString(prepareKey(""));
        strings[0] = decodeString(prepareKey(""));
        strings[1] = decodeString(prepareKey(""));
        encodedStrings = strings;
        log = Logger.getLogger(decodeString(prepareKey("")));
        interceptorId = FastInterceptorClassRegistry.Id.NingAsyncHttpExitInterceptor.ordinal();
    }
    
    // Single-character constants get an extra XOR on their only character.
    private static char[] prepareKey(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '\u001f';
        }
        return charArray;
    }
    
    // Reverses the XOR obfuscation of a string constant.
    private static String decodeString(final char[] chars) {
        // Each char is XORed with one of five keys chosen by its index modulo 5. The array is
        // changed in place, which is safe because prepareKey hands over a fresh copy, and the
        // result is interned.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 9;
                    break;
                }
                case 1: {
                    key = 3;
                    break;
                }
                case 2: {
                    key = 59;
                    break;
                }
                case 3: {
                    key = 96;
                    break;
                }
                default: {
                    key = 31;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
