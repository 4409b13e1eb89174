/*
 * Before each intercepted Synapse service call, reads a correlation header from the first call
 * argument and hands it to the transaction monitor, but only if there is no active transaction or
 * that transaction has no header yet. The header is fetched by a reflective call whose argument is
 * the header name shared with SynapseHttpCorrelationInterceptor, so what is read here matches what
 * that interceptor writes into outgoing request parameters. A failed lookup is logged and leaves
 * the transaction unchanged. Name, description and logger name come from masked constants decoded
 * at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassNameConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ExitCallDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.Axis2ServiceInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Intercepts the Synapse service calls and reads the correlation header from the
 * first call argument when the current transaction has none yet.
 */
public class SynapseWebServiceInterceptor extends Axis2ServiceInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseWebServiceInterceptor.ordinal();
    private static final String name;
    private static final String description;

    private static final Logger log = Logger.getLogger(decode(toChars("")));

    /**
     * Resolved once per interceptor instance, when it is constructed.
     */
    private final TransactionMonitor tracker = TransactionMonitorAgentService.getTransactionMonitor();

    /**
     * Index 0 is the warning text used by readString and index 1 is the method name invoked on the
     * message context.
     */
    private static final String[] strings = new String[]{
        decode(toChars("")),
        decode(toChars(""))
    };

    static {
        // Runs after the field initializers above, in textual order, so log and strings are
        // already decoded here.
        name = decode(toChars(""));
        description = decode(toChars(""));

    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected void onBeforeCall(TransactionContext2 transaction,
                                Object thiz, String _class,
                                String method, Object[] arguments) {
        // Take the correlation from the message context if the transaction has none
        if (tracker.getActiveTransaction() == null || tracker.getActiveTransaction().getCorrelationHeader() == null) {
            // Expects at least one argument: index 0 is read without a length or null check.
            Object messageContext = arguments[0];
            String correlationId = readString(messageContext);
            // A null result sets nothing, so a missing header stays missing.
            if (correlationId != null) {
                tracker.setCorrelationHeader(correlationId);
            }
        }
    }

    /**
     * Returns null when reflection throws ReflectionException; any other exception from the call
     * or the String cast propagates to onBeforeCall.
     */
    private String readString(Object o) {
        String corr = null;

        try {
            corr = (String) ReflectionUtil.invokeMethod(o, strings[1], ReflectionFlags.DEFAULT, SynapseHttpCorrelationInterceptor.CORRELATION_HEADER_ARGS);
        } catch (ReflectionException e) {
            log.warn(strings[0], e);
        }

        return corr;

    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 context, String status, TransactionContext4 details) {
        // The superclass state is propagated first, before the ExitCallDetails check below.
        super.propagateSnapshotState(context, status, details);

        if (details != null && details instanceof ExitCallDetails) {
            ExitCallDetails dets = (ExitCallDetails) details;
            dets.getCode();
        }


    }

    /**
     * Returns a fresh array that decode overwrites in place; a one-character value is also XORed
     * with 0x77 first.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x77;
        }
        return chars;
    }

    // Reverses the XOR masking of the string constants of this class.
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index mod 5; for example, index 7 gives
        // 7 % 5 = 2, so key 101. The result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
