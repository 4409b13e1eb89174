/*
 * Records ESB exit calls under one fixed display name that the static initializer sets up once.
 * When an intercepted call exits, onExitCall stamps that name on the exit call as its source and
 * passes everything to the inherited recordExitCall. The display-name, exit-type and
 * identifying-property overrides all return constants, so every ESB call is identified the same
 * way whatever its arguments. The runtime-value hooks only trace-log and return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class EsbExitPoint extends AbstractExitCallInterceptor {
    /**
     * Assigned at the end of the static block, after the messages it logs; the block runs before
     * any instance method, so it is set whenever these methods use it.
     */
    private static final Logger logger;

    public EsbExitPoint() {
    }

    /**
     * Yields no runtime values; with tracing on it logs the first message, so calls into this hook
     * show up in the trace.
     */
    @Override
    public String[] createRuntimeValueArray() {
        if (logger.isTraceEnabled()) {
            logger.trace(messages[0]);
        }
        return null;
    }

    @Override
    public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object invokedObject) {
        if (logger.isTraceEnabled()) {
            logger.trace(messages[1]);
        }
        return null;
    }

    /**
     * Also returns null after trace-logging its own message, so no old-style cache key is produced
     * for ESB calls.
     */
    @Override
    public String getOldFashionedCacheKey(ExitCall tci, Object invokedObject) {
        if (logger.isTraceEnabled()) {
            logger.trace(messages[2]);
        }
        return null;
    }

    /**
     * The exit call must be a CustomExitPoint, or the cast throws ClassCastException before
     * anything is recorded. The source name is set before recordExitCall runs, so the call already
     * carries the display name when it is recorded.
     */
    @Override
    public void onExitCall(Object classInstanceBeingCalledOn,
                  String methodName,
                  String description,
                  Object[] args,
                  Throwable throwable,
                  Object resultOfProxiedCall,
                  ExecutionContext data,
                  ExitCall exitCall) {
        ((CustomExitPoint) exitCall).setSourceName(displayName);
        super.recordExitCall(classInstanceBeingCalledOn,
            methodName,
            description,
            args,
            throwable,
            resultOfProxiedCall,
            exitCall,
            displayName);
    }

    /**
     * Ignores every argument and returns the constant name, so all ESB calls share one display
     * name.
     */
    @Override
    protected String generateDisplayName(Object classInstanceBeingCalledOn,
                                         String methodName,
                                         String description,
                                         Object[] args,
                                         Throwable throwable,
                                         Object resultOfProxiedCall,
                                         ExitCall exitCall, Map<String, String> transactionSegmentDataMap,
                                         Map<String, String> enabledRuntimeDataProducers) {
        return displayName;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.ESB;
    }

    /**
     * Builds a new one-entry map on each call, keyed by propertyKey with the display name as its
     * value.
     */
    @Override
    protected Map<String, String> generateIdentifyingProperties(Object classInstanceBeingCalledOn,
                                                                String methodName,
                                                                String description,
                                                                Object[] args,
                                                                Throwable throwable,
                                                                Object resultOfProxiedCall,
                                                                ExitCall exitCall) throws Exception {
        Map<String, String> result = new HashMap<String, String>();
        result.put(propertyKey, displayName);
        return result;
    }

    /**
     * All three are filled once by the static initializer; messages holds the trace texts that the
     * hooks above use at indexes 0 to 2.
     */
    private static final String propertyKey;
    private static final String displayName;
    private static final String[] messages;

    /**
     * Only a one-character input is changed, by XOR with 13; longer or empty input comes back as
     * the plain array from toCharArray.
     */
    private static char[] unmask(String string) {
        char[] c;
        char[] arrc = c = string.toCharArray();
        if (arrc.length == 1) {
            int n = 0;
            arrc[n] = (char) (arrc[n] ^ 13);
        }
        return arrc;
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(char[] c) {
        int n = c.length;
        char[] c2 = c;
        for (int i = 0; n > i; ++i) {
            int n2 = i;
            char[] c3 = c2;
            int n3 = n2;
            char c4 = c3[n3];
            int key;
            // The key repeats every five positions: for index 7, 7 % 5 is 2, so that character is
            // XORed with 1. The array is changed in place and the result is interned.
            switch (i % 5) {
                case 0: {
                    key = 14;
                    break;
                }
                case 1: {
                    key = 93;
                    break;
                }
                case 2: {
                    key = 1;
                    break;
                }
                case 3: {
                    key = 6;
                    break;
                }
                default: {
                    key = 13;
                }
            }
            c3[n3] = (char) (c4 ^ key);
        }
        return new String(c2).intern();
    }

    static {
        // The three message slots match messages[0] to [2] used above; the logger is created last.
        String[] stringArray = new String[3];
        propertyKey = EsbExitPoint.decode(EsbExitPoint.unmask(""));
        displayName = EsbExitPoint.decode(EsbExitPoint.unmask(""));
        stringArray[0] = EsbExitPoint.decode(EsbExitPoint.unmask(""));
        stringArray[1] = EsbExitPoint.decode(EsbExitPoint.unmask(""));
        stringArray[2] = EsbExitPoint.decode(EsbExitPoint.unmask(""));
        messages = stringArray;
        logger = Logger.getLogger(EsbExitPoint.decode(EsbExitPoint.unmask("")));

    }

}
