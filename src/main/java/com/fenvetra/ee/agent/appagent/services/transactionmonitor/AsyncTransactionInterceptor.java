/*
 * Intercepts methods that mark the boundary of asynchronous work inside a transaction. On method
 * begin it takes the current transaction's info, loads its async configs once from the correlation
 * manager by the transaction timestamp, and passes the info on only when it has class/method
 * demarcation. On method end it checks those configs against the call's target, names, arguments,
 * exception and return value. When a class/method demarcation config matches, it starts async
 * tracking through the transaction monitor's async tracker. The object returned at begin is the
 * startData received at end, which ties the two calls together.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AsyncTransactionInterceptor extends AbstractInterceptor {
    private final Logger logger;

    /**
     * Fetched once at construction, so the transaction monitor must be available before this
     * interceptor is created.
     */
    private final TransactionMonitor transactionServices;

    public AsyncTransactionInterceptor() {
        this.logger = Logger.getLogger(AsyncTransactionInterceptor.strings[3]);
        this.transactionServices = TransactionMonitorAgentService.getTransactionMonitor();
    }

    /**
     * The result becomes startData for onMethodEndTracked; returning null makes the end call do
     * nothing.
     */
    public Object onMethodBeginTracked(final Object target, final String className, final String methodName, final Object[] args, final int agentMethodId) {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(AsyncTransactionInterceptor.strings[2]);
        }

        TransactionInfo rc = null;
        final TransactionInfo ti = this.currentTransactionInfo();

        // Configs are loaded only while still null, so each transaction fetches them once. If the
        // correlation manager is absent they stay null and the next call tries again.
        if (ti != null && ti.getAsyncConfigs() == null) {
            final AsyncTransactionConfigService ats = TransactionMonitorAgentService.getCorrelationManager();

            if (ats != null) {
                ti.setAsyncConfigs(ats.getConfigs(ti.getTimestamp()));
            }
        }

        // Only transactions with class/method demarcation are handed to the end call.
        if (ti != null && ti.hasClassMethodDemarcation()) {
            rc = ti;
        }

        return rc;
    }

    /**
     * Returns null when there is no current context.
     */
    private TransactionInfo currentTransactionInfo() {
        TransactionInfo ti = null;
        final TransactionContext4 tc = this.transactionServices.getCurrentContext();
        if (tc != null) {
            ti = tc.getTransactionInfo();
        }
        return ti;
    }

    public void onMethodEndTracked(final Object startData, final Object target, final String className, final String methodName, final Object[] args,
            final Throwable thrown, final Object returnValue, final int agentMethodId) {
        // The trace flag is read once and controls how many configs the loop below examines.
        int n = AgentFlags.traceFlag;
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(AsyncTransactionInterceptor.strings[1]);
        }

        // A null startData fails instanceof, so a begin that returned null leads to no work here.
        if (startData instanceof TransactionInfo) {
            final TransactionInfo ti = (TransactionInfo) startData;
            for (final AsyncTransactionConfig asyncConfig : ti.getAsyncConfigs()) {
                if (asyncConfig.getConfigType() == AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION) {
                    // Matching uses the arguments, thrown exception and return value, which is why
                    // the should* methods below ask the engine to supply them.
                    if (DataGatherFilter.matchesDefinition(
                        asyncConfig.getMethodDefinition(), target, className, methodName, args, thrown, returnValue)) {
                        // A negative result from begin ends the method before any debug logging.
                        if (this.transactionServices.getAsyncTracker().begin(ti, true) < 0) {
                            return;
                        }
                        if (this.logger.isDebugEnabled()) {
                            final TransactionContext4 tc = this.transactionServices.getCurrentContext();
                            if (tc != null) {
                                // The format takes two arguments: the current context identifier
                                // and the matching config.
                                this.logger.debug(String.format(AsyncTransactionInterceptor.strings[0], new Object[] { tc.getIdentifier(), asyncConfig }));
                            }
                        }
                        // With a zero trace flag, the method returns after the first matching
                        // config, and non-matching configs are skipped. With a nonzero flag, it
                        // falls through to the check below.
                        if (n == 0) {
                            return;
                        }
                    }
                }
                // With a nonzero trace flag, only the first config is examined, whether or not it
                // matched. Example: with configs [A, B] and flag 1, B is never checked.
                if (n != 0) {
                    return;
                }
            }
        }
    }

    /**
     * The engine passes parameters to begin, calls end and supplies the return value, all of which
     * end-time matching relies on.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public int getInterceptorId() {
        // The interceptor id is fixed in the static block below from a registry ordinal.
        return AsyncTransactionInterceptor.interceptorId;
    }

    public String getName() {
        return AsyncTransactionInterceptor.name;
    }

    public String getDescription() {
        return AsyncTransactionInterceptor.description;
    }

    private static final String[] strings;
    static {
        // Index 3 is the logger name, indexes 2 and 1 are the begin and end debug messages, and
        // index 0 is the two-argument format for the tracking-started message.
        final String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings =
                decoded;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final String s) {
        // Each character is XORed with a key character chosen by i % 5. This version has no extra
        // step for one-character input.
        final char[] charArray = s.toCharArray();
        for (int i = 0; charArray.length > i; ++i) {
            final char[] array = charArray;
            final int n = i;
            final char c;
            switch (i % 5) {
                case 0: {
                    c = 'm';
                    break;
                }
                case 1: {
                    c = '\u0012';
                    break;
                }
                case 2: {
                    c = 'Q';
                    break;
                }
                case 3: {
                    c = 'j';
                    break;
                }
                default: {
                    c = '~';
                    break;
                }
            }
            array[n] ^= c;
        }
        return new String(charArray).intern();
    }

    private static final String name;
    private static final String description;
    private static final int interceptorId;
    static {
        name = decode("");
        description = decode("");
        // The id is the ordinal of the ETELatencyDemarcatorInterceptor registry entry.
        interceptorId = FastInterceptorClassRegistry.Id.ETELatencyDemarcatorInterceptor.ordinal();
    }
}
