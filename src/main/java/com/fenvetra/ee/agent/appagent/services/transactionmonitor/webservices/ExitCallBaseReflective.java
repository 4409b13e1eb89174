/*
 * Names a web service exit call by reflecting on the intercepted object and its second parameter.
 * The operation and the source come from no-argument methods declared on the invoked object's
 * superclass, and the service name comes from a field of the parameter. Each Method that is found
 * is cached in a static field shared by all instances, so only the first successful call pays for
 * the lookup. Any failure clears a static enabled flag for that name, and after that every
 * instance returns null for it without retrying.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class ExitCallBaseReflective extends AbstractExitCall {

  private Object subject = null;
  private Object invokedObject = null;

  /**
   * Set by the first call that finds the method. Concurrent first calls may each do the lookup,
   * and the last write wins; volatile makes the stored Method visible to other threads.
   */
  private static volatile Method operationMethod;
  private static volatile Method sourceMethod;
  private static volatile Method stringMethod;
  private static final String[] strings = {
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
  };
  private static Logger logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
  private static final Object[] args = new Object[]{strings[0]};
  private static volatile boolean operationEnabled = true;
  private static volatile boolean fieldEnabled = true;
  private static volatile boolean sourceEnabled = true;

  protected ExitCallBaseReflective(MethodExecutionEnvironment mEnv) {
    super(mEnv);
    boolean neverTrue = AgentFlags.enabled;
    // Requires at least two parameter values; index 1 is the object whose field getServiceName
    // reads.
    subject = mEnv.getParamValues()[1];
    invokedObject = mEnv.getInvokedObject();

    // Calling all three getters here means the reflective lookups, and any disabling, happen as
    // soon as an instance is built with debug logging on.
    if (logger.isDebugEnabled()) {
      logger.debug(strings[1] + getOperationName() + strings[2] + getServiceName() + strings[0] + getSourceName());
    }
    if (neverTrue) {
      AgentFlags.counter += 1;
    }
  }

  @Override
  public String getOperationName() {
    if (operationEnabled) {
      try {
        if (operationMethod == null) {
          // The search looks only at methods declared on the superclass of the runtime class, so
          // the intercepted object must be a direct subclass of the type that declares the method.
          Method invokedObjectMethod = invokedObject.getClass().getSuperclass().getDeclaredMethod(strings[4], ReflectionFlags.EMPTY_PARAMETER_TYPES);
          invokedObjectMethod.setAccessible(true);
          operationMethod = invokedObjectMethod;
        }

        Object returnValue = operationMethod.invoke(invokedObject, ReflectionFlags.EMPTY_ARGUMENTS);

        return ObjectStringConverter.toLocalName(returnValue);
      } catch (Throwable th) {
        // Throwable is caught, so a missing method, an access failure or an exception thrown by
        // the target all disable operation naming for every instance.
        logger.error(strings[3] + invokedObject.getClass(), th);
        operationEnabled = false;
      }
    }
    return null;
  }

  @Override
  public String getSourceName() {
    if (sourceEnabled) {
      try {
        if (sourceMethod == null) {
          Method invokedObjectMethod = invokedObject.getClass().getSuperclass().getDeclaredMethod(strings[5], ReflectionFlags.EMPTY_PARAMETER_TYPES);
          invokedObjectMethod.setAccessible(true);
          sourceMethod = invokedObjectMethod;
        }

        Object source = sourceMethod.invoke(invokedObject, ReflectionFlags.EMPTY_ARGUMENTS);

        if (stringMethod == null) {
          // Resolved against the class of the first source object seen, with String parameter
          // types, and then invoked with the shared single-element args array.
          Method toStringMethod = source.getClass().getDeclaredMethod(strings[6], ReflectionFlags.STRING_PARAMETER_TYPES);
          toStringMethod.setAccessible(true);
          stringMethod = toStringMethod;
        }

        return (String) stringMethod.invoke(source, args);
      } catch (Throwable th) {
        logger.error(strings[7] + invokedObject.getClass(), th);
        sourceEnabled = false;
      }
    }
    return null;
  }

  @Override
  public String getServiceName() {
    if (fieldEnabled) {
      try {
        return (String) ReflectionUtil.readField(subject, strings[8]);
      } catch (ReflectionException2 e) {
        // Ignorable reflection failures are not logged, but they still disable service naming
        // below.
        if (!e.isIgnorable()) {
          logger.error(strings[9] + invokedObject.getClass(), e);
        }
        fieldEnabled = false;
        return null;
      }
    } else {
      return null;
    }
  }

  // Decodes the obfuscated string constants.
  private static char[] stringToXorChars(String input) {
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x7d;
    }
    return chars;
  }

  private static String xorCharsToString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 63;
          break;
        case 1:
          key = 68;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 31;
          break;
        default:
          key = 125;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
