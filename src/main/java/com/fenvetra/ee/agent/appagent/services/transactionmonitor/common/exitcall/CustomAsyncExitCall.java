/*
 * Records the value of one parameter of an intercepted method, picked by a matched capture rule,
 * together with a correlation header. On method entry, onMethodBegin asks the transaction monitor
 * whether it runs in correlation-only mode. If so, it calls startSnapshot directly with no
 * transaction context and skips the inherited begin handling; otherwise it defers to the
 * superclass. startSnapshot gets the rule from ExitCallRuleMatcher, reads the argument at the
 * rule's index and passes value and header to ParamRecorder. Log texts, name and description are
 * string constants built once at class load through xorDecode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Captures the value of the parameter as well as the correlation id of the current thread.
 */
public class CustomAsyncExitCall extends ExitCallInterceptor {
    private static final String DESCRIPTION = xorDecode(toXorChars(""));
    private static final String NAME = xorDecode(toXorChars(""));
    /**
     * Four log message prefixes, filled once in the static block below; startSnapshot uses each of
     * them.
     */
    private static final String[] MESSAGES;

    static {
        String[] messages = new String[4];
        messages[0] = xorDecode(toXorChars(""));
        messages[1] = xorDecode(toXorChars(""));
        messages[2] = xorDecode(toXorChars(""));
        messages[3] = xorDecode(toXorChars(""));
        MESSAGES = messages;
    }

    private static Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Log levels are read once per instance when it is created, so a level change made later is
     * not seen by the debug checks in startSnapshot.
     */
    private boolean traceEnabled = LOG.isTraceEnabled();
    private boolean debugEnabled = LOG.isDebugEnabled();

    /**
     * Returning true lets onMethodBegin take the correlation-only shortcut; with false every call
     * would fall through to the superclass.
     */
    @Override
    protected boolean capturesOnBegin() {
        return true;
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment) {

        if (capturesOnBegin()) {
            boolean curCorr = TransactionMonitorAgentService.getTransactionMonitor().isCorrelationOnlyMode();
            if (curCorr) {
                // No context is passed on this path, so startSnapshot records the disabled
                // correlation header rather than one built from a context.
                startSnapshot(methodExecutionEnvironment, null);
                return;
            }
        }

        super.onMethodBegin(methodExecutionEnvironment);
    }

    /**
     * Looks up the capture rule for the intercepted method and records the configured parameter value together with
     * the correlation id.
     *
     * @param methodExecutionEnvironment
     * @param context
     */
    @Override
    protected void startSnapshot(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext4 context) {
        // Any failure, such as a non-numeric parameter index in the rule or a throwing helper,
        // ends in the catch block, which logs a warning and returns normally so the intercepted
        // method is not disturbed.
        try {
            ParamCaptureRule captureRule = ExitCallRuleMatcher.findRule(methodExecutionEnvironment);
            if (debugEnabled) {
                LOG.debug(MESSAGES[0] + captureRule);
            }

            if (captureRule != null) {
                if (debugEnabled) {
                    LOG.debug(MESSAGES[3] + methodExecutionEnvironment + "");
                }
                // The rule holds the index as text; "1" selects the second argument.
                int paramIdx = Integer.parseInt(captureRule.getParamIndex());

                // Only the upper bound is checked: with index 1 and three arguments the value at
                // position 1 is recorded, while with a single argument nothing is recorded.
                if (methodExecutionEnvironment.getParamValues().length > paramIdx) {
                    Object paramValue = methodExecutionEnvironment.getParamValues()[paramIdx];
                    // A null context, as passed from the correlation-only path, yields the
                    // disabled header; otherwise the header is built from the context and its
                    // current exit call.
                    String corrId = context != null ? CorrelationHelper.buildCorrelationHeader(context, context.getCurrentExitCall()) : CorrelationHelper.getDisabledHeader();
                    ParamRecorder.record(paramValue, corrId);
                    if (debugEnabled) {
                        LOG.debug(MESSAGES[1] + paramValue + "" + corrId);
                    }
                }
            }
        } catch (Throwable t) {
            // don't sweat.
            LOG.warn(MESSAGES[2], t);
        }

    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * For a one-character input, flips that character with a fixed value before xorDecode runs;
     * inputs of any other length pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '1';
        }
        return chars;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String xorDecode(char[] chars) {
        // XORs each character in place with a key chosen by its position modulo 5, so positions 0
        // and 5 share a key, then interns the result so equal constants share one instance.
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0: {
                    key = 15;
                    break;
                }
                case 1: {
                    key = 76;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 37;
                    break;
                }
                default: {
                    key = 49;
                }
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
}
