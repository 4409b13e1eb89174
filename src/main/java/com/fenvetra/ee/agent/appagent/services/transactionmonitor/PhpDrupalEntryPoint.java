package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;

public final class PhpDrupalEntryPoint extends AbstractEntryPointMonitor {

    private final static String name;

    static {
        char[] chArray = "".toCharArray();
        int i = 0;
        int len = chArray.length;
        while (i < len) {
            char c = chArray[i];
            switch(i % 5) {
                case 0:
                    c ^= '+';
                    break;
                case 1:
                    c ^= '=';
                    break;
                case 2:
                    c ^= '\u000b';
                    break;
                case 3:
                    c ^= '\u0005';
                    break;
                default:
                    c ^= 't';
            }
            chArray[i] = c;
            i++;
        }
        name = new String(chArray).intern();
    }

    public PhpDrupalEntryPoint() {
        super(BusinessTransactionType.PHP_DRUPAL, TransactionEntryPointType.PHP_DRUPAL);
    }

    @Override
    protected String getName() {
        return name;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }
}
