/*
 * Reads HTTP request details out of framework objects by reflection, using field and member names
 * held in the STRINGS table, and wraps them for the transaction monitor. Most getters first read
 * the STRINGS[5] field of the passed object as the request and then read further fields from it,
 * so they share one navigation path. Host string and port come from a nested address object
 * through readStringField and readIntField, which substitute a fallback string or -1 when a level
 * is null. Session and other values live in a collection read from STRINGS[7] and are searched
 * with a ValueMatcher; setTargetField adds a session entry there only when none is found. All
 * constants are filled by the static block, which Java runs before any method here is used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestInfoExtractor {

    /**
     * Named by the first string built in the static block; also handed to ScalaStringExtractor
     * through getLogger.
     */
    private static final Logger LOGGER;

    /**
     * Class name that createInstance loads to build new session entries.
     */
    private static final String WRAPPER_CLASS_NAME;
    private static final String REQUEST_CLASS_NAME;
    /**
     * Value name that getContentLength looks up among the wrapper's entries.
     */
    public static final String REQUEST_FIELD_NAME;

    public static final Matcher2 INTERCEPTOR_LOOKUP;

    /**
     * Matcher for the session entry, built from STRINGS[11], the same name setTargetField gives
     * new entries.
     */
    private static final ValueMatcher SESSION_FIELD;

    /**
     * Per-element mappers passed to ScalaCollectionHelper.mapAll by getStringListField and
     * getRequestListField.
     */
    private static final Extractor<Object, String> STRING_MAPPER;
    private static final Extractor<Object, RequestDetails> REQUEST_MAPPER;
    /**
     * Names and log messages indexed by position; the indexes used in the methods must match the
     * assignments in the static block.
     */
    private static final String[] STRINGS;

    /**
     * Adds a session entry holding sessionId to the object's STRINGS[7] collection only when
     * getSessionId finds none, so an existing session value is never replaced. Any Throwable from
     * reading, creating or adding is logged and swallowed, so callers never see a failure.
     */
    protected static void setTargetField(Logger logger, Object object, String sessionId) {
        try {
            // Read before the check because the add below needs it; getSessionId reads the same
            // name again, through readMember.
            final Object responseWrapperObj = ReflectionUtil.readField(logger, object, STRINGS[7]);
            if (getSessionId(logger, object) != null) {
                logger.debug(STRINGS[9]);
            } else {
                ScalaCollectionHelper.add(logger, responseWrapperObj, createInstance(sessionId, STRINGS[11]));
            }
        } catch (Throwable t) {
            logger.error(STRINGS[10], t);
        }
    }

    /**
     * Loads WRAPPER_CLASS_NAME from the thread's context class loader without initializing it,
     * then calls its two-String constructor with name first and sessionId second, the reverse of
     * this method's parameter order. Throws ClassNotFoundException when the context loader cannot
     * see that class.
     */
    protected static Object createInstance(String sessionId, String name) throws ClassNotFoundException, ReflectionException2 {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final Class<?> responseWrapperClazz = Class.forName(WRAPPER_CLASS_NAME, false, loader);
        return ReflectionUtil.newInstance(responseWrapperClazz, ReflectionFlags.TWO_STRING_PARAMS, new Object[]{name, sessionId});
    }

    /**
     * Reads the request (STRINGS[5]) and then its STRINGS[14] field; String.valueOf turns a null
     * field into the text "null" instead of returning null.
     */
    protected static String getRequestUri(final Logger LOGGER, Object object) {
        final Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        return String.valueOf(ReflectionUtil.readField(LOGGER, requestObject, STRINGS[14]));
    }

    protected static String getRequestMethod(final Logger LOGGER, Object object) {
        final Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        return String.valueOf(requestObject);
    }

    /**
     * Gathers host, address host string, port, a composite id and protocol into one HttpIdentity.
     * requestObject must be non-null, because its toString becomes part of the id.
     */
    public static HttpIdentity buildTransactionInfo(final Logger LOGGER, Object object) {
        boolean counting = AgentCounters.flag;
        final Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        final String hostHeader = getNamedProperty(LOGGER, requestObject, STRINGS[17]);
        final String host;
        // When StringUtils.isEmpty reports the header empty, host falls back to STRINGS[18], the
        // same text that starts the id.
        if (StringUtils.isEmpty(hostHeader)) {
            host = STRINGS[18];
        } else {
            host = hostHeader;
        }
        Object remoteAddrObject = ReflectionUtil.readField(LOGGER, requestObject, STRINGS[13]);
        // A null address is only logged and processing goes on; the helpers below receive it as
        // is.
        if (remoteAddrObject == null) {
            LOGGER.debug(STRINGS[12]);
        }
        String name = readStringField(LOGGER, remoteAddrObject);
        int key = readIntField(LOGGER, remoteAddrObject);
        // The id joins, in this order, the STRINGS[18] prefix, the host string, the port and the
        // request's text; a port that could not be read shows up in it as -1.
        String id = STRINGS[18] + name + "" + key + requestObject.toString();
        // Protocol comes from STRINGS[3]; getParameterValues and getHeaderNames read the same
        // field to get the object they query.
        Object protocol = ReflectionUtil.readField(LOGGER, requestObject, STRINGS[3]);
        HttpIdentity httpIdentity = new HttpIdentity(host, name, key, id, String.valueOf(protocol));
        if (counting) {
            AgentCounters.counter++;
        }
        return httpIdentity;
    }

    /**
     * Same path as buildTransactionInfo, but returns only the host string of the address object.
     */
    protected static String getAddressName(Logger LOGGER, Object object) {
        final Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        final Object remoteAddrObject = ReflectionUtil.readField(LOGGER, requestObject, STRINGS[13]);
        if (remoteAddrObject == null) {
            LOGGER.debug(STRINGS[12]);
        }
        return readStringField(LOGGER, remoteAddrObject);
    }

    /**
     * Port of the address object, or -1 when readIntField finds no port value.
     */
    protected static int getRequestPort(final Logger LOGGER, Object object) {
        final Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        final Object remoteAddrObject = ReflectionUtil.readField(LOGGER, requestObject, STRINGS[13]);
        if (remoteAddrObject == null) {
            LOGGER.debug(STRINGS[12]);
        }
        return readIntField(LOGGER, remoteAddrObject);
    }

    /** The host that the request names, as its identity reads it. */
    protected static String getRequestHost(final Logger LOGGER, Object object) {
        final Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        return getNamedProperty(LOGGER, requestObject, STRINGS[17]);
    }

    /**
     * Server name is the same read as getRequestHost; no separate server field is consulted.
     */
    protected static String getServerName(final Logger LOGGER, Object object) {
        return getRequestHost(LOGGER, object);
    }

    /**
     * Server port and local port both delegate to getRequestPort, so all three return the same
     * address port.
     */
    protected static int getServerPort(final Logger LOGGER, Object object) {
        return getRequestPort(LOGGER, object);
    }

    protected static int getLocalPort(final Logger LOGGER, Object object) {
        return getRequestPort(LOGGER, object);
    }

    /** The request's URL: the identity of its HTTP call. */
    protected static String getRequestURL(final Logger LOGGER, Object object) {
        // Builds a full HttpIdentity on every call, repeating each reflective read of
        // buildTransactionInfo just to return the identity.
        return buildTransactionInfo(LOGGER, object).getIdentity();
    }

    protected static int getContentLength(final Logger LOGGER, Object object) {
        // Looked up by REQUEST_FIELD_NAME among the STRINGS[7] entries; 0 is the fallback handed
        // to StringUtils.toInt.
        final String value = getFieldValue(LOGGER, object, REQUEST_FIELD_NAME);
        return StringUtils.toInt(value, 0);
    }

    protected static String getRequestProtocol(Logger LOGGER, Object object) {
        // Same two reads as the protocol part of buildTransactionInfo, without building the
        // identity.
        return String.valueOf(ReflectionUtil.readField(LOGGER, ReflectionUtil.readField(LOGGER, object, STRINGS[5]), STRINGS[3]));
    }

    /**
     * Calls the one-String method STRINGS[4] on the request's STRINGS[3] object with the parameter
     * name and converts the result to a String array.
     */
    protected static String[] getParameterValues(Logger LOGGER, Object object, String parameterName) {
        Object paramsObject = null;
        Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        Object requestLineObject = ReflectionUtil.readField(LOGGER, requestObject, STRINGS[3]);
        try {
            paramsObject = ReflectionUtil.invoke(requestLineObject, STRINGS[4], ReflectionFlags.ONE_STRING, new Object[]{parameterName});
        } catch (ReflectionException2 e) {
            // A missing method is not treated as an error: paramsObject stays null and is still
            // passed to toTypedArray. Any other reflection failure is logged and null is returned.
            if (!e.isNoSuchMember()) {
                LOGGER.error(STRINGS[2], e);
                return null;
            }
        }
        return ScalaCollectionHelper.toTypedArray(LOGGER, paramsObject, String.class);
    }

    /**
     * Reads the STRINGS[24] collection from the request's STRINGS[3] object and returns its names
     * as a set, so a name that appears twice is returned once.
     */
    protected static Set<String> getHeaderNames(Logger LOGGER, Object object) {
        boolean flag = AgentCounters.flag;
        Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        Object requestLineObject = ReflectionUtil.readField(LOGGER, requestObject, STRINGS[3]);
        final Object headers = ReflectionUtil.readField(LOGGER, requestLineObject, STRINGS[24]);
        String[] names = ScalaCollectionHelper.toTypedArray(LOGGER, headers, String.class);
        final List<String> list = Arrays.asList(names);
        final Set<String> set = new HashSet<String>(list);
        if (AgentCounters.counter != 0) {
            AgentCounters.flag = !flag;
        }
        return set;
    }

    /**
     * Follows two fields, STRINGS[20] and then STRINGS[23], and returns STRINGS[21] when either
     * level is null, so callers get a fixed fallback instead of null. A non-String inner value
     * makes the cast throw ClassCastException.
     */
    private static String readStringField(Logger LOGGER, Object object) {
        final Object inetSocketAddress = ReflectionUtil.readField(LOGGER, object, STRINGS[20]);
        if (inetSocketAddress == null) {
            LOGGER.debug(STRINGS[19]);
            return STRINGS[21];
        } else {
            final String hostString = (String) ReflectionUtil.readField(LOGGER, inetSocketAddress, STRINGS[23]);
            if (hostString == null) {
                LOGGER.debug(STRINGS[22]);
                return STRINGS[21];
            }
            return hostString;
        }
    }

    /**
     * Returns -1 when the STRINGS[26] field is null, and buildTransactionInfo then carries -1 as
     * the port. A non-null value must be an Integer, or the cast throws.
     */
    private static int readIntField(Logger LOGGER, Object object) {
        final Object inetSocketAddress = ReflectionUtil.readField(LOGGER, object, STRINGS[26]);
        if (inetSocketAddress == null) {
            LOGGER.debug(STRINGS[25]);
            return -1;
        } else {
            return (Integer)inetSocketAddress;
        }
    }

    /**
     * Same read as getRequestHost.
     */
    public static String getRequestName(final Logger LOGGER, Object object) {
        Object requestObject = ReflectionUtil.readField(LOGGER, object, STRINGS[5]);
        return getNamedProperty(LOGGER, requestObject, STRINGS[17]);
    }

    /**
     * Requires params to hold at least two elements, as params[1] is read without a length check;
     * returns the STRINGS[15] field of that element.
     */
    protected static Object getSecondArgumentValue(Logger LOGGER, Object[] params) {
        Object secondParam = params[1];
        return ReflectionUtil.readField(LOGGER, secondParam, STRINGS[15]);
    }

    /**
     * Returns null, after a debug log, for a null or empty array; otherwise returns the first
     * element as is.
     */
    protected static Object getFirstArgument(Logger LOGGER, Object[] params) {
        if (params == null || params.length < 1) {
            LOGGER.debug(STRINGS[1]);
            return null;
        }
        return params[0];
    }

    protected static String getSessionId(final Logger LOGGER, Object wrapper) {
        return findMatchingValue(LOGGER, wrapper, SESSION_FIELD);
    }

    /**
     * Builds a new ValueMatcher on each call, whereas getSessionId reuses SESSION_FIELD.
     */
    protected static String getFieldValue(final Logger LOGGER, Object wrapper, String value) {
        return findMatchingValue(LOGGER, wrapper, new ValueMatcher(value));
    }

    protected static List<String> getStringListField(Logger LOGGER, Object object) {
        Object target = ReflectionUtil.readMember(LOGGER, object, STRINGS[7]);
        // ScalaStringExtractor returns null for an element that is not of its expected class.
        return ScalaCollectionHelper.mapAll(LOGGER, target, STRING_MAPPER);
    }

    protected static List<RequestDetails> getRequestListField(Logger LOGGER, Object object) {
        // Unlike the string list, this reads the STRINGS[0] field and maps it with
        // ObjectRequestExtractor.
        Object target = ReflectionUtil.readField(LOGGER, object, STRINGS[0]);
        return ScalaCollectionHelper.mapAll(LOGGER, target, REQUEST_MAPPER);
    }

    /**
     * Searches the wrapper's STRINGS[7] collection for the first entry the matcher accepts and
     * returns that entry's STRINGS[6] value. No match gives null; the matcher is logged only when
     * debug is on, so its text is not built otherwise.
     */
    private static String findMatchingValue(final Logger LOGGER, Object wrapper, ValueMatcher valueMatcher) {
        final Object listObj = ReflectionUtil.readMember(LOGGER, wrapper, STRINGS[7]);
        final Object keyValuePair = ScalaCollectionHelper.findFirst(LOGGER, listObj, valueMatcher);
        if (keyValuePair == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(STRINGS[8] + valueMatcher);
            }
            return null;
        } else {
            return getNamedProperty(LOGGER, keyValuePair, STRINGS[6]);
        }
    }

    protected static String getStringProperty(Logger LOGGER, Object httpStreamRequest) {
        final Object httpStreamRequestUri = ReflectionUtil.readField(LOGGER, httpStreamRequest, STRINGS[16]);
        // String.valueOf gives the text "null", not null, when the STRINGS[16] field is null.
        return String.valueOf(httpStreamRequestUri);
    }

    private static String getNamedProperty(Logger LOGGER, Object keyValuePair, String propertyName) {
        // The value read is cast to String, so a field holding another type throws
        // ClassCastException.
        return (String) ReflectionUtil.readField(LOGGER, keyValuePair, propertyName);
    }

    static Logger getLogger() {
        // Shared so that ScalaStringExtractor logs under this class's logger.
        return LOGGER;
    }

    static String getStringValue(final Logger LOGGER, Object obj, String name) {
        return getNamedProperty(LOGGER, obj, name);
    }

    /**
     * First step of decoding an obfuscated string constant.
     */
    private static char[] toXoredChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input has its char flipped here; longer inputs pass to
        // fromXoredChars unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0xd;
        }
        return chars;
    }

    /**
     * Second step of decoding an obfuscated string constant.
     */
    private static String fromXoredChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each char is XORed with a key picked by its index modulo 5, so index 7 uses the
            // case-2 key; interning lets equal constants share one instance.
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Allocated first and sized 27 to hold the indexes 0 to 26 assigned below.
        STRINGS = new String[27];
        String s = fromXoredChars(toXoredChars(""));
        WRAPPER_CLASS_NAME = fromXoredChars(toXoredChars(""));
        REQUEST_CLASS_NAME = fromXoredChars(toXoredChars(""));
        REQUEST_FIELD_NAME = fromXoredChars(toXoredChars(""));
        STRINGS[0] = fromXoredChars(toXoredChars(""));
        STRINGS[1] = fromXoredChars(toXoredChars(""));
        STRINGS[2] = fromXoredChars(toXoredChars(""));
        STRINGS[3] = fromXoredChars(toXoredChars(""));
        STRINGS[4] = fromXoredChars(toXoredChars(""));
        STRINGS[5] = fromXoredChars(toXoredChars(""));
        STRINGS[6] = fromXoredChars(toXoredChars(""));
        STRINGS[7] = fromXoredChars(toXoredChars(""));
        STRINGS[8] = fromXoredChars(toXoredChars(""));
        STRINGS[9] = fromXoredChars(toXoredChars(""));
        STRINGS[10] = fromXoredChars(toXoredChars(""));
        STRINGS[11] = fromXoredChars(toXoredChars(""));
        STRINGS[12] = fromXoredChars(toXoredChars(""));
        STRINGS[13] = fromXoredChars(toXoredChars(""));
        STRINGS[14] = fromXoredChars(toXoredChars(""));
        STRINGS[15] = fromXoredChars(toXoredChars(""));
        STRINGS[16] = fromXoredChars(toXoredChars(""));
        STRINGS[17] = fromXoredChars(toXoredChars(""));
        STRINGS[18] = fromXoredChars(toXoredChars(""));
        STRINGS[19] = fromXoredChars(toXoredChars(""));
        STRINGS[20] = fromXoredChars(toXoredChars(""));
        STRINGS[21] = fromXoredChars(toXoredChars(""));
        STRINGS[22] = fromXoredChars(toXoredChars(""));
        STRINGS[23] = fromXoredChars(toXoredChars(""));
        STRINGS[24] = fromXoredChars(toXoredChars(""));
        STRINGS[25] = fromXoredChars(toXoredChars(""));
        STRINGS[26] = fromXoredChars(toXoredChars(""));
        LOGGER = Logger.getLogger(s);
        INTERCEPTOR_LOOKUP = new ObjectRequestLookup();
        // Must follow the STRINGS[11] assignment, otherwise the matcher would be built from null.
        SESSION_FIELD = new ValueMatcher(STRINGS[11]);
        STRING_MAPPER = new ScalaStringExtractor();
        REQUEST_MAPPER = new ObjectRequestExtractor();
    }
}
