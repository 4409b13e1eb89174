/*
 * Adds a correlation header to an outgoing request of an HTTP client reached only through
 * reflection, and derives the call's endpoint. The intercepted call has four arguments: args[0] is
 * passed as the caller to every reflective dispatch, args[1] is the connection, and args[2] is an
 * array whose first element is the request object. createEndpoint asks the connection for host and
 * port and the request for its URI, then assembles a URL. captureEntry takes a connection from a
 * field of the request, passes the header name and value through a one-String method on it, and
 * hands the pair to the request. Every call goes through invokeReflective, which loads the
 * dispatch class from the target's own class loader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class JRubyHttpCorrelationInterceptor extends AbstractHttpInterceptor
{
  private static final Logger log;
  private static final String name;
  private static final String headerMethodName;
  public static final String description;
  private static final int interceptorId;
  /**
   * Signature used to look up headerMethodName: a single String parameter.
   */
  private static final Class[] methodParamTypes;
  
  @Override
  protected HttpIdentity createEndpoint(Object thiz, String method, String inDesc, Object[] args)
  {
    // Any other call shape produces no endpoint, and the call is not tracked as an HTTP exit.
    if ((args == null) || (args.length != 4)) {
      return null;
    }
    if ((args[0] == null) || (args[1] == null) || (args[2] == null) || (!(args[2].getClass().isArray()))) {
      return null;
    }

    Object conn = args[1];
    Object[] headers = (Object[]) args[2];
    Object requestInfo = headers[0];

    // Defaults for failed or null lookups: a constant host, port 80 and an empty path. Each
    // failure is logged and the next lookup still runs, so partial data still yields an identity.
    String host = encodedStrings[14];
    try {
      Object value = invokeReflective(conn, encodedStrings[8], new Object[0], args[0]);
      if (value != null)
        host = value.toString();
    }
    catch (Exception ex) {
      log.warn(encodedStrings[9] + host + encodedStrings[13], ex);
    }

    int port = 80;
    try {
      Object value = invokeReflective(conn, encodedStrings[15], new Object[0], args[0]);
      if (value != null)
        port = Integer.parseInt(value.toString());
    }
    catch (Exception ex) {
      log.warn(encodedStrings[10] + port + encodedStrings[13], ex);
    }

    String uri = "";
    try {
      Object value = invokeReflective(requestInfo, encodedStrings[12], new Object[0], args[0]);
      if (value != null)
        uri = value.toString();
    }
    catch (Exception ex) {
      log.warn(encodedStrings[6] + uri + encodedStrings[13], ex);
    }
    try {
      // URL(protocol, host, port, file) throws MalformedURLException for an unknown protocol. In
      // that case the method logs and returns null.
      URL url = new URL(encodedStrings[11], host, port, uri);
      // The URL object itself is passed in the fourth position, where fromUrl passes a path, and
      // the query is an empty string rather than null.
      return new HttpIdentity(url.getProtocol(), url.getHost(), url.getPort(), url, "");
    }
    catch (MalformedURLException e) {
      log.warn(encodedStrings[7], e);
    }return null;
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
  protected void captureEntry(Object thiz, String method, String inDesc, Object[] args, Throwable thrown, Object rval, TransactionContext4 transactionContext, int exitId)
  {
    try {
      // The same shape check as createEndpoint, except that args[1] may be null, because the
      // connection used here is read from a field of the request object instead.
      if ((args != null) && (args.length == 4) && (args[0] != null) && (args[2] != null) && (args[2].getClass().isArray()))
      {
        Object[] headers = (Object[]) args[2];
        Object requestInfo = headers[0];
        Object connection = ReflectionUtil.readField(requestInfo, encodedStrings[2]);
        Class connectionClazz = connection.getClass();
        Object connectHolder = args[0];
        // Without a transaction context, a default header is still sent.
        String correlationHeader = (transactionContext != null) ? CorrelationHelper.createCorrelationHeader(transactionContext, transactionContext.getExitCall()) : CorrelationHelper.createDefaultCorrelationHeader();

        // The header name and the header value each go through the same one-String method on the
        // connection. The request method then receives these two results as its key and value, not
        // the raw strings.
        Object[] paramSet1 = { encodedStrings[4] };
        Object key = ReflectionUtil.invokeMethodOfClass(connectionClazz, connection, headerMethodName, methodParamTypes, paramSet1);
        Object[] paramSet2 = { correlationHeader };
        Object value = ReflectionUtil.invokeMethodOfClass(connectionClazz, connection, headerMethodName, methodParamTypes, paramSet2);
        invokeReflective(requestInfo, encodedStrings[5], new Object[] { key, value }, connectHolder);

        log.info(encodedStrings[3] + correlationHeader + encodedStrings[0]);
      }
      else
      {
        return;
      }
    } catch (Exception e) {
      log.warn(encodedStrings[1], e);
    }
  }

  // Calls a method through the runtime's dispatch method, loaded from the target's class loader.
  private Object invokeReflective(Object clazz, String methodName, Object[] params, Object caller)
    throws Exception
  {
    boolean skipLoop = ControlFlags.skipLoop;
    Class baseClass = Class.forName(encodedStrings[17], true, clazz.getClass().getClassLoader());

    Object[] safeParams = (Object[])Array.newInstance(baseClass, params.length);
    for (int i = 0; i < params.length; ++i) {
      safeParams[i] = params[i];
      if (skipLoop) {
        break;
      }
    }
    Method method = baseClass.getDeclaredMethod(encodedStrings[16], caller.getClass(), String.class, safeParams.getClass());
    return method.invoke(clazz, new Object[] { caller, methodName, safeParams });
  }
    
    private static final String[] encodedStrings;
    
    static {
        // All names are decoded once, at class initialisation, into 18 slots indexed as used
        // above. interceptorId is an enum ordinal, so reordering that enum changes the id.
        final String[] strings = new String[18];
        name = decodeString(prepareKey(""));
        headerMethodName = decodeString(prepareKey(""));
        description = decodeString(prepareKey(""));
        strings[0] = decodeString(prepareKey(""));
        strings[1] = decodeString(prepareKey(""));
        strings[2] = decodeString(prepareKey(""));
        strings[3] = decodeString(prepareKey(""));
        strings[4] = decodeString(prepareKey(""));
        strings[5] = decodeString(prepareKey(""));
        strings[6] = decodeString(prepareKey(""));
        strings[7] = decodeString(prepareKey(""));
        strings[8] = decodeString(prepareKey(""));
        strings[9] = decodeString(prepareKey(""));
        strings[10] = decodeString(prepareKey(""));
        strings[11] = decodeString(prepareKey(""));
        strings[12] = decodeString(prepareKey(""));
        strings[13] = decodeString(prepareKey(""));
        strings[14] = decodeString(prepareKey(""));
        strings[15] = decodeString(prepareKey(""));
        strings[16] = decodeString(prepareKey(""));
        strings[17] = decodeString(prepareKey(""));
        encodedStrings = strings;
        log = Logger.getLogger(decodeString(prepareKey("")));
        interceptorId = FastInterceptorClassRegistry.Id.JRubyHttpCorrelationInterceptor.ordinal();
        methodParamTypes = new Class[] { String.class };
    }
    
    // Single-character constants get an extra XOR on their only character.
    private static char[] prepareKey(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '7';
        }
        return charArray;
    }
    
    // Reverses the XOR obfuscation of a string constant.
    private static String decodeString(final char[] chars) {
        // Each char is XORed with one of five keys chosen by its index modulo 5. The array is
        // changed in place, which is safe because prepareKey hands over a fresh copy from
        // toCharArray. Interning makes equal decoded constants share one String.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 79;
                    break;
                }
                case 1: {
                    key = 95;
                    break;
                }
                case 2: {
                    key = 113;
                    break;
                }
                case 3: {
                    key = 26;
                    break;
                }
                default: {
                    key = 55;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
