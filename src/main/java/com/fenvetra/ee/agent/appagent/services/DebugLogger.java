/*
 * Writes each object it receives to the agent services' debug logger, placing it between the two
 * entries of decodedStrings. When AgentFlags.debugOn is set, each call also increments
 * AgentFlags.counter. Instances come only from the AccessMarker constructor, because the
 * no-argument constructor is private.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ElementLogger;

class DebugLogger implements ElementLogger
{
    /**
     * Both entries are built once, at class initialization, by running decodeChars and then
     * decodeString; entry 0 goes before the object and entry 1 after it.
     */
    private static final String[] decodedStrings = {decodeString(decodeChars("")), decodeString(decodeChars(""))};

    private DebugLogger()
    {
    }

    public void logDebug(Object object)
    {
        boolean debugOn = AgentFlags.debugOn;
        AgentServices.getLogger().debug(decodedStrings[0]+object+decodedStrings[1]);
        if (debugOn) {
            ++AgentFlags.counter;
        }
    }

    /**
     * The AccessMarker argument is never read; its type only limits which callers can construct
     * the logger.
     */
    DebugLogger(AccessMarker accessMarker)
    {
        this();
    }

    private static char[] decodeChars(String s)
    {
        char[] c = s.toCharArray();
        int len = c.length;
        int i = 0;
        while (len > i) {
            // Each char is XORed with a key picked by its index modulo 5, so the key cycles
            // through five values.
            c[i] = (char)(c[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 87 : 66) : 66) : 24) : 48));
            i++;
        }
        return c;
    }

    private static String decodeString(char[] c)
    {
        String str = new String(c).intern();
        return str;
    }
}
