/*
 * Pairs a destination name with a StringMatch rule and tests candidate destination names against
 * that rule. equals and hashCode use only the name, so two matchers with the same name but
 * different match types are equal and share one slot as map keys or set members.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class DestinationMatcher {
    private String name;
    /**
     * Starts as StringMatch.ALWAYS_MATCH, so matches delegates to that rule until setMatchType
     * replaces it.
     */
    private StringMatch matchType = StringMatch.ALWAYS_MATCH;

    public DestinationMatcher(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMatchType(StringMatch matchType) {
        this.matchType = matchType;
    }

    /**
     * The stored name plays no part here; the result comes entirely from matchType.matchString
     * applied to the given destination name.
     */
    public boolean matches(String destinationName) {
        return matchType.matchString(destinationName);
    }

    @Override
    public String toString() {
        // Reads the shared AgentFlags.loopFlag once; when it is non-zero, the shared
        // AgentFlags.flagCount is incremented after the text is built.
        boolean loopFlag = AgentFlags.loopFlag != 0;

        StringBuilder sb = new StringBuilder();
        // The table entries are used in the order 1, 2, 0, wrapped around the quoted name and the
        // match type.
        sb.append(strings[1])
            .append(strings[2]).append(name).append('\'')
            .append(strings[0]).append(matchType)
            .append('}');
        String toStringValue = sb.toString();

        if (loopFlag) {
            AgentFlags.flagCount++;
        }

        return toStringValue;
    }

    /**
     * Filled once at class initialisation by decryptString.
     */
    private static final String[] strings = new String[]{
            decryptString("".toCharArray())
            , decryptString("".toCharArray())
            , decryptString("".toCharArray())};

    // decodes an obfuscated string constant
    private static String decryptString(char[] buf) {
        // Each char is XORed with a mask chosen by its index mod 5, cycling through five masks;
        // the array is overwritten in place and then interned as a String.
        for (int i = 0, l = buf.length; i < l; i++) {
            char c = buf[i];
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 83;
                    break;
                default:
                    mask = 77;
                    break;
            }
            buf[i] = (char) (c ^ mask);
        }
        return new String(buf).intern();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DestinationMatcher that = (DestinationMatcher) o;

        // matchType is deliberately not compared. A matcher built with a null name throws
        // NullPointerException here and in hashCode.
        if (!name.equals(that.name)) return false;


        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
