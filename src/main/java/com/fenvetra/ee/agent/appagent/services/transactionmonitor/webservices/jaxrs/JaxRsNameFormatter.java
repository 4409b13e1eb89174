/*
 * Builds a transaction name for a JAX-RS endpoint from the segment list held by JaxRsNamingConfig.
 * Each segment appends its own piece to one shared buffer. Afterwards, characters at each match of
 * decodedStrings[3] are deleted until no match is left. A context that is not a JaxRsEndpointInfo
 * gets an info log and a null name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public class JaxRsNameFormatter
        implements NamingScheme {
    private static final Logger logger = Logger.getLogger(decodeXorChars(toXorChars("")));
    /**
     * Filled by the static block at class init: index 0 is the non-endpoint message, 1 and 2
     * prefix the debug lines, and 3 is the text searched for and stripped from the built name.
     */
    private static final String[] decodedStrings = new String[4];

    public String format(TransactionContext4 transactionContext, Map<String, String> propertyMap)
    {
        // Read once per call; a nonzero branchMode stops both loops below after their first pass.
        int branchMode = AgentFlags.branchMode;
        if ((transactionContext instanceof JaxRsEndpointInfo)) {
            JaxRsEndpointInfo endpoint = (JaxRsEndpointInfo)transactionContext;

            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[2] + endpoint.toString());
                logger.debug(decodedStrings[1] + StringUtils.arrayToString(JaxRsNamingConfig.getSegments().toArray()));
            }
            StringBuilder nameBuffer = new StringBuilder();
            // The list is read again here rather than reusing the logged one, so a template change
            // between the two getSegments calls can make the debug line differ from what is built.
            List segments = JaxRsNamingConfig.getSegments();

            int i = 0;

            while (i < segments.size()) {
                JaxRsNamePart segment = (JaxRsNamePart)segments.get(i);
                // A segment whose value resolves to null appends nothing, so the name may be
                // shorter than the segment count suggests.
                segment.appendTo(endpoint, nameBuffer);

                i++;
                if (branchMode != 0) break;
            }

            int damagedIndex = 0;
            // deleteCharAt removes one character at the match, and then the search restarts from
            // the start. For a one-character match every occurrence goes. For a longer match only
            // its first character is removed each pass, and the loop runs while the text still
            // appears.
            while ((damagedIndex = nameBuffer.indexOf(decodedStrings[3])) != -1)
            {
                nameBuffer.deleteCharAt(damagedIndex);
                if (branchMode != 0) {
                    break;
                }
            }
            return nameBuffer.toString();
        }

        // Non-endpoint contexts are logged at info level and yield null.
        logger.info(decodedStrings[0]);
        return null;
    }

    /**
     * Only a one-character input is changed, XORed with 0x72; other inputs pass through as their
     * char arrays.
     */
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] = ((char)(chars[0] ^ 0x72));
        return chars;
    }

    // XORs each character with a key that repeats every five positions
    private static String decodeXorChars(char[] chars) {
        int i = 0;

        for (int len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    static {
        // Runs once at class init, before any format call can read the array.
        decodedStrings[0] = decodeXorChars(toXorChars(""));

        decodedStrings[1] = decodeXorChars(toXorChars(""));

        decodedStrings[2] = decodeXorChars(toXorChars(""));

        decodedStrings[3] = decodeXorChars(toXorChars(""));
    }
}
