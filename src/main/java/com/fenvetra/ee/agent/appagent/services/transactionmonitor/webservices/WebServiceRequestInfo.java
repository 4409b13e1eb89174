/*
 * Describes a web-service request by reading values reflectively from a target object, the first
 * parameter of the intercepted call. setContext records the context and the target and reads the
 * host at once; the path, server name and port, and the property map are read lazily on first use
 * and cached. Failed lookups fall back to fixed values or an empty map, which are cached as well,
 * so each lookup is tried once until reset. reset clears the target and every cache before the
 * parent reset, ready for another request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.TransactionRequestReflector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WebServiceRequestInfo extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AbstractRequestInfo {
    private static final Logger logger;

    /**
     * Every lazy lookup reads from this object, so setContext must run before any getter.
     */
    private Object target;

    private static final String[] messages;
    private static final String fallbackValue;

    /**
     * parameters must have at least one element, or ArrayIndexOutOfBoundsException is thrown. If
     * reading the host fails, it is logged at debug and host keeps its previous value, which is
     * null after reset.
     */
    public void setContext(Object[] parameters, Object context) {
        this.context = context;
        this.target = parameters[0];
        try {
            this.host = (String) ReflectionUtil.getValue(this.target, messages[4]);
        } catch (ReflectionException2 ex) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[3], ex);
            }
        }
    }

    @Override
    public void reset() {
        boolean bl = AgentFlags.flag;
        this.target = null;
        this.cachedName = null;
        this.properties = null;
        this.cachedPort = null;
        this.host = null;
        this.path = null;
        super.reset();
        if (AgentFlags.mode == 0) return;
        AgentFlags.flag = !bl;
    }

    /**
     * If extraction fails or returns null, the empty map is cached so extraction is not retried;
     * an exception that was already logged is not logged again.
     */
    private Map<String, String> loadProperties() {
        if (this.properties != null) return this.properties;
        try {
            this.properties = ReflectiveMapExtractor.extractMap(this.target, logger);
        } catch (ReflectionException2 ex) {
            if (!ex.isLogged()) {
                logger.error(messages[7], ex);
            }
        }
        if (this.properties == null) {
            // Collections.EMPTY_MAP is immutable, so callers must not try to change the returned
            // map.
            this.properties = Collections.EMPTY_MAP;
        }
        return this.properties;
    }

    @Override
    public String getContextSimpleName() {
        // Returns an empty string rather than null when no context was set.
        if (this.context == null) return "";
        return TransactionRequestReflector.getInstance().getSimpleClassName(this.context);
    }

    @Override
    public String getContextClassName() {
        if (this.context == null) return "";
        return TransactionRequestReflector.getInstance().getClassName(this.context);
    }

    @Override
    public String getPath() {
        if (this.path != null) return this.path;
        try {
            // The four names in lookupPath are passed to getValueByPath to reach the path from the
            // target. On failure messages[5] is cached as the path, so the lookup is not retried
            // until reset; a null result is not cached and is looked up again.
            this.path = (String) ReflectionUtil.getValueByPath(this.target, lookupPath);
        } catch (ReflectionException2 ex) {
            if (!ex.isLogged()) {
                logger.error(messages[6], ex);
            }
            this.path = messages[5];
        }
        return this.path;
    }

    @Override
    public String getHost() {
        // getHost and getRemoteHost both return the host read in setContext, which may be null.
        return this.host;
    }

    @Override
    public String getRemoteHost() {
        return this.host;
    }

    private void resolveHostPort() {
        boolean bl = AgentFlags.flag;
        // Every path below that returns normally sets both cachedName and cachedPort, so a
        // non-null name also means the port is ready.
        if (this.cachedName != null) return;
        try {
            String string = (String) ReflectionUtil.getValue(this.target, messages[0]);
            if (logger.isDebugEnabled()) {
                logger.debug(messages[1] + string);
            }
            String[] stringArray = string.split("");
            if (stringArray.length > 0) {
                this.cachedName = stringArray[0];
                if (bl) {
                    this.cachedName = fallbackValue;
                }
            } else {
                this.cachedName = fallbackValue;
            }
            if (stringArray.length >= 2) {
                this.cachedPort = StringUtils.parseInt(stringArray[1], -1);
                if (!bl) return;
            }
            this.cachedPort = -1;
            return;
        } catch (ReflectionException2 ex) {
            // On a reflection failure the name falls back to fallbackValue and the port to -1, the
            // same value as unsetPort.
            this.cachedName = fallbackValue;
            this.cachedPort = -1;
            if (!logger.isDebugEnabled()) return;
            logger.debug(messages[2], ex);
        }
    }

    @Override
    public String getServerName() {
        if (this.cachedName != null) return this.cachedName;
        // The first call runs resolveHostPort, which also fills cachedPort.
        this.resolveHostPort();
        return this.cachedName;
    }

    @Override
    public int getServerPort() {
        // cachedPort is an Integer, so null means not yet resolved, unlike the -1 set on failure.
        if (this.cachedPort != null) return this.cachedPort;
        this.resolveHostPort();
        return this.cachedPort;
    }

    @Override
    public String getProperty(String string) {
        return this.loadProperties().get(string);
    }

    @Override
    public List<String> getPropertyNames() {
        // Returns a new list of the keys, so callers can change it without touching the cached
        // map.
        return new ArrayList<String>(this.loadProperties().keySet());
    }

    private String cachedName;
    private Map<String, String> properties;
    private Integer cachedPort;
    private String host;
    private String path;
    private static final String[] lookupPath;
    private static final int unsetPort = -1;

    /**
     * XORs a one-character input with 26; input of any other length is returned unchanged.
     */
    private static char[] unmask(String string) {
        char[] c;
        char[] arrc = c = string.toCharArray();
        if (arrc.length == 1) {
            int n = 0;
            arrc[n] = (char) (arrc[n] ^ 26);
        }
        return arrc;
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(char[] c) {
        int n = c.length;
        char[] c2 = c;
        for (int i = 0; n > i; ++i) {
            int n2 = i;
            char[] c3 = c2;
            int n3 = n2;
            char c4 = c3[n3];
            int key;
            // The key cycles every five characters: index 1 uses 14, and index 6 uses 14 again,
            // since 6 % 5 is 1.
            switch (i % 5) {
                case 0: {
                    key = 1;
                    break;
                }
                case 1: {
                    key = 14;
                    break;
                }
                case 2: {
                    key = 43;
                    break;
                }
                case 3: {
                    key = 22;
                    break;
                }
                default: {
                    key = 26;
                }
            }
            c3[n3] = (char) (c4 ^ key);
        }
        return new String(c2).intern();
    }

    static {
        // The eight message slots match messages[0] to [7]; the fallback value is decoded first
        // and lookupPath last, after the logger.
        String[] stringArray = new String[8];
        fallbackValue = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        stringArray[0] = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        stringArray[1] = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        stringArray[2] = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        stringArray[3] = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        stringArray[4] = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        stringArray[5] = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        stringArray[6] = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        stringArray[7] = WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""));
        messages = stringArray;
        logger = Logger.getLogger(WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask("")));
        lookupPath = new String[]{WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask("")), WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask("")), WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask("")), WebServiceRequestInfo.decode(WebServiceRequestInfo.unmask(""))};

    }
}
