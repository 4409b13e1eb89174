/*
 * Records outgoing Thrift calls as THRIFT exit points that need a backend and take part in
 * snapshots. createExitCallState builds a HostResolver for each call unless the property named by
 * strings[0] is on. createHandler always returns the one shared RemotingExitPoint. captureExit
 * registers the intercepted class as a THRIFT call type and copies that shared instance's
 * identifying pairs onto the snapshot exit call; captureEntry does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.HostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftExitPointInterceptor extends ExitCallInterceptor {

    private static final int interceptorId;
    private static final String description;
    private static final String name;
    private static final Logger logger;

    /**
     * Class-wide singleton: createHandler hands out this same object for every call, and
     * captureExit reads its identifying pairs.
     */
    private static final RemotingExitPoint exitCallResult;

    private static final String[] strings;

    static {
        description = decodeString(prepareChars(""));
        name = decodeString(prepareChars(""));
        strings = new String[]{
                decodeString(prepareChars("")),
                decodeString(prepareChars(""))
        };

        logger = Logger.getLogger(decodeString(prepareChars("")));
        exitCallResult = RemotingExitPoint.getInstance();

        interceptorId = FastInterceptorClassRegistry.Id.ThriftExitPointInterceptor.ordinal();
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 ass,
                                           ExitCallInterceptor interceptor, Object ote,
                                           String cn, String mn, Object[] aras, int l) {
        // With that property enabled, no exit-call state is created and null is returned for the
        // call.
        if (TransactionMonitorAgentService.getTransactionMonitor().isPropertyEnabled(strings[0])) {
            return null;
        }
        // The resolver wraps the interceptor passed in as a parameter, not necessarily this
        // instance.
        return new HostResolver(interceptor);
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
        // Snapshot participation and the backend requirement are both reported as true for every
        // exit call, whatever its state.
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCallState) {
        return true;
    }

    @Override
    protected ExitCallResult createHandler(Object fi, String className,
                                           String mn, Object[] aras, Throwable potentialException,
                                           Object interceptorState, ExecutionContext apis, ExitCall exitCall) {
        // Every call gets the same handler, regardless of the instance, method, arguments or
        // exception.
        return exitCallResult;
    }

    @Override
    protected boolean shouldCaptureEntry(int matchPointTrigger) {
        // Both capture checks return false regardless of the trigger value.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int matchPointTrigger) {
        return false;
    }

    @Override
    protected void captureEntry(Object fi, String className,
                                String mn, Object[] aras, Throwable potentialException,
                                Object interceptorState, TransactionContext4 explicitTransactionContext,
                                int matchPointTrigger) {
    }

    @Override
    protected void captureExit(ExitCall ec,
                               Object fi, String className, String mn, Object[] aras,
                               Throwable potentialException, Object interceptorState, SnapshotExitCall sec) {
        // The display name is strings[1] followed by the class name with '$' turned into '.', so
        // nested class a.B$C is registered as strings[1] + "a.B.C". The sec argument is
        // dereferenced unconditionally, so it must not be null.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(className, CallType.THRIFT, strings[1] + className.replace('$', '.'));
        sec.setProperties(exitCallResult.getIdentifyingPairs());
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }

    private static char[] prepareChars(String s) {
        char[] rawChars = s.toCharArray();
        if (rawChars.length == 1) {
            // Only one-character strings get this extra XOR before decodeString; longer strings
            // pass through unchanged.
            rawChars[0] ^= 55;
        }
        return rawChars;
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(char[] chars) {
        // Each char is XORed in place with a key chosen by index modulo five (index 8 uses the
        // fourth key); the interned result is shared by every caller.
        for (int i = 0, length = chars.length; i < length; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= 95;
                break;
            case 1:
                chars[i] ^= 120;
                break;
            case 2:
                chars[i] ^= 125;
                break;
            case 3:
                chars[i] ^= 39;
                break;
            default:
                chars[i] ^= 55;
            }
        }
        return new String(chars).intern();
    }

}
