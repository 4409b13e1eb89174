package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.QueryStringCodec;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReflectiveRequestAccessor implements HttpRequestAccessor {
    private static Logger logger;
    
    private static final ReflectiveRequestAccessor instance;
    
    protected static final String defaultValue;
    
    private static final String[] strings;


    public static final ReflectiveRequestAccessor getInstance() {
        return instance;
    }

    public String getClassName(Object request) {
        return request.getClass().getName();
    }

    public String getSimpleClassName(Object request) {
        return request.getClass().getSimpleName();
    }

    public String getDisplayName(Object request) {
        return strings[7];
    }

    public String getDetail(Object request) {
        return "";
    }

    public int getIntDescriptor(Object request) {
        return -1;
    }

    public int getNonNegativeCount(Object request) {
        return 0;
    }

    public String getSummary(Object request) {
        String label = strings[9];
        String field = strings[8];
        return readStringField(logger, request, label, field);
    }

    public String getRequestLabel(Object request) {
        return "";
    }

    public String getSessionId(Object request) {
        return "";
    }

    public String getUserId(Object request) {
        return "";
    }

    public String getRemoteHost(Object request) {
        return "";
    }

    public String getServerName(Object request) {
        return strings[20];
    }

    public String getPath(Object request) {
        return "";
    }

    public String getQueryString(Object request) {
        return "";
    }

    public int getServerPort(Object request) {
        return -1;
    }

    public String getMethodString(Object request) {
        return "";
    }

    public int getContentLength(Object request) {
        return -1;
    }

    public String getProtocol(Object request) {
        return "";
    }

    public String getDescription(Object request) {
        return getSummary(request);
    }

    public String getReferrer(Object request) {
        return "";
    }

    public String getUserAgent(Object request) {
        return "";
    }

    public String[] getStringArrayProperty(Object request, String key) {
        return null;
    }

    public Set<String> getParameterNames(Object request) {
        return null;
    }

    public Map<String, String[]> getParameterMap(Object request) {
        return null;
    }

    public List<RequestDetails> getCookies(Object request) {
        Logger currentLogger = logger;
        
        Map<String, RequestDetails> cookieMap = loadCookies(currentLogger, request);
        
        if (cookieMap != null) {
            return new ArrayList<RequestDetails>(cookieMap.values());
        }
        return null;
    }

    public Enumeration<String> getEnumerationProperty(Object request, String name) {
        String header = getHeader(request, name);
        Collection<String> values = com.fenvetra.ee.util.string.StringUtils.splitToList(header);
        return Collections.enumeration(values);
    }

    public String getHeader(Object request, String name) {
        boolean flag = AgentFlags.branchFlag != 0;
        
        String header = null;
        
        Logger currentLogger = logger;
        Object requestObject = request;
        Map<String, String> headerMap = collectHeaders(currentLogger, requestObject);
        
        header = headerMap.get(name);
        if (header == null) {
            Map<String, RequestDetails> cookieMap = loadCookies(currentLogger, requestObject);
            RequestDetails cookie = cookieMap != null ? cookieMap.get(name) : null;
            if (cookie != null) {
                header = cookie.getMethodName();
            }
        }
        
        // shared control-flow flag bookkeeping
        if (AgentFlags.counter != 0) {
            AgentFlags.branchFlag = flag ? 0 : 1;
        }
        return header;
    }

    public Set<String> getHeaderNames(Object request) {
        Logger currentLogger = logger;
        Object requestObject = request;
        Map<String, String> headerMap = collectHeaders(currentLogger, requestObject);
        return new LinkedHashSet<String>(headerMap.keySet());
    }

    /** @return the values of the request's headers */
    public List<String> getHeaderValues(Object request) {
        return new ArrayList<String>(collectHeaders(logger, request).values());
    }

    /** @return the request's URI, read as {@link #getRequestUri(Logger, Object)} reads it */
    public String getRequestUri(Object request) {
        return getRequestUri(logger, request);
    }

    /* The request of this accessor carries no servlet context, local endpoint, path info or nested beans. */
    public String getContextPath(Object request) {
        return "";
    }

    public String getScheme(Object request) {
        return "";
    }

    public int getLocalPort(Object request) {
        return -1;
    }

    public String getLocalName(Object request) {
        return "";
    }

    public String getPathInfo(Object request) {
        return "";
    }

    public String getLocalAddress(Object request) {
        return "";
    }

    public String getNestedProperty(Object request, String property) {
        return "";
    }

    public String getNestedClassName(Object request, String nestedProperty) {
        return "";
    }

    public String getHeaderValue(Object argument, String name) {
        String header = getHeader(argument, name);
        return header;
    }

    public String getPropertyString(Object argument, String name) {
        String header = getHeader(argument, name);
        return header;
    }

    public Enumeration<String> getAttributeNames(Object request) {
        return null;
    }

    public Map<String, String> getAttributes(Object request) {
        return null;
    }

    public void setProperty(Object request, String key, Object value) {
    }

    public String getStringProperty(Object argument, String name) {
        String header = getHeader(argument, name);
        return header;
    }

    public Map<String, RequestDetails> loadCookies(Logger logger, Object request) {
        try {
            Object requestObject = request;
            String cookieFieldName = strings[19];
            String cookieValue = (String) ReflectionUtil.getValue(requestObject, cookieFieldName);
            return QueryStringCodec.parseQuery(cookieValue);
        } catch (ReflectionException ex) {
            if (ex.isSuppressed()) ; else {
                logger.warn(strings[18] + ex.getMessage(), ex);
            }
        }
        return null;
    }

    public static Object readRequestField(Logger logger, Object httpRequest) {
        Object retVal = null;
        try {
            String methodName = strings[10];
            Object ret = ReflectionUtil.getValue(httpRequest, methodName);
            retVal = ret;
        } catch (ReflectionException e) {
            if (e.isSuppressed()) ; else {
                logger.error(strings[11], e);
            }
        }
        return retVal;
    }

    public static Object readRequestObject(Logger logger, Object request) {
        Object ret = null;
        try {
            ret = ReflectionUtil.getValueOrNull(request, strings[5]);
            if (ret == null) {
                ret = ReflectionUtil.getValue(request, strings[4]);
            }
        } catch (ReflectionException ex) {
            if (ex.isSuppressed()) ; else {
                logger.error(strings[3], ex);
            }
        }
        return ret;
    }

    private static String readStringField(Logger logger, Object request, String fieldName, String childField) {
        String value = null;
        try {
            value = (String) ReflectionUtil.getValue(request, childField);
        } catch (ReflectionException reflectionException) {
            if (reflectionException.isSuppressed()) return value;
            String errTmpl = strings[17];
            String errMsg = errTmpl + fieldName + " " + reflectionException.getMessage();
            Throwable throwable = reflectionException.getCause();
            logger.warn(errMsg, throwable);
            return value;
        }
        return value;
    }

    public static String getRequestUri(Logger logger, Object request) {
        String uri = null;
        uri = readPrimaryUri(request);
        if (uri != null) return uri;

        uri = readFallbackUri(request);
        if (uri != null) return uri;
        
        logger.warn(strings[0]);
        return uri;
    }

    private static String readPrimaryUri(Object request) {
        StringBuilder primary = new StringBuilder();
        primary = primary.append(strings[2]);
        primary = primary.append(strings[1]);
        String requestStr = primary.append("").toString();
        String uri = (String) ReflectionUtil.getValueOrNull(request, requestStr);
        return uri;
    }

    private static String readFallbackUri(Object request) {
        String uri = strings[6];
        StringBuilder fallback = new StringBuilder(uri);
        String value = strings[1];
        fallback = fallback.append(value);
        value = "";
        String reqStr = fallback.append(value).toString();
        uri = (String) ReflectionUtil.getValueOrNull(request, reqStr);
        return uri;
    }

    private static void copyHeaders(Logger logger, Map<String, String> map, Object request, String headerListField, String headerPrefix) {
        boolean flag = AgentFlags.branchFlag != 0;
        Object headerValuesObj = null;
        Object headerNamesObj = ReflectionUtil.getValueOrNull(request, headerListField);
        if (headerNamesObj != null) {
            Set headerNames = (Set)headerNamesObj;
            Iterator iterator = headerNames.iterator();
            do {
                if (iterator.hasNext()) ; else {
                    return;
                }
                String name = (String)iterator.next();
                String headerFullName = headerPrefix + "" + name + "";
                headerValuesObj = ReflectionUtil.getValueOrNull(request, headerFullName);
                if (headerValuesObj != null) {
                    List<String> values = (List)headerValuesObj;
                    String valueStr = com.fenvetra.ee.util.string.StringUtils.join(values);
                    map.put(name, valueStr);
                }
            } while (!flag);
        }
    }

    public static Map<String, String> collectHeaders(Logger logger, Object request) {
        boolean flag = AgentFlags.branchFlag != 0;
        Map<String, String> headerMap = new HashMap<String, String>();
        String list = strings[16];
        String header = strings[12];
        copyHeaders(logger, headerMap, request, list, header);
        if (headerMap.isEmpty()) {
            list = strings[15];
            header = strings[14];
            copyHeaders(logger, headerMap, request, list, header);
            if (headerMap.isEmpty()) {
                logger.warn(strings[13]);
            }
        }
        // shared control-flow flag bookkeeping
        if (flag) {
            int count = AgentFlags.counter;
            AgentFlags.counter = ++count;
        }
        return headerMap;
    }

    // Single-character strings get an extra XOR on their only char before decoding.
    private static char[] toCharArray(String string) {
        char c;
        char[] charArray = string.toCharArray();
        int n = charArray.length;
        if (n == 1) {
            c = '\u0000';
            charArray[c] = (char)(charArray[c] ^ 117);
        }
        return charArray;
    }

    // XOR-decodes an embedded string with a five-value repeating key.
    private static String decode(char[] cArray) {
        int n = cArray.length;
        int n2 = 0;
        char[] cArray2 = cArray;
        while (n > n2) {
            int key;
            block8 : {
                switch (n2 % 5) {
                    case 0: {
                        key = 65;
                        break block8;
                    }
                    case 1: {
                        key = 8;
                        break block8;
                    }
                    case 2: {
                        key = 36;
                        break block8;
                    }
                    case 3: {
                        key = 109;
                        break block8;
                    }
                }
                key = 117;
            }
            cArray2[n2] = (char)(cArray2[n2] ^ key);
            n2 = ++n2;
        }
        String interned = new String(cArray2).intern();
        return interned;
    }

    static {
        strings = new String[]{ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")), ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray(""))};
        logger = Logger.getLogger(ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray("")));
        instance = new ReflectiveRequestAccessor();
        defaultValue = ReflectiveRequestAccessor.decode(ReflectiveRequestAccessor.toCharArray(""));
    }
}
