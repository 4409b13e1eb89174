/*
 * Resolves the remote endpoint of an intercepted HTTP client call by looking for a connection
 * object in three places, in order: the first argument, a member path read from the second
 * argument, and, for one masked class name only, a member path under a field of the invoked
 * object. The first non-null object found goes to createIdentity together with the second
 * argument. If none is found, a fallback HttpIdentity is built from the second argument's request
 * target, while reflection errors give null. Masked texts are unmasked during class
 * initialisation, and lookupPath and secondaryLookupPath hold the member names that ReflectionUtil
 * follows.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ApacheHttp4Decorator extends AbstractHttpDecorator
{

 private static final com.fenvetra.util.org.apache.log4j.Logger logger;
 private static final String[] lookupPath;
 private static final String[] secondaryLookupPath;
 private static final String[] encodedStrings;

    static {
        String strings[] = new String[17];
          strings[0] = decodeXorString(xorStringChars(""));
          strings[1] = decodeXorString(xorStringChars(""));
          strings[2] = decodeXorString(xorStringChars(""));
          strings[3] = decodeXorString(xorStringChars(""));
          strings[4] = decodeXorString(xorStringChars(""));
          strings[5] = decodeXorString(xorStringChars(""));
          strings[6] = decodeXorString(xorStringChars(""));
          strings[7] = decodeXorString(xorStringChars(""));
          strings[8] = decodeXorString(xorStringChars(""));
          strings[9] = decodeXorString(xorStringChars(""));
          strings[10] = decodeXorString(xorStringChars(""));
          strings[11] = decodeXorString(xorStringChars(""));
          strings[12] = decodeXorString(xorStringChars(""));
          strings[13] = decodeXorString(xorStringChars(""));
          strings[14] = decodeXorString(xorStringChars(""));
          strings[15] = decodeXorString(xorStringChars(""));
          strings[16] = decodeXorString(xorStringChars(""));
          encodedStrings = strings;
          logger = Logger.getLogger(decodeXorString(xorStringChars("")));


    }
    /**
     * Only a one-character input is altered, by an extra XOR with 118, before decodeXorString
     * runs; any other length is returned unchanged.
     */
    private static char[] xorStringChars(String input) {
        char[] chars = input.toCharArray();
        if(chars.length == 1) {
            chars[0] = ((char)(chars[0] ^ 118));
        }

        return chars;
    }
    // Unmasks the characters in place with a repeating five-value XOR key.
    private static String decodeXorString(char[] chars) {
        // The key depends on position modulo 5, for example index 3 uses key 34 and index 9 uses
        // key 118.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 111; break;
                case 1: key = 95; break;
                case 2: key = 24; break;
                case 3: key = 34; break;
                default: key = 118; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    static {
  // lookupPath holds two member names followed from the second call argument, and
  // secondaryLookupPath holds one followed from the invoked object's field; neither is used until
  // createEndpoint runs.
  lookupPath = new String[]{decodeXorString(xorStringChars("")), decodeXorString(xorStringChars(""))};
  secondaryLookupPath = new String[]{decodeXorString(xorStringChars(""))};
 }

 public static final String description = decodeXorString(xorStringChars(""));
 private static final String name = decodeXorString(xorStringChars(""));
 private static final int interceptorId;
 static {
  // The ordinal of the registry enum constant serves as the id, so its position in that enum
  // matters.
  interceptorId = FastInterceptorClassRegistry.Id.ApacheHTTP4TransactionDecorator.ordinal();
 }

 public ApacheHttp4Decorator() {
  super(new ReflectionCallLogger(logger), new CorrelationHeaderBuilder());
 }

 @Override
 protected com.fenvetra.util.org.apache.log4j.Logger getLogger() {
  return logger;
 }

 @Override
 protected Object extractResult(Object[] callParams) {
  // The precondition is a non-null array of at least two elements, because nothing here checks it.
  return callParams[1];
 }

 @Override
 protected HttpIdentity createEndpoint(Object invokedObject, String calledClass,
                                  String calledMethod, Object[] parameters)
 {
  // The global flag is read once on entry, and it only adds extra debug messages on the failure
  // path.
  boolean isConnectCall = AgentFlags.controlFlag;
  // Both indexes are read without a length check, so parameters must hold at least two elements.
  Object connectionObject = parameters[0];
  Object hostObject = parameters[1];
  try {
   if(connectionObject != null) {
    if(logger.isDebugEnabled()) {
     logger.debug(encodedStrings[10]);
    }
    return createIdentity(connectionObject, hostObject);
   }
   else {
    if(logger.isDebugEnabled()) {
     logger.debug(encodedStrings[15]);
    }
    // This is the second place searched, used when the first argument is null: lookupPath is
    // followed from the host argument.
    connectionObject = ReflectionUtil.getMemberValueByPath(hostObject, lookupPath);
    if(connectionObject != null) {
     if(logger.isDebugEnabled()) {
      logger.debug(encodedStrings[0]+connectionObject+encodedStrings[8]+encodedStrings[7]+encodedStrings[6]);
     }
     return createIdentity(connectionObject, hostObject);
    }
    else if(encodedStrings[3].equals(calledClass)) {
     if(logger.isDebugEnabled()) {
      logger.debug(encodedStrings[5]);
     }
     // Reads the named field of the invoked object, then follows secondaryLookupPath from it.
     Object managedConnectionObject = ReflectionUtil.getMemberValue(invokedObject, encodedStrings[1]);
     if(managedConnectionObject != null) {
      connectionObject = ReflectionUtil.getMemberValueByPath(managedConnectionObject, secondaryLookupPath);
      if(connectionObject != null) {
       if(logger.isDebugEnabled()) {
        logger.debug(encodedStrings[0]+connectionObject+encodedStrings[8]+encodedStrings[4]+encodedStrings[9]);
       }
       return createIdentity(connectionObject, hostObject);
      }
      else if(logger.isDebugEnabled()) {
       logger.debug(encodedStrings[11]);
       if(isConnectCall) {
        logger.debug(encodedStrings[13]);
       }
      }
     }
     else if(logger.isDebugEnabled()) {
      logger.debug(encodedStrings[13]);
     }
     if(isConnectCall) {
      if(logger.isDebugEnabled()) {
       logger.debug(encodedStrings[2]+calledClass+encodedStrings[12]);
      }
     }
    }
    else if(logger.isDebugEnabled()) {
     logger.debug(encodedStrings[2]+calledClass+encodedStrings[12]);
    }
    if(logger.isDebugEnabled()) {
     logger.debug(encodedStrings[16]);
    }
    // If all three searches fail, the result is not null: an identity with an empty first string,
    // -1 and the request target from the host argument still lets the call be recorded.
    return new HttpIdentity("", null, -1, getRequestTarget(hostObject), null);
   }
  } catch (ReflectionException2 e) {
   // The isLogged check stops a failure that was already reported deeper in ReflectionUtil from
   // being logged twice; either way the method returns null.
   if(!e.isLogged()) {
    logger.error(encodedStrings[14], e);
   }
  }
  return null;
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
