/*
 * Works out a host and port for an exit call from an endpoint object reached through reflection,
 * and builds a lookup key from them. resolveEndpoint reads a nested field, then loops over the
 * endpoint type. Socket and filter wrappers are unwrapped by a method call, and address and URL
 * types are recognised by the hash of their class name. Address types yield host and port from
 * reflected fields, and URL types yield them from a URL. buildKey resolves on first use, then
 * joins PREFIX, the host and, when known, the port, caching the results in this instance's fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.URL;

public class HostResolver extends ExitCall
{
    /**
     * Stays null until resolveEndpoint runs, which assigns a default value before trying any
     * reflection.
     */
    private String host = null;
    private String port = null;
    private String simpleClassName = null;
    public static final String PREFIX;
    private static final Logger logger;
    /**
     * These four hashes are compared with getName().hashCode() of the endpoint type inside the
     * resolve loop.
     */
    public static final int SOCKET_HASH;
    public static final int FILTER_HASH;
    public static final int ADDRESS_HASH;
    public static final int URL_HASH;
    /**
     * Becomes true only when a resolve attempt on a non-null endpoint finishes without a
     * ReflectionException, including when the nested field is null; buildKey uses it to skip
     * repeat reflection.
     */
    private boolean resolved = false;

    private static final String[] encodedStrings;

    static
    {
            String[] strings = new String[11];
            PREFIX = xorDecode(toXorChars(""));
            strings[0] = xorDecode(toXorChars("")); 
            strings[1] = xorDecode(toXorChars("")); 
            strings[2] = xorDecode(toXorChars("")); 
            strings[3] = xorDecode(toXorChars("")); 
            strings[4] = xorDecode(toXorChars("")); 
            strings[5] = xorDecode(toXorChars("")); 
            strings[6] = xorDecode(toXorChars("")); 
            strings[7] = xorDecode(toXorChars("")); 
            strings[8] = xorDecode(toXorChars("")); 
            strings[9] = xorDecode(toXorChars("")); 
            strings[10] = xorDecode(toXorChars(""));
            encodedStrings = strings;
            logger = Logger.getLogger(xorDecode(toXorChars("")));
            SOCKET_HASH = xorDecode(toXorChars("")).hashCode();
            FILTER_HASH = xorDecode(toXorChars("")).hashCode();
            ADDRESS_HASH = xorDecode(toXorChars("")).hashCode();
            URL_HASH = xorDecode(toXorChars("")).hashCode();
    }

    public HostResolver(ExitCallInterceptor interceptor)
    {
        super(interceptor);
    }

    /**
     * Assigns the default host first, so a null endpoint or a failed lookup still leaves a
     * non-null host for buildKey. A null endpoint leaves resolved false, so the next buildKey call
     * tries again.
     */
    public void resolveEndpoint(Object resolvedEndpoint) {
        int defaultAgentFlag = AgentFlags.endpointFlowFlag;
        host = encodedStrings[4];
        if (resolvedEndpoint != null)
            try {
                Object o = ReflectionUtil.getFieldValue(resolvedEndpoint, encodedStrings[5]);
                if (o != null) {
                    boolean resolvedEndpointLabels = false;
                    Object epTypeAsObject = ReflectionUtil.getFieldValue(o, encodedStrings[1]);

                    // A null type field throws a NullPointerException here, which the
                    // ReflectionException handler below does not catch.
                    simpleClassName = epTypeAsObject.getClass().getSimpleName();
                    // Unwrap wrapper types until an address or URL endpoint is reached.
                    while (!resolvedEndpointLabels) {
                        // With endpointFlowFlag at 0, a socket or filter wrapper is replaced by
                        // its accessor's result and the loop restarts on the unwrapped object.
                        // Address and URL types fill in host and port and end the loop, and any
                        // other type is logged at debug and also ends it. For example, a socket
                        // wrapping a filter wrapping an address takes three passes.
                        int epTypeClassNameHash = epTypeAsObject.getClass().getName().hashCode();
                        if (epTypeClassNameHash == SOCKET_HASH) {
                            epTypeAsObject = ReflectionUtil.invokeMethod(epTypeAsObject, encodedStrings[7], true);
                            if (defaultAgentFlag == 0)
                            {
                                continue;
                            }
                        }
                        if (epTypeClassNameHash == FILTER_HASH) {
                            epTypeAsObject = ReflectionUtil.invokeMethod(epTypeAsObject, encodedStrings[3], true);
                            if (defaultAgentFlag == 0)
                            {
                                continue;
                            }
                        }
                        handled: {
                            if (epTypeClassNameHash == ADDRESS_HASH) {
                                resolveAddressEndpoint(epTypeAsObject);
                                if (defaultAgentFlag == 0)
                                {
                                    break handled;
                                }
                            }
                            if (epTypeClassNameHash == URL_HASH) {
                                resolveUrlEndpoint(epTypeAsObject);
                                if (defaultAgentFlag == 0)
                                {
                                    break handled;
                                }
                            }
                            if (logger.isDebugEnabled())
                                logger.debug(encodedStrings[6] + epTypeAsObject.getClass());
                        }
                        resolvedEndpointLabels = true;
                        if (defaultAgentFlag != 0)
                        {
                            break;
                        }
                    }
                }
                resolved = true;
            }
            catch (ReflectionException re) {
                // Silent exceptions are dropped without logging. In both cases resolved stays
                // false, and host and port keep whatever values were set before the failure.
                if (!re.isSilent())
                    logger.error(encodedStrings[2], re);
            }
    }

    /**
     * A port of -1 means the URL has none, so the scheme's default port is used; for example, an
     * http URL without a port gives 80.
     */
    private void resolveUrlEndpoint(Object epType)
            throws ReflectionException
            {
        URL epTypeAsUrl = (URL)ReflectionUtil.invokeMethod(epType, encodedStrings[0], true);

        host = epTypeAsUrl.getHost();
        int portNumber = epTypeAsUrl.getPort();
        portNumber = portNumber == -1 ? epTypeAsUrl.getDefaultPort() : portNumber;
        port = String.valueOf(portNumber);
            }

    /**
     * Reads a nested holder, then an InetAddress and a port from it. A null address keeps the
     * default host, and getHostName may perform a reverse lookup. A null port field throws
     * NullPointerException from toString.
     */
    private void resolveAddressEndpoint(Object epType)
            throws ReflectionException
    {
        Object inetTypeAsObject = ReflectionUtil.getFieldValue(epType, encodedStrings[10]);

        InetAddress address = (InetAddress)ReflectionUtil.getFieldValue(inetTypeAsObject, encodedStrings[8]);

        if (address != null) {
            host = address.getHostName();
        }
        port = ReflectionUtil.getFieldValue(inetTypeAsObject, encodedStrings[9]).toString();
    }

    public boolean isResolved()
    {
        return resolved;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getClassName() {
        return simpleClassName;
    }

    /**
     * Resolves lazily, then sizes the builder for PREFIX plus host, adding the port length plus
     * one when a port is known. For example, a 4-char prefix, a 9-char host and port 8080 give 4 +
     * 9 + 4 + 1 = 18.
     */
    public String buildKey(Object resolvedEndpoint) {
        int defaultAgentFlag = AgentFlags.endpointFlowFlag;
        if (!resolved) {
            resolveEndpoint(resolvedEndpoint);
        }
        // host is non-null here because resolveEndpoint always assigns it before any other work.
        int len = PREFIX.length() + host.length();
        if (port != null) len += port.length() + 1;
        StringBuilder key = new StringBuilder(len);
        key.append(PREFIX).append(host);
        if (port != null) key.append("").append(port);
        String result = key.toString();
        // When endpointFlowFlag is non-zero, every key build increments the shared
        // AgentFlags.flowCounter once.
        if (defaultAgentFlag != 0) {
            int counter = AgentFlags.flowCounter;
            counter++;
            AgentFlags.flowCounter = counter;
        }
        return result;
    }

    // Single-character constants get an extra XOR before the main decoding pass.
    private static char[] toXorChars(String paramString) { char[] paramString2 = paramString.toCharArray();
    
    // Only a one-character input gets this extra XOR; other inputs are returned as a copy for
    // xorDecode to change in place.
    if (paramString2.length == 1) {
        paramString2[0] = ((char)(paramString2[0] ^ 'X'));
    }
    return paramString2;
  }
  
  // XOR-decodes an obfuscated string constant with a five-value rotating key.
  private static String xorDecode(char      [] key) { int i      = key.length;
    // The mask is chosen by index modulo 5; for example, index 6 gives 6 % 5 = 1, so mask 107 is
    // used.
    for (int  offset = 0; i > offset; offset++) {
        int mask;
        switch (offset % 5) {
            case 0:
                mask = 72;
                break;
            case 1:
                mask = 107;
                break;
            case 2:
                mask = 51;
                break;
            case 3:
                mask = 67;
                break;
            default:
                mask = 88;
                break;
        }
        key[offset] = ((char)(key[offset] ^ mask));
    }
    return new String(key).intern();
  }
  
}
