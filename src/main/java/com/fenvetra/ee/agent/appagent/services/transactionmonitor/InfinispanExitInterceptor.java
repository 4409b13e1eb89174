/*
 * Lets the ExitCallInterceptor base class run its tracking only while ConfigFlagListener reports
 * the feature as enabled, and captures data on entry but never on exit. On entry it builds a
 * correlation header from the transaction context and logs it, together with the second call
 * parameter, through ExitLogger. Exit-call state is a CachedStringFieldReader over the first
 * parameter. The handler is always the shared no-op instance, and the exit point type is CUSTOM.
 * The snapshot-activity, detail-collection and backend hooks all return true unconditionally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InfinispanExitInterceptor extends ExitCallInterceptor {
    private static final Logger logger;
    private static final String name;
    private static final String description;
    private static final int interceptorId;
    /**
     * One builder per interceptor instance, shared by every captureEntry call on that instance.
     */
    private final CorrelationHeaderBuilder correlationBuilder = new CorrelationHeaderBuilder();

    // Decodes the obfuscated string constants
    static {
        char[] descriptionChars = "".toCharArray();
        for (int i = 0; i < descriptionChars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 105;
                    break;
            }
            descriptionChars[i] = (char) (descriptionChars[i] ^ key);
        }
        description = new String(descriptionChars).intern();
        char[] nameChars = ""
                .toCharArray();
        for (int i = 0; i < nameChars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 105;
                    break;
            }
            nameChars[i] = (char) (nameChars[i] ^ key);
        }
        name = new String(nameChars).intern();
        // The logger is named after this interceptor's name, so name must already be assigned at
        // this point.
        logger = Logger.getLogger(name);
        interceptorId = FastInterceptorClassRegistry.Id.InfinispanExitInterceptor.ordinal();
    }

    @Override
    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] params, int ruleId) {
        // When the feature is disabled, this returns null before the base class's begin handling
        // runs at all.
        if (!ConfigFlagListener.isEnabled()) {
            return null;
        }
        return super.onMethodBeginTracked(obj, className, methodName, params, ruleId);
    }

    @Override
    protected ExitCallResult createHandler(Object invokedObject, String classname, String methodname, Object[] params, Throwable thrown, Object returnValue, ExecutionContext state, ExitCall exitCall) {
        // Every call gets the same no-op result, whatever its outcome or thrown exception.
        return NoOpExitCall.getInstance();
    }

    @Override
    protected boolean shouldCaptureEntry(int ruleId) {
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int ruleId) {
        // Returns false for every rule, which matches the empty captureExit body.
        return false;
    }

    @Override
    protected void captureEntry(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionContext4 context, int ruleId) {
        String correlationHeader = this.correlationBuilder.build(context);
        // The intercepted method must supply at least two arguments, or this line throws
        // ArrayIndexOutOfBoundsException.
        Object call = params[1];
        ExitLogger.logExit(logger, correlationHeader, call);
    }

    @Override
    protected void captureExit(ExitCall state, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object result, SnapshotExitCall exitCall) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 transactionContext, ExitCallInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] params, int ruleId) {
        // Wraps params[0] with this interceptor as owner, and the reader itself serves as the
        // exit-call state.
        CachedStringFieldReader details = new CachedStringFieldReader(this, params[0]);
        return details;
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
    protected boolean isSnapshotActive() {
        return true;
    }

    @Override
    protected boolean shouldCollectDetails() {
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCall) {
        return true;
    }
}
