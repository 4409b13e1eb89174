/*
 * Adapts an intercepted HTTP client call for transaction monitoring by picking the call's result
 * and building an HttpIdentity endpoint from its arguments; the shared work lives in
 * AbstractHttpDecorator, which gets a ReflectionCallLogger and a CorrelationHeaderBuilder from the
 * constructor. Both argument handlers compare the first argument's runtime class name with one
 * masked class name: on a match the value used is at index 1, otherwise at index 0. Masked texts
 * are unmasked once, during class initialisation, into encodedStrings, logger, name and
 * description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ApacheHttp43Decorator extends AbstractHttpDecorator
{

 private static final com.fenvetra.util.org.apache.log4j.Logger logger;
 private static final String[] encodedStrings;

    static {
        String strings[] = new String[4];
          strings[0] = decodeXorString(xorStringChars(""));
          strings[1] = decodeXorString(xorStringChars(""));
          strings[2] = decodeXorString(xorStringChars(""));
          strings[3] = decodeXorString(xorStringChars(""));
          encodedStrings = strings;
          logger = Logger.getLogger(decodeXorString(xorStringChars("")));


    }
    /**
     * Only a one-character input is changed, getting an extra XOR with 2 before decodeXorString
     * applies its own key; empty and longer inputs pass through as they are.
     */
    private static char[] xorStringChars(String input) {
        char[] chars = input.toCharArray();
        if(chars.length == 1) {
            chars[0] = ((char)(chars[0] ^ 2));
        }

        return chars;
    }
    // Unmasks the characters in place with a repeating five-value XOR key.
    private static String decodeXorString(char[] chars) {
        // The key cycles by position, for example index 7 gives 7 % 5 = 2 and so key 98; interning
        // makes equal texts share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 42; break;
                case 1: key = 90; break;
                case 2: key = 98; break;
                case 3: key = 58; break;
                default: key = 2; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

 private static final int interceptorId;
 static {
  // The id is the enum constant's ordinal, so reordering that registry enum changes the value
  // reported here.
  interceptorId = FastInterceptorClassRegistry.Id.ApacheHTTP43TransactionDecorator.ordinal();
 }
 private static final String name = decodeXorString(xorStringChars(""));
 private static final String description = decodeXorString(xorStringChars(""));

 public ApacheHttp43Decorator() {
  super(new ReflectionCallLogger(logger), new CorrelationHeaderBuilder());
 }

 @Override
 protected com.fenvetra.util.org.apache.log4j.Logger getLogger() {
  return logger;
 }

 @Override
 protected Object extractResult(Object[] callParams) {
  if (callParams != null && callParams.length != 0) {
   // A null first element never matches, so it is returned from index 0; a match with a
   // one-element array warns and yields null, and a match with two or more elements yields index
   // 1.
   if (callParams[0] != null && callParams[0].getClass().getName().equals(encodedStrings[0])) {
    if (callParams.length == 1) {
     logger.warn(encodedStrings[1]);
     return null;
    }
    else {
     return callParams[1];
    }
   }
   else {
    return callParams[0];
   }
  }
  // Reached only for a null or empty array, which yields null after a warning.
  logger.warn(encodedStrings[2]);
  return null;
 }


 @Override
 protected HttpIdentity createEndpoint(Object invokedObject, String calledClass,
                                  String calledMethod, Object[] parameters) {
  if (parameters == null || parameters.length == 0) {
   logger.warn(encodedStrings[2]);
   return null;
  }
  Object connectionObject = parameters[0];
  // Without a class-name match the identity is built from the first argument as a request.
  if (connectionObject == null || !connectionObject.getClass().getName().equals(encodedStrings[0])) {
   return createIdentityFromRequest(parameters[0]);
  }
  try {
   return createIdentity(connectionObject, parameters[1]);
  }
  catch (ReflectionException2 e) {
   logger.warn(encodedStrings[3], e);
   if (!AgentFlags.controlFlag)
    return null;
  }
  return createIdentityFromRequest(parameters[0]);
 }

 @Override
 public int getInterceptorId() {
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
}
