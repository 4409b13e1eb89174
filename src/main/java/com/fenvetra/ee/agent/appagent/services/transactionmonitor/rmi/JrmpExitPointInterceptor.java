/*
 * Intercepts outgoing JRMP remote calls as exit calls. On each call it checks
 * RmiMonitorConfigListener. When monitoring is disabled it logs a trace line and returns null.
 * When enabled it hands tracking to the ExitCallInterceptor base, which calls back into this
 * class. createExitCallState wraps the invokee in an RmiExitCallIdentity, and createHandler
 * returns the one RmiExitCallHandler this instance holds. Snapshots and backend resolution are
 * switched on for every call. The snapshot detail comes from the identity's key in captureExit.
 * The static initializer builds the name, description, log category and trace text once, at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JrmpExitPointInterceptor extends ExitCallInterceptor {
    /**
     * Ordinal of JRMPExitPointInterceptor in FastInterceptorClassRegistry.Id, so reordering that
     * enum changes the id getInterceptorId reports.
     */
    private final static int interceptorId;
    private final static String name;
    /**
     * Message written at trace level when a call is skipped because RMI monitoring is off.
     */
    private final static String strings;
    private final static String description;
    /**
     * Not final, but assigned only once, in the static initializer.
     */
    private static Logger log;

    public JrmpExitPointInterceptor() {
    }

    /**
     * A single handler per interceptor instance, returned by createHandler for every exit call and
     * also the source of getExitPointType. All calls through this interceptor share it.
     */
    private final RmiExitCallHandler exitPoint = new RmiExitCallHandler();

    @Override
    public Object onMethodBeginTracked(Object invokee, String className, String methodName, Object[] methodArgs, int invocableId) {
        // The trace flag is read before the enabled check, so the disabled branch needs no second
        // logger query.
        final boolean logIsEnabled = log.isTraceEnabled();

        // The config is checked on every call, so switching RMI monitoring on or off affects the
        // next intercepted call.
        if (!RmiMonitorConfigListener.isEnabled()) {
            if (logIsEnabled) {
                log.trace(strings);
            }
            // Null is returned as the begin state instead of anything from the base class.
            return null;
        }
        return super.onMethodBeginTracked(invokee, className, methodName, methodArgs, invocableId);
    }

    @Override
    public void onMethodEndTracked(Object invokee, Object result, String className, String methodName, Object[] methodArgs, Throwable throwable, Object state, int durationTimeAtMethodBegin) {
        // Delegates unchanged; the state argument is whatever onMethodBeginTracked returned, null
        // when monitoring was off.
        super.onMethodEndTracked(invokee, result, className, methodName, methodArgs, throwable, state, durationTimeAtMethodBegin);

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
        // Always true here, unlike SpringRmiClientCorrelationInterceptor, which returns false.
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCall) {
        // Every exit call through this interceptor is reported as needing a backend, whatever the
        // call.
        return true;
    }

    @Override
    protected ExitCallResult createHandler(Object invokee, String className, String methodName, Object[] methodArgs, Throwable methodThrowable, Object outObject, ExecutionContext ec, ExitCall exitCall) {
        return exitPoint;
    }

    @Override
    protected boolean shouldCaptureEntry(int invocableId) {
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int invocableId) {
        return false;
    }


    @Override
    protected void captureEntry(Object invokee, String className, String methodName, Object[] methodArgs, Throwable methodThrowable, Object callState, TransactionContext4 runningTxCtx, int invocableId) {
        // no-op - only exit
    }

    @Override
    protected void captureExit(ExitCall exitCallIdentity, Object invokee, String className, String methodName, Object[] methodArgs, Throwable methodThrowable, Object result, SnapshotExitCall snapshotExitCall) {
        // The cast holds for identities built by createExitCallState below, which only creates
        // RmiExitCallIdentity; any other ExitCall type would throw ClassCastException here.
        RmiExitCallIdentity exitCall = (RmiExitCallIdentity) exitCallIdentity;
        // The detail string is the key the identity computes, given this class's logger.
        snapshotExitCall.setDetailString(exitCall.getKey(log));
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 runningTxCtx, ExitCallInterceptor eci, Object invokee, String className, String methodName, Object[] args, int invocableId) {
        // A new identity is made per call, bound to this interceptor and to the object being
        // invoked.
        return new RmiExitCallIdentity(JrmpExitPointInterceptor.this, invokee);
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
        // Delegates to the shared handler, so the reported type is whatever RmiExitCallHandler
        // returns.
        return exitPoint.getExitPointType();
    }

     /**
      * Transforms the array in place: each char is XORed with one of five constants chosen by
      * index mod 5. Indexes 0, 5, 10 get the first constant, 1, 6, 11 the second, and so on. The
      * result is interned, so equal outputs share one String instance.
      */
     private static String decodeString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= '|';
                    break;
                case 1:
                    chars[i] ^= '\016';
                    break;
                case 2:
                    chars[i] ^= '2';
                    break;
                case 3:
                    chars[i] ^= 'Z';
                    break;
                default:
                    chars[i] ^= 'k';
            }
        }
        return new String(chars).intern();
    }

    /**
     * A one-char array gets an extra XOR with the fifth constant. decodeString then also applies
     * its index-0 constant to that same char.
     */
    private static char[] prepareChars(String source) {
        char[] chars = source.toCharArray();
        if (chars.length == 1) chars[0] ^= 'k';
        return chars;
    }

    static {
        // Runs once at class load; every static field is set here before any instance can use it.
        name = decodeString(prepareChars(""));
        description = decodeString(prepareChars(""));
        log = Logger.getLogger(decodeString(prepareChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.JRMPExitPointInterceptor.ordinal();
        strings = decodeString(prepareChars(""));
    }
}
