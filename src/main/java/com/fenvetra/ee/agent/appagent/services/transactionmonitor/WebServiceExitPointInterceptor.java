/*
 * Exit-call interceptor for web service calls, built on AbstractExitCallInterceptor: it reports
 * the WEB_SERVICE exit type, creates a WebServiceExitCall from the execution environment for each
 * match, and fills the exit call's detail string. To build that string, it reflectively reads a
 * Class-valued field of the invoked object and a String-valued field of the first argument. It
 * opts out of snapshot eligibility and opts in to tracking and entry resolution, and its
 * startSnapshot throws UnsupportedOperationException. Name, description, field names and messages
 * come from constants set in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceExitPointInterceptor
        extends AbstractExitCallInterceptor {
    private static Logger LOGGER;
    private static final String NAME;
    private static final String DESCRIPTION;
    private static final String[] decodedStrings;

    static {
        String[] arrstring = new String[4];
        NAME = WebServiceExitPointInterceptor.xorDecode(WebServiceExitPointInterceptor.xorChars(""));
        DESCRIPTION = WebServiceExitPointInterceptor.xorDecode(WebServiceExitPointInterceptor.xorChars(""));
        arrstring[0] = WebServiceExitPointInterceptor.xorDecode(WebServiceExitPointInterceptor.xorChars(""));
        arrstring[1] = WebServiceExitPointInterceptor.xorDecode(WebServiceExitPointInterceptor.xorChars(""));
        arrstring[2] = WebServiceExitPointInterceptor.xorDecode(WebServiceExitPointInterceptor.xorChars(""));
        arrstring[3] = WebServiceExitPointInterceptor.xorDecode(WebServiceExitPointInterceptor.xorChars(""));
        decodedStrings = arrstring;
        LOGGER = Logger.getLogger(WebServiceExitPointInterceptor.xorDecode(WebServiceExitPointInterceptor.xorChars("")));
    }

    @Override
    protected boolean isSnapshotEligible() {
        return false;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return true;
    }

    @Override
    protected boolean shouldResolveEntry() {
        return true;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment environment, TransactionContext4 context) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    protected void recordExitCall(MethodExecutionEnvironment environment, SnapshotExitCall exitCall) {
        // This read happens before the try, so a call with no arguments throws
        // ArrayIndexOutOfBoundsException to the caller instead of being caught.
        Object param = environment.getParamValues()[0];
        try {
            // A call with no invoked object leaves the detail string unset.
            if (environment.getInvokedObject() == null) {
                return;
            }
            // Both values come from ReflectionUtil.getFieldValue and are cast, so a field of
            // another type throws ClassCastException, which the catch below does not handle.
            Class invokedClass = (Class)ReflectionUtil.getFieldValue(environment.getInvokedObject(), decodedStrings[2]);
            String target = (String)ReflectionUtil.getFieldValue(param, decodedStrings[3]);
            // A null class falls back to decodedStrings[1]; the target is appended with no
            // separator, and a null target appends the text null.
            exitCall.setDetailString((invokedClass != null ? invokedClass.getSimpleName() : decodedStrings[1]) + "" + target);
        }
        catch (ReflectionException2 ex) {
            // Reflection failures flagged as expected are dropped silently, and all others are
            // logged together with the environment; in both cases the detail string stays unset.
            if (!ex.isExpected()) {
                LOGGER.error(decodedStrings[0] + environment, ex);
            }
        }
    }

    @Override
    protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment environment, ExecutionContext state) {
        return new WebServiceExitCall(environment);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    // Undoes the extra masking applied to single-character constants.
    private static char[] xorChars(String value) {
        // Values of any other length pass through unchanged.
        char[] arrc = value.toCharArray();
        if (arrc.length == 1) {
            char first = arrc[0];
            first = (char)(first ^ 104);
            arrc[0] = first;
        }
        return arrc;
    }

    // Reverses the position-dependent XOR applied to the string constants.
    private static String xorDecode(char[] chars) {
        // Overwrites chars in place with a key that cycles every five positions, then interns the
        // result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 38;
                    break;
                }
                case 1: {
                    key = 8;
                    break;
                }
                case 2: {
                    key = 56;
                    break;
                }
                case 3: {
                    key = 47;
                    break;
                }
                default: {
                    key = 104;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
