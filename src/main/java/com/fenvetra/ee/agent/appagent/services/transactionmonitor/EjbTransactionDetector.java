/*
 * Marks an abstract EJB interceptor: every subclass reports EJB as its transaction entry point
 * type. It also builds one shared constant string once, when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public abstract class EjbTransactionDetector extends AbstractTransactionInterceptor {
    @Override
    public TransactionEntryPointType getEntryPointType() {
        // Returned without any lookup, so every subclass reports the EJB type regardless of the
        // intercepted call.
        return TransactionEntryPointType.EJB;
    }

    public static final String pattern;
    static {
        char[] doIn;
        int i = (doIn = "".toCharArray()).length;
        for(int j = 0; j < i; ++j) {
            char[] chArr = doIn;
            int k = j;
            int key;
            // The XOR key depends on the character index modulo 5. For example, index 7 leaves
            // remainder 2 and takes key 119.
            switch (j % 5) {
                case 0: key = 32; break;
                case 1: key = 9; break;
                case 2: key = 119; break;
                case 3: key = 37; break;
                default: key = 48; break;
            }
            chArr[k] = (char)(chArr[k]^key);
        }
        // The decoded value is interned, so equal strings share one instance.
        pattern = new String(doIn).intern();
    }
}
