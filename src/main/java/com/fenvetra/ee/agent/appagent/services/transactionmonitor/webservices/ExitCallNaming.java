/*
 * Names a web service exit call from the request URI and from the class of the invoked method's
 * second argument. The constructor resolves the URI once and keeps its string form as the source
 * name, and the operation name is cut from that string. The service name comes from the shared
 * ClassNameCache and falls back to the class's simple name. No payload is reported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;

/**
 * Derives exit call names from the resolved request URI and the web service class.
 */
public class ExitCallNaming extends AbstractExitCall {

  private static final String[] strings = new String[]{
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
  };
  private static final Logger logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
  private static final StringCache cache = ClassNameCache.getInstance();
  /**
   * Stays null when UriResolver finds no URI, which makes getSourceName return null and
   * getOperationName return an empty string.
   */
  private String uri;

  public ExitCallNaming(final MethodExecutionEnvironment methodExecutionEnvironment) {
    super(methodExecutionEnvironment);
    final URI uri = UriResolver.resolveUri(methodExecutionEnvironment);
    if (uri != null) {
      this.uri = uri.toString();
    }
  }

  // Last segment of the source URI.
  @Override
  public String getOperationName() {
    try {
      final String input = getSourceName();
      if (input == null) {
        return "";
      }
      return input.substring(input.lastIndexOf("") + 1, input.length());
    } catch (IndexOutOfBoundsException e) {
      if (logger.isDebugEnabled()) logger.debug(strings[1], e);
      return "";
    }
  }

  @Override
  public String getSourceName() {
    return uri;
  }

  public String getCachedClassName(final Class<?> clazz) {
    // Keyed on the fully qualified name, so classes that share a simple name but live in different
    // packages get separate entries.
    return cache.lookup(clazz.getName());
  }

  @Override
  public String getServiceName() {
    // With no parameter values, or fewer than two, the first string constant is returned as the
    // service name.
    if (environment.getParamValues() != null && environment.getParamValues().length >= 2) {
      final Class webServiceClass = environment.getParamValues()[1].getClass();
      final String classNameFromPool = getCachedClassName(webServiceClass);
      if (classNameFromPool != null) {
        return classNameFromPool;
      } else {
        return webServiceClass.getSimpleName();
      }
    } else {
      return strings[0];
    }
  }

  @Override
  public String getPayload() {
    return null;
  }

  // Decodes the obfuscated string constants.
  private static char[] stringToXorChars(String input) {
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x7a;
    }
    return chars;
  }

  private static String xorCharsToString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 124;
          break;
        case 1:
          key = 72;
          break;
        case 2:
          key = 17;
          break;
        case 3:
          key = 111;
          break;
        default:
          key = 122;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
