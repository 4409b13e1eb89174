/*
 * Turns failures seen in CQL driver calls into errors on a deferred CQL exit call. For the first
 * watched method (strings[3]), createExitCallState builds a CQLRemotingCurrentExitCall from three
 * things: the query field of the intercepted object, the socket address in field strings[4] of
 * params[0], and a host object. At method end, onMethodEndTracked looks for a Throwable in one of
 * two ways. For strings[3] it calls a method on params[1] reflectively, passing that same address.
 * For the second watched method (strings[0]) it takes params[2] directly. The end is passed to
 * CqlExitPoint only when a Throwable is found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class CQLErrorInterceptor extends CqlExitPoint {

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
            /*7*/decode(toChars("")),
            /*8*/decode(toChars("")),
    };

    /**
     * Position of this interceptor in the registry's Id enum, returned by getInterceptorId, so
     * reordering that enum changes the id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CQLErrorInterceptor
            .ordinal();

    /**
     * Signature used to look up the method invoked on params[1]: a single InetSocketAddress
     * argument.
     */
    private static final Class[] parameterTypes = new Class[] { InetSocketAddress.class };
    /**
     * Candidate field names, tried in order by getFirstFieldValue, for finding the query object on
     * the intercepted instance.
     */
    private static final String[] reflectNames = { decode(toChars("")), decode(toChars("")) };

    private static final Logger logger = Logger
            .getLogger(decode(toChars("")));

    @Override
    protected boolean isSnapshotActive() {
        // Snapshots stay on for every call, though captureExit below adds no data of its own.
        return true;
    }

    @Override
    protected void captureExit(ExitCall exitCall, Object objectBeingIntercepted, String className, String methodName, Object[] params, Throwable exception, Object returnValue, SnapshotExitCall exitCallData) {

    }

    @Override
    protected boolean shouldDeferExit(ExitCall exitCall) {
        // Returns true for every exit call, so CqlExitPoint is asked to defer each one.
        return true;
    }

    @Override
    public void onMethodEndTracked(Object objectBeingIntercepted, Object state,
                                   String className, String methodName, Object[] params, Throwable exception,
                                   Object returnValue, int blockedInvocationNumber) {
        // Stays null unless one of the two watched methods yields an error, and a null here means
        // the end is dropped.
        Throwable t = null;
        if(methodName.equals(strings[3])) {
            // The reflective route applies only with at least two arguments whose second is
            // exactly the class named by strings[1]; subclasses do not match.
            if (params.length >= 2 && params[1].getClass().getName().equals(strings[1])) {
                Object cause = null;
                try {
                    // If this read fails, cause stays null and the invocation below still runs
                    // with a null argument.
                    cause = ReflectionUtil.getFieldValue(params[0], strings[4]);
                } catch (ReflectionException2 re) {
                    if (!re.isExpected())
                        logger.warn(strings[6], re);
                }
                try {
                    // Arrays.asList(cause).toArray() gives a one-element array even when cause is
                    // null, matching the single-parameter signature; a result that is not a
                    // Throwable is ignored.
                    Object o = ReflectionUtil.invokeMethod(params[1], strings[2],
                            parameterTypes, Arrays.asList(cause).toArray());
                    if(o instanceof Throwable) {
                        t = (Throwable)o;
                    }
                } catch (ReflectionException2 re) {
                    if (!re.isExpected())
                        logger.warn(strings[5] + params[1], re);
                }
            }
        } else if(methodName.equals(strings[0])) {
            // For the second method, the error must be the third argument; fewer arguments or
            // another type leave t null.
            if (params != null && params.length >= 3 && params[2] instanceof Throwable) {
                t = (Throwable) params[2];
            }
        }
        // Calls where no error was found never reach CqlExitPoint, so successful completions are
        // not reported by this interceptor.
        if(t != null) {
            super.onMethodEndTracked(objectBeingIntercepted, state, className, methodName, params, t, returnValue, blockedInvocationNumber);
        }
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 tc, ExitCallInterceptor exitCallInterceptor, Object objectBeingIntercepted, String className,
                                           String methodName, Object[] params, int blockedInvocationNumber) {
        if(methodName.equals(strings[3])) {
            try {
                // Takes the first of the reflectNames fields present on the intercepted object as
                // the query carried by the exit call.
                Object cql = ReflectionUtil.getFirstFieldValue(objectBeingIntercepted, reflectNames, null);
                CQLRemotingCurrentExitCall exitCall = new CQLRemotingCurrentExitCall(this, cql);

                // Set remote address if available
                Object remoteAddressObject = null;
                remoteAddressObject = ReflectionUtil.getFieldValue(params[0], strings[4]);

                // Passes true here, whereas the response interceptor passes false when reading its
                // own address.
                exitCall.readSocketAddress(remoteAddressObject, true);
                exitCall.setHostObject(ReflectionUtil.getFieldValue(objectBeingIntercepted, strings[7]));
                return exitCall;
            } catch(ReflectionException2 ex) {
                if(!ex.isExpected()) {
                    logger.warn(strings[8], ex);
                }
            }
        }
        // Fallback for other method names and for failed lookups: an exit call with no query and
        // no address.
        return new CQLRemotingCurrentExitCall(this, null);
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
            cs[0] ^= 0x59;
        }
        return cs;
    }

    // Second step of the string decoding: XORs every character with a rotating key.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 89;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interned so repeated decoded values share one String instance.
        return new String(cs).intern();
    }
}
