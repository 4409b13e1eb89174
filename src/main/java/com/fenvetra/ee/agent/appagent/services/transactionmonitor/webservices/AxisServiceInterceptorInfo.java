/*
 * Describes the Axis service interceptor to the agent. It reports a fixed interceptor id taken
 * from a registry enum ordinal and hands out one shared SharedState as its call factory. Its name
 * and description are decoded once, when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class AxisServiceInterceptorInfo extends WebServiceEntryPointHandler
{
    /**
     * Taken from the enum constant's ordinal, so reordering that enum changes the id this class
     * reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AxisServiceInterceptor
            .ordinal();
    /**
     * One instance for the whole class, so every AxisServiceInterceptorInfo returns the same
     * delegate from createCallFactory.
     */
    private static SharedState sharedState = new SharedState();

    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected InterceptorDelegate createCallFactory()
    {
        return sharedState;
    }

    private static final String name = decodeString("");
    private static final String description = decodeString("");

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // Decodes an XOR-obfuscated string
    private static String decodeString(String s)
    {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 7 uses the
        // case 2 key; applying the same pass twice restores the input, and the result is interned.
        char[] chars = s.toCharArray();
        for (int c = 0; c < chars.length; c++)
        {
            switch (c % 5)
            {
                case 0:
                    chars[c] ^= 13;
                    break;
                case 1:
                    chars[c] ^= 46;
                    break;
                case 2:
                    chars[c] ^= 60;
                    break;
                case 3:
                    chars[c] ^= 56;
                    break;
                default:
                    chars[c] ^= 59;
            }
        }
        return new String(chars).intern();
    }
}
