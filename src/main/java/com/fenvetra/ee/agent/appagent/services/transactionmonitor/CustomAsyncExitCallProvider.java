/*
 * Produces exit-call keys of type CUSTOM_ASYNC that carry a single property. That property maps a
 * fixed key, prepared once in the static initializer, to the value given to the constructor. Each
 * getExitCallKey call builds a fresh map and key, so callers never share instances. It also bumps
 * the shared AgentFlags counter when counting is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class CustomAsyncExitCallProvider implements ExitCallMatch {
    private static final String customKey;
    private String customValue;

    static {
        // XORs each character with a key chosen by its position modulo 5 (index 3 uses 55, index 9
        // uses 3) and interns the result as customKey.
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        for (int index = 0; length > index; index++) {
            char current = buffer[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 3;
                    break;
            }
            buffer[index] = (char) (current ^ key);
        }
        customKey = new String(buffer).intern();
    }

    public CustomAsyncExitCallProvider(String customValue) {
        this.customValue = customValue;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public ExitCallKey getExitCallKey() {
        // The counting flag is read once on entry, so the increment below follows the flag's value
        // at the start of the call.
        boolean countingEnabled = AgentFlags.countingEnabled;

        Map properties = new HashMap();
        // The map holds only this one entry, and customValue is stored as given, so a null value
        // goes in as null.
        properties.put(customKey, customValue);

        ExitCallKey customExitCallKey = new ExitCallKey(new ExitCallInfo(TransactionExitPointType.CUSTOM_ASYNC, properties));

        if (countingEnabled)
            AgentFlags.counter++;

        return customExitCallKey;
    }
}
