/*
 * Decides whether an HTTP response status counts as a transaction error and, if it does, reports
 * it once per response and may tally response bodies. reportResponseStatus first runs a series of
 * early exits: status 200, a status outside the configured range, agent off, a suppressed
 * transaction, or an error already flagged. It then sets the thread's error flag, so later calls
 * are ignored until clearErrorFlag resets it. It picks an error code from the configured list or
 * the defaults, may call recordResponseBody, and hands the resulting HttpError to the error
 * service. recordResponseBody keeps per-status counters of body texts in a shared bounded cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.TransactionErrorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.BoxedInt;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpResponseErrorDetector {
    private static final String overflowKey;
    private static final Logger LOG;
    /**
     * These are optional bounds on reported status codes, and null means no bound. They are
     * volatile so that a setStatusRange call on one thread is seen by reporting threads.
     */
    private volatile BoxedInt minStatusCode = null;
    private volatile BoxedInt maxStatusCode = null;
    private static final int OK_STATUS_CODE = 200;
    /**
     * Entries are looked up with a key built from the status code alone, and the body counters are
     * read from the stored value.
     */
    private final BoundedMap<HttpErrorDetails, HttpErrorDetails> errorCache;

    private final TransactionErrorService errorConfig;
    private final TransactionMonitor agentConfig;
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[7];
        overflowKey = xorDecode(toXorChars(""));
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        decodedStrings = strings;
        LOG = Logger.getLogger(xorDecode(toXorChars("")));
    }

    public HttpResponseErrorDetector(final TransactionErrorService errorConfig, final TransactionMonitor agentConfig) {
        boolean b = AgentCounters.flag;
        this.errorConfig = errorConfig;
        this.agentConfig = agentConfig;
        // The cache is created with a bound of 500 entries and is tied to the agent config.
        this.errorCache = new BoundedCache<HttpErrorDetails, HttpErrorDetails>(500, decodedStrings[1], decodedStrings[2], agentConfig);
        if (b) {
            ++AgentCounters.counter;
        }
    }

    public void reportResponseStatus(final int statusCode, Object httpResponse, final RequestTracker requestTracker) {
        if (statusCode == HttpResponseErrorDetector.OK_STATUS_CODE) {
            return;
        }
        // Both bounds are inclusive. With min 400 and max 599, a 399 or a 600 returns here, while
        // 400 and 599 go on.
        if (this.minStatusCode != null && statusCode < this.minStatusCode.getValue()) {
            return;
        }
        if (this.maxStatusCode != null && statusCode > this.maxStatusCode.getValue()) {
            return;
        }
        if (!this.agentConfig.getConfigurationChannel().isInitializedAndAgentEnabled()) {
            return;
        }
        final TransactionContext4 cxt = this.agentConfig.getCurrentTransaction();
        if (cxt != null && cxt.isSuppressed()) {
            return;
        }
        // The error flag lives on the thread's transaction context. If it is already set, this
        // response was already handled, so duplicate status reports are dropped.
        if (this.getErrorState().isError()) {
            return;
        }

        // The flag is set before any error code is matched, so even an ignored code or an
        // unmatched status leaves it set until clearErrorFlag runs.
        this.getErrorState().setError(true);

        if (LOG.isDebugEnabled()) {
            LOG.debug(decodedStrings[0] + statusCode + "");
        }

        final HttpErrorCode[] errorCodes = errorConfig.getErrorCodes();
        HttpErrorCode errorFound = null;
        boolean traceError = false;
        boolean responseErrorBody = false;
        // Configured codes are tried in array order and the first match wins. A match marked as
        // ignored ends the method with nothing reported.
        for (HttpErrorCode httpErrorCode : errorCodes) {
            if (httpErrorCode.matches(statusCode)) {
                if (httpErrorCode.isIgnored()) {
                    return;
                }
                errorFound = httpErrorCode;
                responseErrorBody = errorFound.capturesResponseBody();
                traceError = true;
                break;
            }
        }
        // Default codes apply only when no configured code matched. forStatusCode may return null,
        // and then no error is raised.
        if (agentConfig.isDefaultErrorCodesEnabled() && errorFound == null) {
            errorFound = HttpErrorCode.forStatusCode(statusCode);
            if (errorFound != null) {
                traceError = true;
                responseErrorBody = errorFound.capturesResponseBody();
            }
        }
        // The body is captured only when the global switch is on and the chosen code asks for the
        // body.
        if (agentConfig.isResponseBodyCaptureEnabled() && responseErrorBody) {
            recordResponseBody(statusCode, httpResponse, LOG, requestTracker);
        }

        if (errorFound != null) {
            // The status text serves as the error's identifying string. In both branches above,
            // traceError is true whenever errorFound is set.
            final HttpError error = ErrorFactory.createError(errorFound, String.valueOf(statusCode));
            if (error != null) {
                error.setStatusCode(statusCode);
                error.setTraceEnabled(traceError);
                errorConfig.onTransactionStart(error);
                // cxt may be null when no transaction is current. The error is still passed to the
                // service, but no context is marked.
                if (cxt != null) {
                    cxt.setErrorReported(true);
                }
            }
        }
    }

    /**
     * This must run before the next response on the same context; otherwise reportResponseStatus
     * finds the flag still set and skips that status.
     */
    public void clearErrorFlag() {
        this.getErrorState().setError(false);
    }

    /** The thread's context, whose error flag marks the status already reported for the response. */
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3 getErrorState() {
        return (com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3) this.agentConfig.getTransactionContext();
    }

    /**
     * The two fields are written separately, so a concurrent reader can briefly pair the new min
     * with the old max.
     */
    public void setStatusRange(final BoxedInt min, final BoxedInt max) {
        this.minStatusCode = min;
        this.maxStatusCode = max;
    }

    private void recordResponseBody(final int statusCode, Object httpResponse, final Logger logger, final RequestTracker requestTracker) {
        boolean b = AgentCounters.flag;

        // A body already held by HttpTransactionState is preferred. Only when it is null is the
        // tracker asked to read the body from the response.
        String body = HttpTransactionState.getResponseBody();

        if (body != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[5] + statusCode + decodedStrings[4] + body);
                if (b) {
                    body = requestTracker.readResponseBody(logger, httpResponse);
                    if (logger.isDebugEnabled()) {
                        logger.debug(decodedStrings[6] + statusCode + decodedStrings[4] + ((body != null) ? body : decodedStrings[3]));
                    }
                }
            }
        } else {
            body = requestTracker.readResponseBody(logger, httpResponse);
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[6] + statusCode + decodedStrings[4] + ((body != null) ? body : decodedStrings[3]));
            }
        }

        // With no body there is nothing to count, and the cache is left untouched.
        if (body != null) {
            BoundedMap<String, ConfigurationChangeEvent> bodyCounts = null;
            final HttpErrorDetails searchKey = new HttpErrorDetails(statusCode);
            // The first step is a plain lookup by status. Only on a miss is the error service
            // asked for details, which are then published with putIfAbsent so that concurrent
            // threads settle on one cached entry.
            final HttpErrorDetails knownError = this.errorCache.get(searchKey);
            if (knownError != null) {
                bodyCounts = knownError.getBodyCounts();
            }
            if (bodyCounts == null) {
                final HttpErrorDetails newKey = this.errorConfig.lookupError(statusCode);
                final HttpErrorDetails existingOne = this.errorCache.putIfAbsent(newKey, newKey);
                if (existingOne != null) {
                    bodyCounts = existingOne.getBodyCounts();
                    if (b) {
                        bodyCounts = newKey.getBodyCounts();
                    }
                } else {
                    bodyCounts = newKey.getBodyCounts();
                }
            }
            ConfigurationChangeEvent bodyCount = bodyCounts.get(body);
            if (bodyCount == null) {
                // Distinct bodies per status are capped at the max trace count, and past the cap
                // new bodies are counted under the single overflow key. For example, with a max of
                // 3, after bodies A, B and C a new body D finds size 3 and is counted under the
                // overflow key, which adds a fourth entry. A later body E then finds that overflow
                // counter and increments it.
                if (bodyCounts.size() >= this.errorConfig.getMaxTraceCount()) {
                    body = overflowKey;
                    bodyCount = bodyCounts.get(body);
                }
                if (bodyCount == null) {
                    bodyCount = new ConfigurationChangeEvent(0);
                    final ConfigurationChangeEvent existingCount = bodyCounts.putIfAbsent(body, bodyCount);
                    if (existingCount != null) {// Lost race
                        bodyCount = existingCount;
                    }
                }
            }
            // Each call raises exactly one counter: either the body's own counter or the overflow
            // counter.
            bodyCount.increment();
        }
    }

    /**
     * This returns the live cache, not a copy, so callers see and can change the same counters.
     */
    public BoundedMap<HttpErrorDetails, HttpErrorDetails> getErrorCache() {
        return this.errorCache;
    }
    /**
     * A one-character input is XORed with 0x72 before xorDecode runs; longer inputs pass through
     * unchanged.
     */
    private static char[] toXorChars(final String s) {
        final char[] encoded1 = s.toCharArray();
        if (encoded1.length == 1) {
            encoded1[0] = (char) (encoded1[0] ^ 0x72);
        }
        return encoded1;
    }
    private static String xorDecode(final char[] encoded1) {
        // Each character is XORed in place with one of five keys chosen by its index modulo 5. For
        // example, index 6 gives 6 % 5 = 1 and key 0xf.
        for (int i = 0, length = encoded1.length; i < length; ++i) {
            switch (i % 5) {
                case 0:
                    encoded1[i] = (char) (encoded1[i] ^ 0x60);
                    break;
                case 1:
                    encoded1[i] = (char) (encoded1[i] ^ 0xf);
                    break;
                case 2:
                    encoded1[i] = (char) (encoded1[i] ^ 0x5c);
                    break;
                case 3:
                    encoded1[i] = (char) (encoded1[i] ^ 0x7e);
                    break;
                default:
                    encoded1[i] = (char) (encoded1[i] ^ 0x72);
            }
        }
        return new String(encoded1).intern();
    }
}
