/*
 * Carries the outcome of one resolver call: a resolution that may be null, and a set of backend
 * IDs that callers fill after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

public class ResolvedExitCalls
{
    private final ExitCallResolution resolution;
    /**
     * Starts empty and is handed out directly by getBackendIds, so callers add to it in place.
     * HashSet drops repeated IDs.
     */
    private final Set<Long> backendIds = new HashSet<>();
    private static final String[] strings;

    static
    {
        strings = new String[] { decode("".toCharArray()), decode("".toCharArray()), decode("".toCharArray()) };
    }

    public ResolvedExitCalls(ExitCallResolution resolution)
    {
        this.resolution = resolution;
    }

    public ExitCallResolution getResolution() {
        return this.resolution;
    }

    public Set<Long> getBackendIds() {
        return this.backendIds;
    }

    @Override
    public String toString()
    {
        // Joins the constants with the resolution and the ID set and closes with a brace. When
        // flagMode is nonzero, it also raises the shared AgentFlags.flagValue by one, so each call
        // changes that flag.
        int flag = AgentFlags.flagValue;
        StringBuilder builder = new StringBuilder(strings[0]);

        builder.append(strings[2]).append(this.resolution);

        builder.append(strings[1]).append(this.backendIds);

        builder.append('}');
        String result = builder.toString();

        if (AgentFlags.flagMode != 0) {
            flag += 1; AgentFlags.flagValue = flag;
        }
        return result;
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(char[] chars) {
        int key = 0;
        // XORs each character with a key chosen by its position modulo 5 and interns the result.
        for (int i = 0; chars.length > i; i++) {
            char current = chars[i];
            switch (i % 5) {
            case 0:
                key = 56; break;
            case 1:
                key = 103; break;
            case 2:
                key = 55; break;
            case 3:
                key = 84; break;
            default:
                key = 68;
            }

            chars[i] = (char)(current ^ key);
        }
        return new String(chars).intern();
    }
}
