package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Exit call of type {@link TransactionExitPointType#HTTP}.
 */
public class HttpExitCall extends AbstractExitCall {
    private static final String name;
    
    private static final String description;

    static {
        name = 
        	fromCharArray("".toCharArray());

        description = 
        	fromCharArray("".toCharArray());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    public String getName() {
        return name;
    }
    
    public String getDescription() {
    	return description;
    }

    private static String fromCharArray(char[] cArr) {
        int len = cArr.length;
        for (int i = 0; i < len; i++) {
            cArr[i] = (char) (cArr[i] ^ (i % 5 == 0 ? 114 : i % 5 == 1 ? 4
                    : i % 5 == 2 ? 79 : i % 5 == 3 ? 46 : 124));
        }
        return (new String(cArr)).intern();
    }
}
