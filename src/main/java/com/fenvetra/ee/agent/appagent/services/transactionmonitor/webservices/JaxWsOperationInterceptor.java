/*
 * Intercepts an HTTP web-service call to add agent correlation data and to describe the target
 * endpoint. captureEntry writes a correlation header into a StringBuffer that the intercepted
 * method receives as its fourth argument. The header is built from the transaction context, or is
 * a disabled header when there is no context. createEndpoint builds an HttpIdentity from the URL,
 * host and port arguments. The name, description, message parts and interceptor id are fixed once
 * at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

public class JaxWsOperationInterceptor extends AbstractHttpInterceptor {
   private static final String[] strings;

   public static final String description;
   private static Logger logger;
   private static final int interceptorId;
   private static final String name;

   @Override
   protected void captureEntry(
      Object invokedObject,
      String className,
      String methodName,
      Object[] paramValues,
      Throwable exception,
      Object returnValue,
      TransactionContext4 transactionContext,
      int flags
   ) {
      int interceptFlag = AgentFlags.interceptFlag;
      // The buffer is the caller's own argument, so the appended text becomes part of whatever the
      // intercepted method goes on to write. The cast fails if argument 3 is not a StringBuffer.
      StringBuffer buffer = (StringBuffer)paramValues[3];
      String correlationHeader;
      if (transactionContext != null) {
         // With a context, the header is built from both the context and its current exit call.
         correlationHeader = CorrelationHelper.buildCorrelationHeader(transactionContext, transactionContext.getExitCall());
      } else {
         correlationHeader = CorrelationHelper.getDisabledHeader();
      }

      buffer.append(strings[1]).append(strings[2]).append(correlationHeader).append(strings[0]);
      if (logger.isDebugEnabled()) {
         logger.debug(strings[3] + correlationHeader);
      }

      if (AgentFlags.counterFlag != 0) {
         AgentFlags.interceptFlag = interceptFlag + 1;
      }
   }

   @Override
   protected HttpIdentity createEndpoint(Object invokedObject, String className, String methodName, Object[] paramValues) {
      int interceptFlag = AgentFlags.interceptFlag;
      // Protocol, path and query come from the URL in argument 2, but host and port come from
      // arguments 4 and 5. A null port fails when the Integer is unboxed.
      String host = (String)paramValues[4];
      int port = (Integer)paramValues[5];
      URL url = (URL)paramValues[2];
      HttpIdentity identity = new HttpIdentity(url.getProtocol(), host, port, url.getPath(), url.getQuery());
      if (interceptFlag != 0) {
         ++AgentFlags.counterFlag;
      }

      return identity;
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
   public int getInterceptorId() {
      return interceptorId;
   }

   /**
    * A one-character value gets this XOR before decode applies its own position-0 key; longer
    * values are returned unchanged.
    */
   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ ' ');
      }

      return chars;
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(char[] chars) {
      int length = chars.length;

      for (int index = 0; length > index; ++index) {
         int key;
         switch (index % 5) {
            case 0:
               key = 23;
               break;
            case 1:
               key = 11;
               break;
            case 2:
               key = 46;
               break;
            case 3:
               key = 21;
               break;
            default:
               key = 32;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return new String(chars).intern();
   }

   static {
      String[] values = new String[4];
      name = decode(toChars(""));
      description = decode(toChars(""));
      values[0] = decode(toChars(""));
      values[1] = decode(toChars(""));
      values[2] = decode(toChars(""));
      values[3] = decode(toChars(""));
      // The array is published to strings only after all four entries are set.
      strings = values;
      // The id is the ordinal of an enum constant in the registry, so it changes if constants are
      // added before it or reordered.
      interceptorId = FastInterceptorClassRegistry.Id.AxisHTTPCorrelationInterceptor.ordinal();
      logger = Logger.getLogger(decode(toChars("")));
   }
}
