/*
 * Detects PHP command-line entry points, registering PHP_CLI as both its business transaction type
 * and its entry point type. It supplies a DefaultAgentDelegate to the base monitor. Its name is
 * built once, when the class loads, by XOR over a five-key cycle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class PhpCliTransactionDetector extends AbstractEntryPointMonitor {

    private static final String name;

    static{
        char[] doIn;
        int i = (doIn = "".toCharArray()).length;
        for(int j = 0; j < i; ++j) {
            char[] chArr = doIn;
            int k = j;
            int key;
            // Index modulo 5 picks the key, for example index 3 uses 87.
            switch (j % 5) {
                case 0: key = 108; break;
                case 1: key = 127; break;
                case 2: key = 8; break;
                case 3: key = 87; break;
                default: key = 115; break;
            }
            chArr[k] = (char)(chArr[k]^key);
        }
        name = new String(doIn).intern();
    }

    public PhpCliTransactionDetector() {
        // Both type arguments are fixed, so every instance reports PHP_CLI.
        super(BusinessTransactionType.PHP_CLI, TransactionEntryPointType.PHP_CLI);
    }

    @Override
    protected String getName() {
        return name;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        // A new delegate instance is created on each call.
        return new DefaultAgentDelegate();
    }
}
