/*
 * Adapts a request object, held in the inherited request field, to AbstractHttpRequest, supplying
 * only the path and parameter lookup and returning fixed values for everything else. getPath and
 * getParameter both fetch lazily through the ReflectiveRequestAccessor singleton and keep the
 * result in a field, so only the first call does the reflective work. reset empties the cached
 * parameter map before the superclass reset, and the next lookup then fetches again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AbstractHttpRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class HttpRequestParams
extends AbstractHttpRequest {
    private static final Logger LOG = Logger.getLogger(decodeString("".toCharArray()));
    /**
     * Null until the first getParameter call; filled by loadParameters.
     */
    private Map<String, String> parameters;

    private static String decodeString(char[] cs) {
        char[] cArray = cs;
        int n = cs.length;
        int n2 = 0;
        while (n > n2) {
            char[] arrc;
            switch (n2 % 5) {
                case 0: {
                    arrc = cArray;
                    int n3 = n2;
                    arrc[n3] = (char)(arrc[n3] ^ 115);
                    break;
                }
                case 1: {
                    arrc = cArray;
                    int n4 = n2;
                    arrc[n4] = (char)(arrc[n4] ^ 69);
                    break;
                }
                case 2: {
                    arrc = cArray;
                    int n5 = n2;
                    arrc[n5] = (char)(arrc[n5] ^ 55);
                    break;
                }
                case 3: {
                    arrc = cArray;
                    int n6 = n2;
                    arrc[n6] = (char)(arrc[n6] ^ 59);
                    break;
                }
                default: {
                    arrc = cArray;
                    int n7 = n2;
                    arrc[n7] = (char)(arrc[n7] ^ 87);
                }
            }
            ++n2;
        }
        String string = new String(cArray);
        return string.intern();
    }

    @Override
    public void reset() {
        // Cleared rather than set to null; loadParameters treats an empty map like a missing one,
        // so the next lookup refetches.
        if (this.parameters != null) {
            this.parameters.clear();
        }
        super.reset();
    }

    /**
     * Not available from this adapter; the same constant is returned on every call.
     */
    @Override
    public String getFragment() {
        return "";
    }

    @Override
    public String getScheme() {
        return "";
    }

    @Override
    public String getPath() {
        int position;
        // A non-null requestPath is returned as is. Otherwise the accessor summary is fetched and,
        // when the marker string occurs in it, cut to the text before its first occurrence; a null
        // summary leaves the field null, so the accessor is asked again next time.
        if (this.requestPath == null) {
            this.requestPath = ReflectiveRequestAccessor.getInstance().getSummary(this.request);
            if (this.requestPath != null && (position = this.requestPath.indexOf("")) != -1) {
                this.requestPath = this.requestPath.substring(0, position);
            }
        }
        return this.requestPath;
    }

    @Override
    public String getParameter(String key) {
        // Absent keys yield null, as Map.get returns.
        return this.loadParameters().get(key);
    }

    private Map<String, String> loadParameters() {
        // Refetches when the map is null or empty, so for a request with no parameters the
        // accessor is queried on every lookup.
        if (this.parameters == null || this.parameters.isEmpty()) {
            this.parameters = ReflectiveRequestAccessor.getInstance().collectHeaders(LOG, this.request);
        }
        return this.parameters;
    }

    /**
     * Always -1; no length is taken from the request.
     */
    @Override
    public int getContentLength() {
        return -1;
    }

    @Override
    public String getMethod() {
        return "";
    }

    /**
     * Always -1; no port is taken from the request.
     */
    @Override
    public int getPort() {
        return -1;
    }
}
