/*
 * Names a transaction after the object whose intercepted method is running. It takes the invoked
 * object from the method execution environment and returns its JmsMessageUtil description, or null
 * when there is no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsMessageUtil;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class InvokedObjectNameResolver extends BaseDetailResolver {

    private static final Logger logger;

    // Decodes the obfuscated logger name with a rotating XOR key.
    static {
        char[] string = "".toCharArray();
        int n = string.length;
        // Each character is XORed with a key chosen by its position modulo 5: index 2 uses 48, and
        // index 4 uses the default of 60.
        for (int i = 0; i < n; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0: {
                    key = 3;
                    break;
                }
                case 1: {
                    key = 54;
                    break;
                }
                case 2: {
                    key = 48;
                    break;
                }
                case 3: {
                    key = 74;
                    break;
                }
                default: {
                    key = 60;
                    break;
                }
            }
            string[i] = (char) (string[i] ^ key);
        }
        logger = Logger.getLogger(new String(string).intern());
    }

    /**
     * The context is cast to MethodInvocationContext, so any other context type throws a
     * ClassCastException. configuredProperties is not read here.
     */
    public String resolveName(TransactionContext4 context, Map<String, String> configuredProperties) {
        MethodExecutionEnvironment executionEnvironment = ((MethodInvocationContext) context).getExecutionEnvironment();
        if (executionEnvironment.getInvokedObject() != null) {
            return describeObject(executionEnvironment.getInvokedObject());
        }
        return null;
    }

    private String describeObject(Object invokedObject) {
        return JmsMessageUtil.getDescription(invokedObject);
    }
}
