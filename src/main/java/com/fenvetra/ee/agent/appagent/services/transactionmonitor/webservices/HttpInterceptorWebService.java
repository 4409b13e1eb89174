/*
 * Instruments outbound calls by reading the target URL from the fourth argument of the intercepted
 * method and, on entry, writing a correlation header back into that same argument. createEndpoint
 * reads a field of args[3] and builds an HttpIdentity when the field holds a java.net.URL.
 * captureEntry builds the header value from the transaction context and sets it through a
 * reflected method that takes two strings. Both methods catch every Throwable, log a warning and
 * return normally, so an argument of an unexpected shape does not raise an exception to the
 * caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

/**
 * This interceptor covers HTTP calls made from webMethods.
 */
public class HttpInterceptorWebService extends AbstractHttpInterceptor {

  /**
   * One builder per interceptor instance, reused for every captured entry.
   */
  private final CorrelationHeaderBuilder formatter = new CorrelationHeaderBuilder();

  private static final String[] strings = new String[]{
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
  };
  
  private static final int interceptorId = FastInterceptorClassRegistry.Id.WebMethodsTransactionDecorator.ordinal();
  private static final String interceptorName = xorCharsToString(stringToXorChars(""));
  public static final String description = xorCharsToString(stringToXorChars(""));
  private static final Logger logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
  private static final String invokeMethodName = xorCharsToString(stringToXorChars(""));
  /**
   * Parameter types of the reflected method, matching the two String arguments passed in
   * captureEntry.
   */
  private static final Class[] paramTypes = new Class[]{String.class, String.class};
  // - Constructor ---------------------------------------------------------------------------------------------------

  public HttpInterceptorWebService() {
  }

  // - Identity Extraction -------------------------------------------------------------------------------------------

  @Override
  protected HttpIdentity createEndpoint(final Object invokedObject, final String invokedClassName, final String methodName, final Object[] args) {
    try {
      // Needs at least four arguments; a shorter array throws here, the exception is caught below,
      // and null is returned.
      final Object metadata = args[3];

      if (metadata == null) {
        return null;
      }

      final Object url = ReflectionUtil.readField(metadata, strings[5]);

      // This also covers a null field value, since instanceof is false for null.
      if (!(url instanceof URL)) {
        return null;
      }

      return HttpEndpointFactory.fromUrl((URL) url);
    } catch (Throwable th) {
      // The whole argument array is logged, so a call with an unexpected argument shape shows up
      // in the warning.
      logger.warn(strings[4] + StringUtils.arrayToString(args), th);
      return null;
    }
  }

  // - Distributed Transaction ---------------------------------------------------------------------------------------

  @Override
  protected void captureEntry(Object invokedObject, String invokedClassName, String methodName, Object[] args, Throwable throwable, Object result,
                                         TransactionContext4 tc, int txId) {
    // Read once, so both debug messages follow the same decision.
    final boolean isDebug = logger.isDebugEnabled();

    if (isDebug) logger.debug(strings[2] + tc);
    try {
      final String output = formatter.build(tc);
      final Object metadata = args[3];
      // Calls the reflected method on args[3] with the fourth string constant and the built header
      // value; if args[3] has no such method, the failure is caught below.
      ReflectionUtil.invokeMethod(metadata, invokeMethodName, paramTypes, new Object[]{strings[3], output});
      if (isDebug) logger.debug(strings[0] + output + "");
    } catch (Throwable th) {
      // Only a warning is logged, and the exception is not rethrown to the caller.
      logger.warn(strings[1] + invokedObject, th);
    }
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
    return description;
  }

  // Decodes the obfuscated string constants.
  private static char[] stringToXorChars(String input) {
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x1e;
    }
    return chars;
  }

  private static String xorCharsToString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 101;
          break;
        case 1:
          key = 47;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 49;
          break;
        default:
          key = 30;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
