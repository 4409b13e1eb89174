/*
 * Converts controller-side string-match rules into protobuf StringMatchCondition messages.
 * toProtoCondition builds the message from a StringMatch's type, extended pattern and inverse
 * flag, and delegates the type mapping to toProtoType. Unmapped types fail with an
 * IllegalArgumentException whose message starts with a decoded prefix.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class StringMatchConverter {

    /**
     * Decoded once at class load and prepended to the type name in the error thrown for unmapped
     * types.
     */
    private static final String errorPrefix = decode("");

    /**
     * Adds the extended pattern as the only match string and carries the inverse flag over as
     * isNot, so an inverse EQUALS rule becomes an EQUALS condition with isNot true.
     */
    public static Common.StringMatchCondition toProtoCondition(StringMatch match) {
        return Common.StringMatchCondition.newBuilder().setType(toProtoType(match.getMatchType()))
          .addMatchStrings(match.getExtendedMatchPattern()).setIsNot(match.isInverse()).build();
    }

    public static Common.StringMatchCondition.Type toProtoType(StringMatchType type) {
        // Switching on a null type throws NullPointerException before any case is tried.
        switch (type){
            case CONTAINS:
                return Common.StringMatchCondition.Type.CONTAINS;

            case ENDSWITH:
                return Common.StringMatchCondition.Type.ENDS_WITH;

            case EQUALS:
                return Common.StringMatchCondition.Type.EQUALS;

            case INLIST:
                return Common.StringMatchCondition.Type.IS_IN_LIST;

            case IS_NOT_EMPTY:
                return Common.StringMatchCondition.Type.IS_NOT_EMPTY;

            case STARTSWITH:
                return Common.StringMatchCondition.Type.STARTS_WITH;

            // A wildcard rule is mapped to the regex condition type, so the pattern is passed
            // through without any conversion here.
            case WILDCARD_MATCH:
                return Common.StringMatchCondition.Type.MATCHES_REGEX;

            default:
                // Any type not listed above ends here, and its name is appended to the prefix in
                // the exception message.
                throw new IllegalArgumentException(errorPrefix + type);
        }
    }

    // Removes the XOR mask from an encoded string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // Masks cycle by index modulo 5, so index 5 reuses the mask of index 0.
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 55;
                    break;
                case 1:
                    chars[i] ^= 120;
                    break;
                case 2:
                    chars[i] ^= 64;
                    break;
                case 3:
                    chars[i] ^= 84;
                    break;
                default:
                    chars[i] ^= 21;
                    break;
            }
        }
        return new String(chars).intern();
    }
}
