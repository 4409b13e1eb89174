/*
 * Exit-call interceptor, registered under the SNSExitInterceptor id, that reports a CUSTOM exit
 * point but gathers nothing itself. Both capture switches return false, captureEntry is empty and
 * createHandler returns the null result. The state for each call is a SingleNameResolver built
 * from the call arguments, and captureExit copies that state's detail string onto the snapshot
 * exit call. The id is assigned in the static block at the end of the class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MonitorContext extends ExitCallInterceptor {
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private static final String name = decode(toChars(""));
    private static final String description = decode(toChars(""));
    private static final String exitPointName = decode(toChars(""));
    /**
     * Final and assigned only in the trailing static block, so it is set once during class
     * initialization.
     */
    private static final int interceptorId;

    @Override
    protected ExitCallResult createHandler(Object invoked, String targetClass, String methodName, Object[] params, Throwable thrown, Object retval, ExecutionContext executionContext, ExitCall state) {
        // Each call returns whatever NullResultFactory provides, regardless of the arguments or
        // the thrown value.
        return NullResultFactory.getNullResult();
    }

    @Override
    protected boolean shouldCaptureEntry(int methodBCIId) {
        // Returns false for every method id, as does shouldCaptureExit below.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int methodBCIId) {
        return false;
    }

    @Override
    protected void captureEntry(Object invoked, String targetClass, String methodName, Object[] params, Throwable thrown, Object retval, TransactionContext4 tx, int methodBCIId) {
    }

    @Override
    protected boolean isSnapshotActive() {
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall state) {
        // Returns true for any state passed in, including null.
        return true;
    }

    @Override
    protected void captureExit(ExitCall state, Object invoked, String targetClass, String methodName, Object[] params, Throwable thrown, Object retval, SnapshotExitCall call) {
        // The instanceof check limits copying to states created by createExitCallState. Any other
        // ExitCall type leaves the detail string unset.
        if (state instanceof SingleNameResolver) {
            call.setDetailString(state.getDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return exitPointName;
    }

    protected Logger getLogger() {
        return logger;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 parent, ExitCallInterceptor interceptor, Object invoked, String targetClass, String methodName, Object[] params, int methodBCIId) {
        // Only params and this interceptor go into the state. The parent context, the invoked
        // object and the method id are not used.
        return new SingleNameResolver(params, this);
    }

    // First stage of the string decoding: flips a single-character literal.
    private static char[] toChars(String enc) {
        char[] chars = enc.toCharArray();
        if (chars.length == 1) {
            // Only a one-character input is changed here, with 101, before decode applies its own
            // key.
            chars[0] = (char)(chars[0] ^ 101);
        }
        return chars;
    }

    // Second stage: XORs every character with a five-value rotating key.
    private static String decode(char[] chars) {
        int i = 0;
        int length = chars.length;
        while (length > i) {
            // The key is chosen by i % 5: positions 0 to 4 use 47, 105, 14, 56 and 101.
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 101 : 56) : 14) : 105) : 47));
            i = ++i;
            length = length;
        }
        return new String(chars).intern();
    }

    static {
        // The ordinal follows the declaration order of FastInterceptorClassRegistry.Id.
        interceptorId = FastInterceptorClassRegistry.Id.SNSExitInterceptor.ordinal();
    }
}
