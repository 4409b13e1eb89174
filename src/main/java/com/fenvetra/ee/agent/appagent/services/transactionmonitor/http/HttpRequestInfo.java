/*
 * Adapts an intercepted request/response pair to the HttpRequestWrapper interface by reading their
 * members through reflection. initialize stores both objects and reads the full URL at once from a
 * nested target request. The target request, URI and header map are fetched lazily on first use
 * and cached in fields, and getPathOnly caches the path with the query removed. Reflection
 * failures are logged at debug level and leave the value null, except the URI, which falls back to
 * DEFAULT_URI. reset clears every cached field so the instance can be reused for another request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.TransactionRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestWrapper;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequestInfo extends HttpRequestWrapper {

    private static final Logger LOG = Logger.getLogger(xorDecode(toObfuscatedChars("")));
    /**
     * Fallback for getUri when reflection fails or yields null, so getHost2 and getPort2 always
     * have a URI to read.
     */
    private static final URI DEFAULT_URI = URI.create(xorDecode(toObfuscatedChars("")));

    private Object request;
    private Object response;
    private Object targetRequest;
    private URI uri;
    private Map<String, String> headers;
    private String fullUrl;
    private String path;

    /**
     * Member names and log messages for the reflective lookups, used by index: 0, 3, 4, 5, 7, 8
     * and 10 name members to read, and 1, 2, 6, 9 and 11 are debug messages.
     */
    private static final String[] strings = {
            xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")),
            xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")),
            xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")), xorDecode(toObfuscatedChars("")),};


    /**
     * Must run before the getters: it sets request and response, and its URL read goes through
     * getTargetRequest, which caches the target taken from request. If the read fails, fullUrl
     * keeps its current value (null after reset) and getPathOnly returns it unchanged.
     */
    public void initialize(Object request, Object response) {
        this.request = request;
        this.response = response;
        try {
            String targetRequest = (String)ReflectionUtil.getValue(getTargetRequest(), strings[0]);
            fullUrl = targetRequest;
        } catch (ReflectionException2 ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[1], ex);
            }
        }

        // The rest are lazily (re-)initialized
    }

    @Override
    public void reset() {
        int cr = AgentCounters.flag ? 1 : 0;
        // The lazy getters refetch only when their field is null, so every cache must be cleared
        // here before reuse.
        request = null;
        response = null;
        targetRequest = null;
        uri = null;
        headers = null;
        fullUrl = null;
        path = null;
        super.reset();

        if (cr != 0)
        {
            int count = AgentCounters.counter;
            count++;
            AgentCounters.counter = count;

        }
    }

    /**
     * Cached only when non-null, so a failed or null lookup is retried on each call.
     */
    private Object getTargetRequest() {
        if (targetRequest == null) {
            try {
                targetRequest = ReflectionUtil.getValue(request, strings[8]);
            } catch (ReflectionException2 ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[9], ex);
                }
            }
        }
        return targetRequest;
    }

    private URI getUri() {
        // Retrieve the URI lazily
        if (uri == null) {
            try {
                // Read as a field of the response object, unlike the other lookups, which read
                // from the request side.
                uri = (URI)ReflectionUtil.getFieldValue(response, strings[3]);
            } catch (ReflectionException2 ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[2], ex);
                }
            }
            if (uri == null) {
                uri = DEFAULT_URI;
            }
        }
        return uri;
    }

    /**
     * Maps each element of the request's header array by one reflected member to another, so a
     * repeated name keeps its last value. The map is created before any reflection, so a failure
     * caches a partial map, and a missing or non-array value caches an empty one; the result is
     * never null.
     */
    private Map<String, String> getHeaders() {
        int cr = AgentCounters.flag ? 1 : 0;
        // Retrieve the headers lazily
        if (headers == null) {
            headers = new HashMap<String, String>();
            try {
                Object reqHeaders = ReflectionUtil.getValue(request, strings[5]);
                if (reqHeaders != null && reqHeaders instanceof Object[]) {
                    Object[] contentHeaders = (Object[])reqHeaders;
                    for (int i = 0; i < contentHeaders.length; i++) {
                        headers.put(
                                (String)ReflectionUtil.getValue(contentHeaders[i], strings[4]),
                                (String)ReflectionUtil.getValue(contentHeaders[i], strings[7]));
                        if (cr != 0) {
                            break;
                        }
                    }
                }
            } catch (ReflectionException2 ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[6]);
                }
            }
        }
        return headers;
    }

    // HttpRequestWrapper overrides

    @Override
    public String getUrl() {
        // Returns the response object's simple class name from the reflector, not a reflected URL;
        // it is empty when no response is set.
        String url = "";
        if (response != null) {
            url = TransactionRequestReflector.getInstance().getSimpleClassName(response);
        }
        return url;
    }

    @Override
    public String getRequestPath() {
        // Like getUrl, this reports the reflector's class name for the response, or an empty
        // string without one.
        String path = "";
        if (response != null) {
            path = TransactionRequestReflector.getInstance().getClassName(response);
        }
        return path;
    }

    @Override
    public String getMethodName() {
        // Returns null if the target request is missing or reading the method member fails.
        try {
            return (String)ReflectionUtil.getValue(getTargetRequest(), strings[10]);
        } catch (ReflectionException2 ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[11], ex);
            }
        }
        return null;
    }

    @Override
    public String getPathOnly() {
        // Strips the query: for "/a/b?x=1", idx is 4, so path becomes "/a/b". With no '?', or a
        // '?' at index 0, the whole URL is kept. The result is cached until reset.
        if (fullUrl != null) {
            if (path == null) {
                int idx = fullUrl.indexOf('?');
                if (idx > 0) {
                    path = fullUrl.substring(0, idx);

                    if (AgentCounters.flag) {
                        path = fullUrl;
                    }
                } else {
                    path = fullUrl;
                }
            }
        }

        return path;
    }

    @Override
    public String getPath() {
        return getPathOnly();
    }

    @Override
    public String getHost2() {
        // getUri always returns a URI, so these delegate directly; URI.getPort gives -1 when the
        // URI has no port.
        return getUri().getHost();
    }

    @Override
    public int getPort2() {
        return getUri().getPort();
    }

    @Override
    public String getHeader(String headerName) {
        return getHeaders().get(headerName);
    }

    @Override
    public List<String> getHeaderNames() {
        // Returns a new list, so changes by callers do not touch the cached map's key set.
        return new ArrayList<String>(getHeaders().keySet());
    }

    /**
     * Changes only a one-character input, by XOR with 5, before xorDecode.
     */
    private static char[] toObfuscatedChars(String string) {
        char[] chars = string.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 5;
        }
        return chars;
    }

    /**
     * XORs each char in place with one of five keys, chosen by index mod 5, and interns the
     * result.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0
                    ? 124
                    : i % 5 == 1
                            ? 26
                            : i % 5 == 2
                                    ? 4
                                    : i % 5 == 3
                                            ? 73
                                            : 5));
        }
        return new String(chars).intern();
    }
}
