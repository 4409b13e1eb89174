/*
 * Collects request data for end-user monitoring on behalf of one transaction context, reaching the
 * request only through accessor objects. recordEntryPoint attaches configuration metadata and a
 * correlation value that is rendered later. collect numbers parameter names through paramIndex
 * and, when URL filtering allows, builds per-bucket segment text that flushSegment wraps into a
 * RequestResult. applyMatches copies results whose names match a pattern. reset clears the
 * per-instance state, warnedMissingParams is shared across all instances, and several loops read
 * ControlFlags.earlyExit, which flushSegment can flip.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.EumRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestResult;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class HttpRequestDataCollector {
    private static final Logger logger;
    private final EumConfigManager configuration;
    private final TransactionContext2 context;
    /**
     * Checked by recordEntryPoint before it writes metadata; reset sets it back to false.
     */
    private boolean metadataWritten;
    /**
     * Numeric suffix for parameter keys. It starts at 0 and grows by one on each writeParam call.
     */
    int paramIndex;
    /**
     * Holds one builder per bucket name. A builder keeps its text across flushes until reset
     * clears the map.
     */
    Map<String, StringBuilder> segmentBuilders;
    /**
     * Static, so once any instance has warned, later instances log the same problem at debug level
     * instead.
     */
    private static boolean warnedMissingParams;
    
    public HttpRequestDataCollector(final EumConfigManager configuration, final TransactionContext2 context) {
        this.paramIndex = 0;
        this.segmentBuilders = new HashMap<String, StringBuilder>();
        this.configuration = configuration;
        this.context = context;
    }
    
    public void recordEntryPoint(final TransactionEntryPointType entryPointType, final Object httpRequest, final String flowMapString, final HttpRequestAccessor accessor) {
        // Nothing is recorded when the request is null or the configuration disables this entry
        // point type.
        if (httpRequest != null && this.configuration.getEntryPointFlags().isEnabled(entryPointType)) {
            if (!this.metadataWritten) {
                accessor.setProperty(httpRequest, HttpRequestDataCollector.strings[0], this.configuration.getMetadata());
            }
            // A new value object is made on each call; its text is produced only when its toString
            // runs.
            final LazyCorrelationValue correlationValue = new LazyCorrelationValue(flowMapString, this.context);
            accessor.setProperty(httpRequest, HttpRequestDataCollector.strings[1], correlationValue);
        }
    }
    
    /**
     * Checks in this order: collection disabled gives false, URL filtering off gives true, and
     * otherwise the header value is tested for containing each prefix. For example, "/shop/cart"
     * with prefixes ["/api", "/shop"] matches on the second prefix, but with earlyExit set only
     * "/api" is tried and the result is false.
     */
    boolean shouldCollect(final Object httpRequest, final HttpRequestAccessor accessor) {
        final boolean stopEarly = ControlFlags.earlyExit;
        if (!this.configuration.isCollectionEnabled()) {
            return false;
        }
        if (!this.configuration.isUrlFilterEnabled()) {
            return true;
        }
        final String requestUrl = accessor.getHeader(httpRequest, HttpRequestDataCollector.strings[3]);
        final List urlPrefixes = this.configuration.getUrlFilters();
        // A null or empty header skips the loop and falls through to false.
        if (StringUtils.isNotEmpty(requestUrl)) {
            for (final Object urlPrefix : urlPrefixes) {
                if (requestUrl.contains((String) urlPrefix)) {
                    return true;
                }
                if (stopEarly) {
                    break;
                }
            }
        }
        if (HttpRequestDataCollector.logger.isDebugEnabled()) {
            HttpRequestDataCollector.logger.debug(String.format(HttpRequestDataCollector.strings[2], ArrayFormatter.format((Object) CollectionUtil.toArray(urlPrefixes, new String[urlPrefixes.size()])), requestUrl));
        }
        return false;
    }
    
    /**
     * A null request or value records nothing. Parameter names are written when EUM is active or
     * the entry is a key, and segments are built only for non-key entries that pass shouldCollect.
     */
    public void collect(final String paramName, final Object httpRequest, final Object value, final boolean isKey, final boolean encryptMatches, final String bucket, final HttpRequestAccessor accessor, final EumRequestAccessor eumRequestAccessor) {
        if (httpRequest == null || value == null) {
            return;
        }
        if (this.isEnabled() || isKey) {
            this.writeParam(paramName, value, eumRequestAccessor);
        }
        if (!isKey && this.shouldCollect(httpRequest, accessor)) {
            this.appendSegment(httpRequest, paramName, bucket, accessor);
            this.flushSegment(value, encryptMatches, bucket, eumRequestAccessor);
        }
    }
    
    boolean isEnabled() {
        return this.configuration.isEumActive();
    }
    
    void writeParam(final String paramName, final Object httpRequest, final EumRequestAccessor accessor) {
        // The key is strings[6] followed by the current index, so the third call uses suffix 2.
        accessor.setParameter(httpRequest, HttpRequestDataCollector.strings[6] + this.paramIndex, paramName);
        ++this.paramIndex;
    }
    
    /**
     * The builder for a bucket is created on first use. While it is empty, it first receives
     * strings[4] and the length of a request header value, for example "12" for a 12-character
     * value, or nothing when the header is absent.
     */
    void appendSegment(final Object httpRequest, final String paramName, final String bucket, final HttpRequestAccessor accessor) {
        if (!this.segmentBuilders.containsKey(bucket)) {
            this.segmentBuilders.put(bucket, new StringBuilder());
        }
        final StringBuilder segmentBuilder = this.segmentBuilders.get(bucket);
        if (segmentBuilder.length() == 0) {
            final String postContent = accessor.getHeader(httpRequest, HttpRequestDataCollector.strings[5]);
            segmentBuilder.append(HttpRequestDataCollector.strings[4] + this.lengthAsString(postContent) + "");
        }
        segmentBuilder.append(paramName + "");
    }
    
    void flushSegment(final Object httpRequest, final boolean collectNonMatches, final String bucket, final EumRequestAccessor accessor) {
        final boolean stopEarly = ControlFlags.earlyExit;
        final StringBuilder segmentBuilder = this.segmentBuilders.get(bucket);
        final String fullSegment = StringUtils.substring(segmentBuilder, segmentBuilder.length() - 1);
        final RequestResult resultObject = new RequestResult(bucket, fullSegment);
        // Each flush adds a new result with limit 30 and an empty value. The builder is not
        // cleared, so a later flush for the same bucket includes the names appended earlier.
        resultObject.setLimit(30);
        resultObject.setEnabled(collectNonMatches);
        resultObject.setValue("");
        accessor.addResult(httpRequest, resultObject);
        // Flips the shared flow flag when toggling is switched on.
        if (ControlFlags.toggleMode != 0) {
            ControlFlags.earlyExit = !stopEarly;
        }
    }
    
    private String lengthAsString(final String str) {
        // Returns the decimal length of the string, or an empty string for null.
        return (str != null) ? Integer.toString(str.length()) : "";
    }
    
    /**
     * Results come from the server object and are checked against the matcher, which is reset for
     * each name. A match gets an empty value and the collectNonMatches flag and is added to the
     * request.
     */
    public void applyMatches(final Object server, final Object httpRequest, final Matcher requestMatcher, final boolean collectNonMatches, final HttpRequestAccessor accessor, final EumRequestAccessor eumRequestAccessor) {
        final boolean stopEarly = ControlFlags.earlyExit;
        boolean unexpectedResultObjCount = false;
        for (final RequestResult resultObject : eumRequestAccessor.getResults(server)) {
            checkResult: {
                if (resultObject == null || resultObject.getName() == null) {
                    unexpectedResultObjCount = true;
                    // A null result, or one with no name, is noted, and with earlyExit clear the
                    // entry is skipped.
                    if (!stopEarly) {
                        break checkResult;
                    }
                }
                if (requestMatcher.reset(resultObject.getName()).matches()) {
                    resultObject.setValue("");
                    resultObject.setEnabled(collectNonMatches);
                    eumRequestAccessor.addMatchedResult(httpRequest, resultObject);
                }
            }
            if (stopEarly) {
                break;
            }
        }
        // The first such report is a warning that sets the shared flag, and later ones drop to
        // debug. With earlyExit set, the debug line is followed by the warning again.
        if (unexpectedResultObjCount) {
            final String msg = HttpRequestDataCollector.strings[7];
            if (HttpRequestDataCollector.warnedMissingParams) {
                HttpRequestDataCollector.logger.debug(msg);
                if (!stopEarly) {
                    return;
                }
            }
            HttpRequestDataCollector.logger.warn(msg);
            HttpRequestDataCollector.warnedMissingParams = true;
        }
    }
    
    /**
     * Clears per-request state so the instance can be reused. The static warning flag is left as
     * it is.
     */
    public void reset() {
        this.paramIndex = 0;
        this.metadataWritten = false;
        this.segmentBuilders.clear();
    }
    
    /**
     * Exposed so that LazyCorrelationValue can log through the same logger.
     */
    static Logger getLogger() {
        return HttpRequestDataCollector.logger;
    }
    
    private static final String[] strings;
    
    // Prepares an obfuscated string constant for decoding.
    private static char[] toChars(final String encoded) {
        final char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x37;
        }
        return chars;
    }
    
    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(final char[] chars) {
        // For example, index 3 gives 3 % 5 = 3, so that char is XORed with 37.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        logger = Logger.getLogger(decode(toChars("")));
        HttpRequestDataCollector.warnedMissingParams = false;
        final String[] D = new String[8];
        D[0] = decode(toChars(""));
        D[1] = decode(toChars(""));
        D[2] = decode(toChars(""));
        D[3] = decode(toChars(""));
        D[4] = decode(toChars(""));
        D[5] = decode(toChars(""));
        D[6] = decode(toChars(""));
        D[7] = decode(toChars(""));
        strings = D;
    }
}
