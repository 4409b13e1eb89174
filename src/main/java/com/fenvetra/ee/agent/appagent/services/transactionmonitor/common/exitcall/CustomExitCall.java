/*
 * Provides the CUSTOM exit point type and two interned strings to the AbstractExitCall base. The
 * strings are built once when the class loads and are shared by every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Exit call of type {@link TransactionExitPointType#CUSTOM}.
 */
public class CustomExitCall extends AbstractExitCall {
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
        return TransactionExitPointType.CUSTOM;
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
            // Each char is XORed with one of five keys chosen by its index modulo 5, so indexes 0
            // and 5 use the same key. The array passed in is overwritten in place, and the result
            // is interned so equal strings share one instance.
            cArr[i] = (char) (cArr[i] ^ (i % 5 == 0 ? 61 : i % 5 == 1 ? 123 : i
                    % 5 == 2 ? 5 : i % 5 == 3 ? 61 : 75));
        }
        return (new String(cArr)).intern();
    }
}
