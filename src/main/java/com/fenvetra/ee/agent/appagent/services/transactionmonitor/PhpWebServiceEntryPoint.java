/*
 * Entry-point monitor for PHP web service calls. The constructor passes the PHP_WEB_SERVICE
 * business-transaction type and entry-point type to AbstractEntryPointMonitor, getName returns a
 * label built once at class load, and createDelegate supplies a DefaultAgentDelegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.protocol.AgentDelegate2;

public class PhpWebServiceEntryPoint extends AbstractEntryPointMonitor {

    /**
     * Built once when the class loads and shared by every instance through getName.
     */
    private static final String label = decodeString("".toCharArray());

    public PhpWebServiceEntryPoint() {
        super(BusinessTransactionType.PHP_WEB_SERVICE, TransactionEntryPointType.PHP_WEB_SERVICE);
    }

    @Override
    protected String getName() {
        return label;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        // A fresh delegate on each call; no instance is cached here.
        return new DefaultAgentDelegate();
    }

    /**
     * XORs each char in place with a key chosen by index mod 5 (49, 53, 127, 54, 120), then
     * interns the result.
     */
    static private String decodeString(char[] a)
    {
        int rlen = a.length;
        int encryptedByte_i = 0;
        int end = rlen;
        while (end > encryptedByte_i)
        {
            char abyte = a[encryptedByte_i];
            char key = 0;
            switch (encryptedByte_i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 54;
                    break;
                case 4:
                    key = 120;
                    break;
            }

            a[encryptedByte_i] = (char)(abyte ^ key);
            end = (rlen = a.length);
            encryptedByte_i++;
        }
        String result = new String(a);
        return result.intern();
    }
}
