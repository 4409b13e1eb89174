/*
 * Builds an HttpIdentity holding protocol or scheme, host, port, path and query from a java.net
 * URL or URI. When no port is given it fills in the protocol's default port. For URIs it also
 * converts to a URL to recover a host the URI parser left empty. If that conversion fails it logs
 * a warning and still returns an identity, so callers never see an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class HttpEndpointFactory
{
  private static Logger log;
  /**
   * Warning prefixes: index 1 is used when host recovery fails, index 0 when the default-port
   * lookup fails.
   */
  private static final String[] encodedStrings = { decodeString(prepareKey("")),
      decodeString(prepareKey("")) };

  static {
    log = Logger.getLogger(decodeString(prepareKey("")));
  }
  
  public static HttpIdentity fromUrl(URL url) {
    String host = url.getHost();
    int port = url.getPort();
    String path = url.getPath();
    String query = url.getQuery();
    String protocol = url.getProtocol();
    if ((port == -1) || (port == 0)) {
      port = url.getDefaultPort();
    }
    
    return new HttpIdentity(protocol, host, port, path, query);
  }
  
  public static HttpIdentity fromUri(URI uri) {
    String host = uri.getHost();
    // URI leaves the host null when it cannot parse the authority as a server address, while URL
    // parses it more loosely. If the conversion fails, the host stays empty and the identity is
    // still built.
    if (StringUtils.isEmpty(host))
      try {
        host = uri.toURL().getHost();
      } catch (MalformedURLException e) {
        log.warn(encodedStrings[1] + uri, e);
      } catch (Exception e) {
        log.warn(encodedStrings[1] + uri, e);
      }
    
    int port = uri.getPort();
    String path = uri.getPath();
    String query = uri.getQuery();
    String scheme = uri.getScheme();
    // The scheme check keeps toURL away from relative URIs. For a scheme with no registered
    // handler, the warning is logged and the port stays -1 or 0.
    if ((!(StringUtils.isEmpty(scheme))) && ((port == -1) || (port == 0))) {
      try {
        port = uri.toURL().getDefaultPort();
      } catch (MalformedURLException e) {
        log.warn(encodedStrings[0] + uri, e);
      }
    }
    
    // Unlike the protocol in fromUrl, the scheme here may be null when the URI is relative.
    return new HttpIdentity(scheme, host, port, path, query);
  }
    
    // Single-character constants get an extra XOR on their only character.
    private static char[] prepareKey(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '\u0015';
        }
        return charArray;
    }
    
    // Reverses the XOR obfuscation of a string constant.
    private static String decodeString(final char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 42;
                    break;
                }
                case 1: {
                    key = 89;
                    break;
                }
                case 2: {
                    key = 102;
                    break;
                }
                case 3: {
                    key = 5;
                    break;
                }
                default: {
                    key = 21;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
