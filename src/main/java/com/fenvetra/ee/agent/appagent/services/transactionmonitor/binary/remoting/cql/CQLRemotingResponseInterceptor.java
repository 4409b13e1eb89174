/*
 * Tracks the response side of a CQL request as an exit call that needs a backend.
 * onMethodBeginTracked starts tracking only when CqlCorrelationHelper has been activated, and it
 * consumes that activation. It also requires the first argument to be one of the expected
 * connection types. createExitCallState then builds a CQLRemotingCurrentExitCall from the
 * intercepted object and that connection. captureExit registers the class with the snapshot
 * service and attaches a host property, plus a second property built from the connection's
 * toString when the connection is exactly of class strings[1].
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CQLRemotingResponseInterceptor extends CqlExitPoint {
    private static final String description = decode(toChars(""));
    private static final String name = decode(toChars(""));

    private static final String[] strings = new String[] {
            /*0*/decode(toChars("")),
            /*1*/decode(toChars("")),
            /*2*/decode(toChars("")),
            /*3*/decode(toChars("")),
            /*4*/decode(toChars("")),
            /*5*/decode(toChars("")),
            /*6*/decode(toChars("")),
    };

    private static final int interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingResponseExitInterceptor
            .ordinal();

    private static final Logger logger = Logger
            .getLogger(decode(toChars("")));

    @Override
    protected boolean requiresBackend(ExitCall exitCall) {
        // Every response exit call is reported as needing a backend.
        return true;
    }


    @Override
    protected boolean isSnapshotActive() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object objectBeingIntercepted,
                                       String className, String methodName, Object[] params,
                                       int blockedInvocationNumber) {

        Object ret = null;
        // Without a prior activation through CqlCorrelationHelper, the method returns null and
        // nothing is tracked.
        if (CqlCorrelationHelper.isActive()) {

            // Cleared before the argument check, so one activation covers at most one call, even
            // when that call's argument does not match.
            CqlCorrelationHelper.deactivate();
            // Accepts a first argument that is a subclass of strings[5] or exactly of class
            // strings[1]; the latter is the same exact-class test captureExit applies later.
            if (params != null && params[0] != null && (ReflectionUtil.isSubclassOf(params[0].getClass(), strings[5])
                    || params[0].getClass().getName().equals(strings[1]))) {
                logger.debug(strings[6]);
                ret = super.onMethodBeginTracked(objectBeingIntercepted, className, methodName, params, blockedInvocationNumber);
            }
        }
        // null when tracking did not start; otherwise the state returned by CqlExitPoint.
        return ret;
    }

    @Override
    public void onMethodEndTracked(Object objectBeingIntercepted,
                                   Object ret,
                                   String className, String methodName, Object[] params, Throwable throwable,
                                   Object o,
                                   int blockedInvocationNumber) {
        // An end with no intercepted object is not passed on to CqlExitPoint.
        if (objectBeingIntercepted != null) {
            super.onMethodEndTracked(objectBeingIntercepted, ret, className, methodName, params, throwable, o, blockedInvocationNumber);
        }
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 tc, ExitCallInterceptor exitCallInterceptor, Object objectBeingIntercepted, String className,
                                           String methodName, Object[] params, int blockedInvocationNumber) {

        Object connection = params[0];
        CQLRemotingCurrentExitCall exitCall = new CQLRemotingCurrentExitCall(this, objectBeingIntercepted, connection);
        // The address is read from the intercepted object itself, with false where the error
        // interceptor passes true.
        exitCall.readSocketAddress(objectBeingIntercepted, false);

        return exitCall;
    }

    @Override
    protected void captureExit(ExitCall exitCall, Object objectBeingIntercepted, String className, String methodName, Object[] params, Throwable exception, Object state, SnapshotExitCall exitCallData) {
        // Runs on every capture, before and regardless of the exit-call type check below.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService()
                .register(className, CallType.POJO,strings[0]);

        if(exitCall instanceof CQLRemotingCurrentExitCall) {
            CQLRemotingCurrentExitCall command = (CQLRemotingCurrentExitCall)exitCall;
            NameValuePair usernameProp = null;
            // Only an exact class match adds usernameProp; subclasses accepted by
            // onMethodBeginTracked do not.
            if(params[0].getClass().getName().equals(strings[1])) {
                usernameProp = new NameValuePair(strings[4], params[0].toString());
                if(logger.isDebugEnabled())
                    logger.debug(strings[2] + params[0]);
            }
            NameValuePair props[];
            // Example: with usernameProp set and controlFlag false, props ends as [host,
            // usernameProp]; with controlFlag true the array is replaced by a single slot holding
            // only [host]; without usernameProp it is [host].
            if(usernameProp != null) {
                props = new NameValuePair[2];
                props[1] = usernameProp;
                if(AgentFlags.controlFlag)
                    props = new NameValuePair[1];
            } else {
                props = new NameValuePair[1];
            }
            // Slot 0 is filled only after the array size is settled, so the reallocation above
            // cannot drop the host.
            props[0] = new NameValuePair(strings[3], command.getHost());
            exitCallData.setProperties(props);
        }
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

    // First step of the string decoding: masks a single-character string.
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        // Strings of any other length reach decode unchanged.
        if (cs.length == 1) {
            cs[0] ^= 0x74;
        }
        return cs;
    }

    // Second step of the string decoding: XORs every character with a rotating key.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 116;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interned so repeated decoded values share one String instance.
        return new String(cs).intern();
    }
}
