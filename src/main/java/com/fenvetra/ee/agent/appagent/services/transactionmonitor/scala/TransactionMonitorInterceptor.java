/*
 * Hands a method entry to a PojoEntryPointInterceptor only when the first argument has a name
 * cached in ExitCallNameCache and no transaction is current on the thread. The begin hook combines
 * the delegate's result with the entry-point match flag and wraps it in an InterceptorState. The
 * end hook unwraps that state and gives the delegate its begin state back. While
 * ScalaInstrumentationDisablingInterceptor reports instrumentation as disabled, the begin hook
 * returns that class's DISABLED_MARKER and the end hook skips the delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.util.MethodResults;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorInterceptor extends AbstractInterceptor {

    /**
     * Returns null when args is null or empty, when its first element is null, when a transaction
     * is already current or when no name is cached, and in each of those cases the end hook does
     * nothing.
     */
    public Object onMethodBeginTracked(Object target, String imports, String superInterface, Object args[], int pc) {
        Object trap = null;
        if (!ScalaInstrumentationDisablingInterceptor.isInstrumentationDisabled()) {
            if (args != null && args.length > 0 && args[0] != null && transactionMonitor.getCurrentTransaction() == null) {
                String nameToTry = ExitCallNameCache.getCachedName(args[0]);
                if (nameToTry != null) {
                    logger.debug(decodedStrings[0]);
                    // The entry-point match is checked before the delegate runs, and
                    // MethodResults.combine merges that answer with the delegate's result.
                    boolean hasTrapSet = transactionMonitor.matchesEntryPoint(nameToTry);
                    Object result = transactionPojo.onMethodBeginTracked(target, imports, superInterface, args, pc);
                    // Only an InterceptorState makes onMethodEndTracked call the delegate, so
                    // calls that were never handed to the delegate are never closed through it.
                    trap = new InterceptorState(MethodResults.combine(result, hasTrapSet));
                }
            }
        } else {
            // Returning the marker lets the end hook tell a disabled call apart from a tracked
            // one.
            trap = ScalaInstrumentationDisablingInterceptor.DISABLED_MARKER;
        }
        return trap;
    }

    public void onMethodEndTracked(Object invokedObject, Object result, String className, String methodName, Object args[], Throwable t, Object trap, int callId) {
        if (trap != ScalaInstrumentationDisablingInterceptor.DISABLED_MARKER && trap instanceof InterceptorState) {
            logger.debug(decodedStrings[1]);
            InterceptorState trapState = (InterceptorState) trap;
            // The delegate receives trapState.beginState rather than the wrapper object.
            transactionPojo.onMethodEndTracked(invokedObject, result, className, methodName, args, t, trapState.beginState, callId);
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Must stay true, because the end hook is what hands the stored state back to the delegate.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Must stay true, because the begin hook reads args[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    private final static String interceptorDescription;
    private final static String interceptorName;
    private final static int interceptorId;
    private static Logger logger;
    private final TransactionMonitor transactionMonitor;
    /**
     * One delegate serves every call on this interceptor instance, and the state of each call
     * travels in the trap object rather than in fields here.
     */
    private final PojoEntryPointInterceptor transactionPojo = new PojoEntryPointInterceptor();
    public TransactionMonitorInterceptor() {
        // The monitor is fetched once at construction and is used later without a null check.
        transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
    }
    private static final String[] decodedStrings;

    // decodes an obfuscated string constant, first step
    private static char[] fromXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x56;
        }
        return chars;
    }

    // decodes an obfuscated string constant, second step
    private static String toXorChars(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        interceptorDescription = toXorChars(fromXorChars(""));
        interceptorName = toXorChars(fromXorChars(""));
        decodedStrings = (new String[] {
            toXorChars(fromXorChars("")), toXorChars(fromXorChars(""))
        });
        logger = Logger.getLogger(toXorChars(fromXorChars("")));
        // Taken from the ordinal of this interceptor's entry in the registry's enum.
        interceptorId = FastInterceptorClassRegistry.Id.AkkaLocalActorConsumerInterceptor.ordinal();
    }
}
