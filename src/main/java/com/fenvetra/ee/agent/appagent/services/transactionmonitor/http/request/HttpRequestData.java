package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkTransaction;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.string.StringMatcher;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpRequestData extends AbstractTransactionData implements NetworkEndpoint, TransactionContext4
{
    private static final Logger LOGGER;
    protected String className;
    private String displayName;
    protected String path;
    private String queryString;
    protected String serverName;
    private String description;

    private int intDescriptor;
    protected String protocol;
    private String remoteHost;
    private List<RequestDetails> cookies;
    private Set<String> headerNames;
    private String requestUri;
    private String reserved;
    private String localName;
    private String pathInfo;
    private String localAddress;
    private int nonNegativeCount;
    private String contextPath;
    private int serverPort;
    private String scheme;
    private int localPort;
    protected String requestKey;
    protected Class targetClass;
    protected Object target;
    protected Object request;
    public boolean enabled;
    public boolean consumed;
    private boolean eumEnabled;
    private boolean transientDiscovery;
    public static final String STRING_3;
    public static final String STRING_4;
    public static final String STRING_2;
    public static final String STRING_5;
    public static final String STRING_1;
    private static final Set<String> EMPTY_SET;
    private boolean resolved;
    private static String[][] REPLACEMENTS;
    private Map<String, String[]> parameterMap;
    private static final Map<String, Character> CHAR_ESCAPES;
    private RequestParamReader paramReader;
    private boolean parsed;
    protected HttpRequestAccessor accessor;
    protected HttpResponseWriter writer;
    private Object response;
    private int responseSize;
    private final TransactionMonitor services;
    private final HttpRequestAccessor defaultAccessor;
    private static final String[] STRINGS;
    
    static {
        final String[] strings = new String[18];
        STRING_1 = decodeString(decodeString(""));
        STRING_2 = decodeString(decodeString(""));
        STRING_3 = decodeString(decodeString(""));
        STRING_4 = decodeString(decodeString(""));
        STRING_5 = decodeString(decodeString(""));
        strings[0] = decodeString(decodeString(""));
        strings[1] = decodeString(decodeString(""));
        strings[2] = decodeString(decodeString(""));
        strings[3] = decodeString(decodeString(""));
        strings[4] = decodeString(decodeString(""));
        strings[5] = decodeString(decodeString(""));
        strings[6] = decodeString(decodeString(""));
        strings[7] = decodeString(decodeString(""));
        strings[8] = decodeString(decodeString(""));
        strings[9] = decodeString(decodeString(""));
        strings[10] = decodeString(decodeString(""));
        strings[11] = decodeString(decodeString(""));
        strings[12] = decodeString(decodeString(""));
        strings[13] = decodeString(decodeString(""));
        strings[14] = decodeString(decodeString(""));
        strings[15] = decodeString(decodeString(""));
        strings[16] = decodeString(decodeString(""));
        strings[17] = decodeString(decodeString(""));
        STRINGS = strings;
        LOGGER = Logger.getLogger(decodeString(decodeString("")));
        EMPTY_SET = CollectionUtil.emptySet();
        REPLACEMENTS = new String[][] { { decodeString(decodeString("")), " " }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" }, { decodeString(decodeString("")), "" } };
        CHAR_ESCAPES = buildCharEscapes();
    }
    
    private static Map<String, Character> buildCharEscapes() {
        final Map<String, Character> map = new HashMap<String, Character>();
        map.put(HttpRequestData.STRINGS[2], '<');
        map.put(HttpRequestData.STRINGS[1], '>');
        map.put(HttpRequestData.STRINGS[4], '\"');
        map.put(HttpRequestData.STRINGS[3], '\'');
        return map;
    }
    
    public HttpRequestData() {
        this(TransactionRequestReflector.getInstance(), TransactionMonitorAgentService.getTransactionMonitor());
    }
    
    public HttpRequestData(final HttpRequestAccessor accessor, final TransactionMonitor services) {
        this.accessor = accessor;
        this.services = services;
        this.writer = RequestDataInjector.getInstance();
        this.defaultAccessor = TransactionRequestReflector.getInstance();
    }
    
    public HttpRequestData init(final Object targetObj, final Object requestObj, final String requestKey, final HttpRequestAccessor accessor, final HttpResponseWriter writer) {
        this.accessor = accessor;
        this.writer = writer;
        return this.init(targetObj, requestObj, requestKey);
    }
    
    public HttpRequestData init(final Object targetObj, final Object requestObj, final String requestKey) {
        this.targetClass = requestObj.getClass();
        this.target = requestObj;
        this.request = targetObj;
        this.requestKey = requestKey;
        this.paramReader = new RequestParamReader(targetObj);
        final boolean servletRequest = targetObj instanceof IHttpServletRequest;
        if (servletRequest) {
            final IHttpServletRequest request = (IHttpServletRequest)targetObj;
            this.accessor = new ReflectionAccess(request, HttpRequestData.LOGGER);
        }
        if (HttpRequestData.LOGGER.isDebugEnabled()) {
            HttpRequestData.LOGGER.debug(String.format(HttpRequestData.STRINGS[9], targetObj, servletRequest ? HttpRequestData.STRINGS[8] : HttpRequestData.STRINGS[10]));
        }
        return this;
    }
    
    @Override
    public void reset() {
        final int n = AgentFlags.maskValue;
        this.className = null;
        this.displayName = null;
        this.path = null;
        this.queryString = null;
        this.serverName = null;
        this.description = null;
        this.intDescriptor = 0;
        this.protocol = null;
        this.remoteHost = null;
        this.cookies = null;
        this.headerNames = null;
        this.requestUri = null;
        this.reserved = null;
        this.localName = null;
        this.pathInfo = null;
        this.localAddress = null;
        this.nonNegativeCount = 0;
        this.contextPath = null;
        this.serverPort = 0;
        this.scheme = null;
        this.localPort = 0;
        this.requestKey = null;
        this.targetClass = null;
        this.target = null;
        this.request = null;
        if (this.accessor instanceof ReflectionAccess) {
            this.accessor = this.defaultAccessor;
        }
        this.enabled = false;
        this.consumed = false;
        this.parameterMap = null;
        this.resolved = false;
        this.paramReader = null;
        this.parsed = false;
        if (n != 0) {
            int callCount = AgentFlags.callCount;
            ++callCount;
            AgentFlags.callCount = callCount;
        }
    }
    
    public HttpRequestAccessor getAccessor() {
        return this.accessor;
    }
    
    public HttpResponseWriter getWriter() {
        return this.writer;
    }

    /** The container's response to this request, when the agent saw it. */
    public Object getResponse() {
        return this.response;
    }

    /** The size of the response body in bytes, when it was seen. */
    public int getResponseSize() {
        return this.responseSize;
    }
    
    public String getSimpleClassName() {
        String simpleClassName = "";
        if (this.target != null) {
            simpleClassName = this.accessor.getSimpleClassName(this.target);
        }
        return simpleClassName;
    }
    
    public String getClassName() {
        if (this.target != null && this.className == null) {
            this.className = this.accessor.getClassName(this.target);
        }
        return this.className;
    }
    
    public Object getRequest() {
        return this.request;
    }
    
    public String getDisplayName() {
        final String p = this.getPath();
        String displayName;
        if (StringUtils.isNotEmpty(p) && p.endsWith(HttpRequestData.STRINGS[5])) {
            displayName = p.substring(p.lastIndexOf(47) + 1);
        }
        else {
            if (this.displayName == null) {
                this.displayName = this.accessor.getDisplayName(this.target);
            }
            displayName = this.displayName;
        }
        return displayName;
    }
    
    public String getServerName() {
        if (this.serverName == null) {
            this.serverName = this.accessor.getServerName(this.request);
        }
        return this.serverName;
    }
    
    public String getPath() {
        if (this.path == null) {
            this.path = this.accessor.getPath(this.request);
        }
        return this.path;
    }
    
    public String getQueryString() {
        if (this.queryString == null) {
            this.queryString = this.accessor.getQueryString(this.request);
        }
        return this.queryString;
    }
    
    public String getProtocol() {
        if (this.protocol == null) {
            this.protocol = this.accessor.getProtocol(this.request);
        }
        return this.protocol;
    }
    
    public String getRemoteHost() {
        if (this.remoteHost == null) {
            this.remoteHost = this.accessor.getRemoteHost(this.request);
        }
        return this.remoteHost;
    }
    
    public String getDescription() {
        if (this.description == null) {
            this.description = this.accessor.getDescription(this.request);
        }
        return this.description;
    }
    
    public int getIntDescriptor() {
        if (this.intDescriptor == 0) {
            this.intDescriptor = this.accessor.getIntDescriptor(this.request);
        }
        return this.intDescriptor;
    }
    
    public int getNonNegativeCount() {
        if (this.nonNegativeCount == 0 || this.nonNegativeCount < 0) {
            this.nonNegativeCount = this.accessor.getNonNegativeCount(this.request);
        }
        return this.nonNegativeCount;
    }
    
    public String[] getParameterValues(final String key) {
        String[] paramValues = null;
        if (this.getServerName().equals(HttpRequestData.STRINGS[0]) && !this.isResolved() && !this.services.isRecordingDisabled()) {
            paramValues = this.getParameterValuesFromMap(key);
        }
        else if (this.getHeaderNames().contains(key)) {
            paramValues = this.accessor.getStringArrayProperty(this.request, key);
        }
        return paramValues;
    }
    
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> map;
        if (this.getServerName().equals(HttpRequestData.STRINGS[0]) && !this.isResolved() && !this.services.isRecordingDisabled()) {
            map = this.getParameterMapInternal();
        }
        else {
            map = this.accessor.getParameterMap(this.request);
        }
        return map;
    }
    
    public String getRequestUri() {
        if (this.requestUri == null) {
            this.requestUri = this.accessor.getRequestUri(this.request);
        }
        return this.requestUri;
    }
    
    public String getContextPath() {
        if (this.contextPath == null) {
            this.contextPath = this.accessor.getContextPath(this.request);
        }
        return this.contextPath;
    }
    
    public int getServerPort() {
        if (this.serverPort == 0) {
            this.serverPort = this.accessor.getServerPort(this.request);
        }
        return this.serverPort;
    }
    
    public String getScheme() {
        if (this.scheme == null) {
            this.scheme = this.accessor.getScheme(this.request);
        }
        return this.scheme;
    }
    
    public int getLocalPort() {
        if (this.localPort == 0) {
            this.localPort = this.accessor.getLocalPort(this.request);
        }
        return this.localPort;
    }
    
    public NetworkTransaction getNetworkTransaction() {
        final String contextPath = this.getContextPath();
        final int serverPort = this.getServerPort();
        final String scheme = this.getScheme();
        final int localPort = this.getLocalPort();
        return new NetworkTransaction(HttpRequestData.STRINGS[6], contextPath, serverPort, scheme, localPort, this.getClassName());
    }
    
    public String getLocalName() {
        if (this.localName == null) {
            this.localName = this.accessor.getLocalName(this.request);
        }
        return this.localName;
    }
    
    public String getPathInfo() {
        if (this.pathInfo == null) {
            this.pathInfo = this.accessor.getPathInfo(this.request);
        }
        return this.pathInfo;
    }
    
    public String getLocalAddress() {
        if (this.localAddress == null) {
            this.localAddress = this.accessor.getLocalAddress(this.request);
        }
        return this.localAddress;
    }
    
    public List<RequestDetails> getCookies() {
        if (this.cookies == null) {
            this.cookies = this.accessor.getCookies(this.request);
        }
        return this.cookies;
    }
    
    public String getMethodNameForClass(final String className) {
        final int n = AgentFlags.maskValue;
        final List<RequestDetails> cookies = this.getCookies();
        for (final RequestDetails requestDetails : cookies) {
            if (requestDetails.getClassName().equals(className)) {
                return requestDetails.getMethodName();
            }
            if (n != 0) {
                break;
            }
        }
        return null;
    }
    
    public String getRequestKey() {
        return this.requestKey;
    }
    
    public Object getTarget() {
        return this.target;
    }
    
    public String getTargetClassName() {
        String s = "";
        if (this.targetClass != null) {
            s = ClassLoaders.getClassName(this.targetClass);
        }
        return s;
    }
    
    public Class getTargetClass() {
        return this.targetClass;
    }
    
    public String getStringProperty(final String key) {
        return this.accessor.getStringProperty(this.request, key);
    }
    
    public Enumeration<String> getEnumerationProperty(final String key) {
        return this.accessor.getEnumerationProperty(this.request, key);
    }

    public String getHeader(final String name) {
        final Enumeration<String> values = this.getEnumerationProperty(name);
        return values != null && values.hasMoreElements() ? values.nextElement() : null;
    }
    
    /** The request's servlet-API reads that a request type of its own answers (ServletRequestAdapter); here, through the accessor where it reads them. */
    public String getTypeName() {
        return this.getSimpleClassName();
    }

    public String getDisplayType() {
        return this.getDisplayName();
    }

    public String getAuthType() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public int getContentLength() {
        return -1;
    }

    public String getParameter(final String name) {
        final String[] values = this.getParameterValues(name);
        return values != null && values.length > 0 ? values[0] : null;
    }

    public String getRemoteAddr() {
        return this.getRemoteHost();
    }

    public String getClientAddress() {
        return this.getRemoteAddr();
    }

    public String getHeaders(final String name) {
        return this.getHeader(name);
    }

    public String getDateHeader(final String name) {
        return this.getHeader(name);
    }

    public String getIntHeader(final String name) {
        return this.getHeader(name);
    }

    public Enumeration<String> getHeaderNameEnumeration() {
        return java.util.Collections.enumeration(this.getHeaderNames());
    }

    public String getHttpMethod() {
        return this.accessor.getMethodString(this.request);
    }
    
    public List<String> getHeaderValues() {
        return this.accessor.getHeaderValues(this.request);
    }
    
    public String getNestedProperty(final String key) {
        return this.accessor.getNestedProperty(this.request, key);
    }
    
    public String getPropertyString(final String key) {
        return this.accessor.getPropertyString(this.request, key);
    }
    
    public String getNestedClassName(final String key) {
        return this.accessor.getNestedClassName(this.request, key);
    }
    
    public Enumeration<String> getAttributeNames() {
        return this.accessor.getAttributeNames(this.request);
    }
    
    public Set<String> getHeaderNames() {
        if (this.headerNames == null || this.headerNames == HttpRequestData.EMPTY_SET) {
            if (!this.getServerName().equals(HttpRequestData.STRINGS[0]) || this.isResolved() || this.services.isRecordingDisabled()) {
                this.headerNames = this.accessor.getHeaderNames(this.request);
                if (AgentFlags.maskValue != 0) {
                    this.headerNames = this.getParameterNames();
                }
            }
            else {
                this.headerNames = this.getParameterNames();
            }
        }
        return this.headerNames;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    /** The request's entry point is handed on once the request has been consumed. */
    public boolean isReleasable() {
        return this.consumed;
    }

    public void setEumEnabled(final boolean eumEnabled) {
        this.eumEnabled = eumEnabled;
    }

    /** Whether the request is matched for a transient business transaction's discovery. */
    public void setTransientDiscovery(final boolean transientDiscovery) {
        this.transientDiscovery = transientDiscovery;
    }

    public boolean isConsumed() {
        return this.consumed;
    }
    
    public void setConsumed(final boolean consumed) {
        this.consumed = consumed;
    }
    
    @Override
    public String toString() {
        final int n = AgentFlags.maskValue;
        final StringBuilder sb = new StringBuilder();
        sb.append(ClassLoaders.getShortClassName(this.getClass()) + HttpRequestData.STRINGS[14]);
        sb.append(HttpRequestData.STRINGS[13]).append(this.getServerName());
        sb.append(HttpRequestData.STRINGS[17]).append(this.getClassName());
        sb.append(HttpRequestData.STRINGS[15]).append(this.getPath());
        sb.append(HttpRequestData.STRINGS[12]).append(this.getTargetClassName());
        sb.append(HttpRequestData.STRINGS[16]).append(this.getRequestKey());
        sb.append(HttpRequestData.STRINGS[11]);
        final String string = sb.toString();
        if (AgentFlags.callCount != 0) {
            final int maskValue = n + 1;
            AgentFlags.maskValue = maskValue;
        }
        return string;
    }
    
    public void setProperty(final String attribute, final Object value) {
        this.accessor.setProperty(this.request, attribute, value);
    }
    
    public boolean isResolved() {
        if (!this.resolved) {
            this.resolved = this.paramReader.tryResolve();
        }
        return this.resolved;
    }
    
    public void setResolved(final boolean resolved) {
        this.resolved = resolved;
    }
    
    public String[] getParameterValuesFromMap(final String key) {
        String[] array = null;
        if (this.getServerName().equals(HttpRequestData.STRINGS[0])) {
            this.buildParameterMap();
            if (this.parameterMap != null) {
                array = this.parameterMap.get(key);
            }
        }
        return array;
    }
    
    public Map<String, String[]> getParameterMapInternal() {
        Map parameterMap = null;
        if (this.getServerName().equals(HttpRequestData.STRINGS[0])) {
            this.buildParameterMap();
            parameterMap = this.parameterMap;
        }
        return parameterMap;
    }
    
    public Set<String> getParameterNames() {
        Set<String> emptySet = HttpRequestData.EMPTY_SET;
        if (this.getServerName().equals(HttpRequestData.STRINGS[0])) {
            this.buildParameterMap();
            if (this.parameterMap != null) {
                emptySet = new HashSet<String>(this.parameterMap.keySet());
            }
        }
        return emptySet;
    }
    
    public boolean isParsed() {
        return this.parsed;
    }
    
    public void setParsed(final boolean parsed) {
        this.parsed = parsed;
    }
    
    // Parses the path info into a name -> values map, collecting repeated names.
    private synchronized void buildParameterMap() {
        final int n = AgentFlags.maskValue;
        if (this.parameterMap == null && this.getServerName().equals(HttpRequestData.STRINGS[0])) {
            Map<String, String[]> map = null;
            final String pathInfo = this.getPathInfo();
            if (pathInfo != null) {
                map = new HashMap<String, String[]>();
                final String[] encodedParams = splitEncodedParams(pathInfo);
                for (int length = encodedParams.length, i = 0; i < length; ++i) {
                    final String[] split = StringMatcher.split(encodedParams[i], "");
                    if (split.length == 2) {
                        final String[] array = map.get(split[0]);
                        final String unescapeParam = this.unescapeParam(split[1]);
                        if (array == null) {
                            map.put(split[0], new String[] { unescapeParam });
                            if (n == 0) {
                                continue;
                            }
                        }
                        final String[] array2 = new String[array.length + 1];
                        System.arraycopy(array, 0, array2, 0, array.length);
                        array2[array2.length - 1] = unescapeParam;
                        map.put(split[0], array2);
                    }
                    if (n != 0) {
                        break;
                    }
                }
            }
            this.parameterMap = map;
        }
    }
    
    // Splits on the separator while keeping escaped sequences as part of the current segment.
    private static String[] splitEncodedParams(final String s) {
        final int n = AgentFlags.maskValue;
        final List<String> list = new ArrayList<String>();
        final StringBuilder sb = new StringBuilder(s);
        StringBuilder sb2 = null;
        int n2;
        while ((n2 = StringUtils.indexOf(sb, "")) >= 0) {
            if (sb2 == null) {
                sb2 = new StringBuilder();
            }
            if (n2 > 0) {
                sb2.append(StringUtils.prefix(sb, n2));
            }
            sb.delete(0, n2 + 1);
            if (sb.length() == 0 && n == 0) {
                break;
            }
            final int index = StringUtils.indexOf(sb, "");
            char c = '\0';
            escape:
            if (index > 0 && index <= 4) {
                final String prefix = StringUtils.prefix(sb, index);
                if (prefix.equals(HttpRequestData.STRINGS[7])) {
                    sb.delete(0, index + 1);
                    if (n == 0) {
                        break escape;
                    }
                }
                c = lookupEscape(prefix);
                if (c > '\0') {
                    sb.delete(0, index + 1);
                }
            }
            if (c > '\0') {
                sb2.append(c);
                if (n != 0) {
                    list.add(sb2.toString());
                    sb2 = null;
                }
            }
            else {
                list.add(sb2.toString());
                sb2 = null;
            }
            if (n != 0) {
                break;
            }
        }
        if (sb.length() > 0) {
            if (sb2 == null) {
                sb2 = new StringBuilder();
            }
            sb2.append(sb);
        }
        if (sb2 != null) {
            list.add(sb2.toString());
        }
        return CollectionUtil.toArray(list, new String[list.size()]);
    }
    
    private static char lookupEscape(final String key) {
        char charValue = '\0';
        final Character ch = HttpRequestData.CHAR_ESCAPES.get(key);
        if (ch != null) {
            charValue = ch;
        }
        return charValue;
    }
    
    private String unescapeParam(final String s) {
        final int n = AgentFlags.maskValue;
        String s2 = s;
        final String[][] replacements;
        final String[][] array = replacements = HttpRequestData.REPLACEMENTS;
        for (int length = replacements.length, i = 0; i < length; ++i) {
            final String[] array2 = array[i];
            s2 = StringMatcher.replace(s2, array2[0], array2[1]);
            if (n != 0) {
                break;
            }
        }
        return s2;
    }
    
    private static char[] decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= 'r';
        }
        return charArray;
    }
    
    // XORs each character with a repeating five-value key.
    private static String decodeString(final char[] array) {
        for (int index = 0; index < array.length; index++) {
            char c2;
            switch (index % 5) {
                case 0: {
                    c2 = '%';
                    break;
                }
                case 1: {
                    c2 = 'I';
                    break;
                }
                case 2: {
                    c2 = '\u000e';
                    break;
                }
                case 3: {
                    c2 = '\u001c';
                    break;
                }
                default: {
                    c2 = 'r';
                    break;
                }
            }
            array[index] = (char)(array[index] ^ c2);
        }
        return new String(array).intern();
    }
}
