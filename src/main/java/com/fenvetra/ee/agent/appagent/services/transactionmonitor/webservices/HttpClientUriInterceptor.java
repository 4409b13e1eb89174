/*
 * Builds the HTTP endpoint identity for an intercepted client call from its first argument, which
 * may be a URI or a URI template string. A string is rewritten so java.net.URI can parse it: each
 * '{' becomes '$', and the part after the first '?' (or, if there is none, the first '#') is
 * URL-encoded. Any other argument type, a missing argument or a parse failure yields null instead
 * of an exception. The interceptor's id, name and description are fixed at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.net.URLEncoder;

/**
 * This interceptor covers HTTP client calls that are initiated from Spring's RestTemplate
 *
 */
public class HttpClientUriInterceptor extends HttpExitCallInterceptor {

  private static final String name = xorCharsToString(stringToXorChars(""));
  private static final String description = xorCharsToString(stringToXorChars(""));
  /**
   * The id is the ordinal of a registry enum entry, so it changes if that enum is reordered.
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringRESTClientInterceptor.ordinal();
  private static Logger logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));

  private static final String[] strings = new String[]{
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
  };

  @Override
  protected HttpIdentity buildUrlInfo(Object invokedObject, String classNameAsResourcePath, String methodName, Object[] args) {
    if (args.length >= 1 && args[0] != null) {
      String uri;
      if (args[0] instanceof String) {
        try {
          uri = (String) args[0];
          if (uri.indexOf('{') > -1) {
            uri = uri.replace('{', '$').replace("", "");
          }
          final int p0 = uri.indexOf('?');

          final int p1 = p0 != -1 ? p0 : uri.indexOf('#');
          if (p1 != -1) {
            uri = uri.substring(0, p1 + 1) + URLEncoder.encode(uri.substring(p1 + 1), strings[2]);
          }
          return HttpEndpointFactory.fromUri(new URI(uri));
        } catch (Exception e) {
          if (logger.isTraceEnabled()) logger.trace(strings[0], e);
          return null;
        }
      } else if (args[0] instanceof URI) {
        // A URI argument is used as given, with no template or encoding rewrite.
        return HttpEndpointFactory.fromUri((URI) args[0]);
      } else {
        if (logger.isDebugEnabled()) logger.debug(String.format(strings[1], args[0]));
        return null;
      }
    } else {
      return null;
    }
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

  // Decodes the obfuscated string constants.
  private static char[] stringToXorChars(String input) {
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x4c;
    }
    return chars;
  }

  private static String xorCharsToString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 92;
          break;
        case 1:
          key = 3;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 69;
          break;
        default:
          key = 76;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
