/*
 * Shared base for exit-call interceptors that do their work at method entry. captureEntry builds a
 * correlation header from the transaction context, or a disabled header when there is none. It
 * then asks the subclass for a target through extractTarget and hands the target and header to
 * dispatch; the subclass also supplies the logger. Exit capture is off and createHandler returns
 * the null result. Each call's state is a LastSegmentResolver, whose detail string captureExit
 * copies onto the snapshot exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class NameResolver extends ExitCallInterceptor {
    /**
     * Index 0 is the exit point name, 1 the null-params message, 2 the empty-params message, 3 the
     * debug prefix for the header and 4 the error message for a failed dispatch.
     */
    private static final String[] strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};

    @Override
    protected ExitCallResult createHandler(Object invoked, String targetClass, String methodName, Object[] params, Throwable thrown, Object retval, ExecutionContext executionContext, ExitCall state) {
        return NullResultFactory.getNullResult();
    }

    @Override
    protected boolean shouldCaptureEntry(int methodBCIId) {
        // Entry capture is on for every method id while exit capture is off, so captureEntry is
        // where the subclass hooks run.
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int methodBCIId) {
        return false;
    }

    @Override
    protected void captureEntry(Object invoked, String targetClass, String methodName, Object[] params, Throwable thrown, Object retval, TransactionContext4 tx, int methodBCIId) {
        String detail;
        if (tx != null) {
            // The header carries this interceptor's exit point type and name, and false is passed
            // as the final argument.
            detail = CorrelationHelper.buildCorrelationHeader(tx, this.getExitPointType(), this.getExitPointName(), false);
            if (AgentFlags.useFallbackName) {
                detail = CorrelationHelper.getDisabledHeader();
            }
        } else {
            // With no transaction context a disabled header is still produced, so detail is always
            // assigned before logging.
            detail = CorrelationHelper.getDisabledHeader();
        }
        Logger logger = this.getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + detail + "");
        }
        // Any Throwable from extractTarget or dispatch, including ClassNotFoundException and
        // ReflectionAccessException, is logged at error level and does not propagate out of
        // captureEntry.
        try {
            // Null and zero-length params are rejected here, so extractTarget implementations can
            // read params[0] without checking it themselves.
            if (params == null) {
                logger.debug(strings[1]);
                return;
            }
            if (params.length == 0) {
                logger.debug(strings[2]);
                return;
            }
            Object item = this.extractTarget(params);
            this.dispatch(item, detail);
        } catch (Throwable error) {
            logger.error(strings[4], error);
        }
    }

    @Override
    protected boolean isSnapshotActive() {
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall state) {
        // Follows isSnapshotActive, which returns true here, so a subclass that overrides that
        // method also changes this result.
        return this.isSnapshotActive();
    }

    /**
     * Called only with a non-null, non-empty params array. It picks the object that dispatch works
     * on.
     */
    protected abstract Object extractTarget(Object[] params);

    /**
     * Receives the object from extractTarget and the header built in captureEntry, under the
     * parameter name name.
     */
    protected abstract void dispatch(Object item, String name) throws ClassNotFoundException, ReflectionAccessException;

    protected abstract Logger getLogger();

    @Override
    protected void captureExit(ExitCall state, Object invoked, String targetClass, String methodName, Object[] params, Throwable thrown, Object retval, SnapshotExitCall call) {
        if (state instanceof LastSegmentResolver) {
            call.setDetailString(state.getDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return strings[0];
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 parent, ExitCallInterceptor interceptor, Object invoked, String targetClass, String methodName, Object[] params, int methodBCIId) {
        // Only params and this interceptor go into the state, and the other arguments are ignored.
        return new LastSegmentResolver(params, this);
    }

    private static char[] toChars(String enc) {
        return enc.toCharArray();
    }

    // XORs every character with a five-value rotating key.
    private static String decode(String enc) {
        // toChars in this class only copies the characters, so the rotating key below is the only
        // transformation applied.
        char[] chars = NameResolver.toChars(enc);
        int i = 0;
        int length = chars.length;
        while (length > i) {
            // The key is chosen by i % 5: positions 0 to 4 use 75, 39, 27, 123 and 44, so index 6
            // uses 39.
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 44 : 123) : 27) : 39) : 75));
            i = ++i;
            length = length;
        }
        return new String(chars).intern();
    }
}
