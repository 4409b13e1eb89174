/*
 * Reports RMI exit calls, taking every value from the call itself: each hook casts the ExitCall to
 * RmiExitCallIdentity and reads its key, identity or location, passing the class logger to the
 * getter. onExitCall hands the key to the inherited recordExitCall. The display-name and property
 * hooks also read and raise shared counters in AgentFlags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RmiExitCallHandler extends AbstractExitCallInterceptor {
    /**
     * Assigned in the static block below, which runs after strings is built because static
     * initializers execute in textual order.
     */
    private static Logger log;
    private static final String[] strings = {
            decode(prepare(""))
            ,decode(prepare(""))
            ,decode(prepare(""))
            ,decode(prepare(""))
    };
    static{log = Logger.getLogger(decode(prepare("")));}

    @Override
    public void onExitCall(Object metaObject, String targetClass, String method, Object[] args, Throwable throwable, Object exitCallReturn, ExecutionContext context, ExitCall exitCall) {
        // The cast throws ClassCastException if the exit call is not an RmiExitCallIdentity.
        recordExitCall(metaObject, targetClass, method, args, throwable, exitCallReturn, exitCall, ((RmiExitCallIdentity) exitCall).getKey(log));
    }

    @Override
    public String getOldFashionedCacheKey(ExitCall exitCall, Object object) {
        // No legacy cache key is offered for RMI calls.
        return null;
    }


    @Override
    protected String generateDisplayName(Object metaObject, String targetClass, String method, Object[] args, Throwable throwable, Object exitCallReturn, ExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> tags) {
        // counter is copied first and written back incremented only when mode is nonzero; for
        // example, 4 becomes 5.
        int counter = AgentFlags.counter;
        final RmiExitCallIdentity rmi = (RmiExitCallIdentity) exitCall;
        // Identity and location are joined with no separator; the empty literal only forces string
        // concatenation.
        String displayName = rmi.getIdentity(log) + "" + rmi.getLocation(log);
        if (AgentFlags.mode != 0) {
            counter++;
            AgentFlags.counter = counter;
        }
        return displayName;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object metaObject, String targetClass, String method, Object[] args, Throwable throwable, Object exitCallReturn, ExitCall exitCall) throws Exception {
        // When the counter read here is nonzero, mode rises by one, for example from 0 to 1, which
        // then enables the counter increment in generateDisplayName.
        int counter = AgentFlags.counter;
        final RmiExitCallIdentity rmi = (RmiExitCallIdentity) exitCall;
        final Map<String, String> identifier = new HashMap<String, String>();
        // Both entries come from the identity object; if strings[2] and strings[3] were equal,
        // only the location would remain.
        identifier.put(strings[2], rmi.getIdentity(log));
        identifier.put(strings[3], rmi.getLocation(log));
        if (counter != 0) {
            int mode = AgentFlags.mode;
            mode++;
            AgentFlags.mode = mode;
        }
        return identifier;
    }

    @Override
    public String getRuntimeValue(ExitCallKey params, ExitCall exitCall, Object runtimeInfo) {
        // Any other name gets a warning and null, unlike RmiExitCall, which throws.
        if (params.getName().equals(strings[0]))
            return ((RmiExitCallIdentity) exitCall).getKey(log);
        log.warn(strings[1] +  params.getName());
        return null;
    }

    /**
     * Same scheme as RmiExitCall, but a one-character input is flipped with 0x66.
     */
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x66;
        }
        return chars;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] chars) {
        // Five keys cycle by i % 5; for example, index 3 uses 32 and index 9 uses 102.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
