/*
 * Maps a backend identity option to an ExitCallKey by scanning its naming options. A pair counts
 * only when its name equals one of optionNames[1] to optionNames[4] and its value equals
 * optionNames[0]. Each of those four names selects a different key type: ConfiguredExitCallKey,
 * NamedExitCallKey, BackendIdentityRule or IdentityNamingStrategy. The lookup strings and the
 * logger name are built once, at class load, through fromXorChars(toXorChars(...)). getLog hands
 * the logger to package code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class BackendIdentityFactory {
    private static final Logger log = Logger.getLogger(fromXorChars(toXorChars("")));

    private static final String[] optionNames
            = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
    };

    /**
     * Returns null when no pair matches, including for an empty naming list, so callers must
     * handle a null key. For example, a list where optionNames[3] and then optionNames[1] both
     * carry the expected value yields a BackendIdentityRule.
     */
    public static ExitCallKey create(BackendIdentityOption option) {

        ExitCallKey exitCallKey = null;

        // the last matching naming option decides the identity
        for (NameValuePair nameValuePair : option.getNamingOptions()) {
            // The name is compared with equals on the pair's name, so a null name throws here; the
            // value goes through StringUtils.isEqual instead.
            if (nameValuePair.getName().equals(optionNames[4]) &&
                    StringUtils.isEqual(nameValuePair.getValue(), optionNames[0])) {
                exitCallKey = new ConfiguredExitCallKey(option);
            }
            else if (nameValuePair.getName().equals(optionNames[3]) &&
                    StringUtils.isEqual(nameValuePair.getValue(), optionNames[0])) {
                exitCallKey = new NamedExitCallKey(option);
            } else if (nameValuePair.getName().equals(optionNames[1]) &&
                    StringUtils.isEqual(nameValuePair.getValue(), optionNames[0])) {
                exitCallKey = new BackendIdentityRule(option);
            } else if (nameValuePair.getName().equals(optionNames[2]) &&
                    StringUtils.isEqual(nameValuePair.getValue(), optionNames[0])) {
                exitCallKey = new IdentityNamingStrategy(option);
            }
        }

        return exitCallKey;
    }

    static Logger getLog() {
        return log;
    }

    /**
     * Only a one-character input is changed, by XOR with 122; input of any other length comes back
     * as its unchanged characters. toCharArray gives a fresh array, which fromXorChars then alters
     * in place.
     */
    private static char[] toXorChars(String plainText) {
        char[] k = plainText.toCharArray();
        if (k.length == 1) {
            k[0] = (char) (k[0] ^ 122);
        }
        return k;
    }

    /**
     * Each character is XORed with the key picked by its position modulo 5 (120, 107, 34, 33,
     * 122), so a two-character array gets index 0 XORed with 120 and index 1 with 107. The array
     * is overwritten, and the result is interned so equal strings share one instance.
     */
    private static String fromXorChars(char[] codedText) {
        for (int i = 0; i < codedText.length; i++) {
            switch (i % 5) {
                case 0:
                    codedText[i] = (char) (codedText[i] ^ 120);
                    break;
                case 1:
                    codedText[i] = (char) (codedText[i] ^ 107);
                    break;
                case 2:
                    codedText[i] = (char) (codedText[i] ^ 34);
                    break;
                case 3:
                    codedText[i] = (char) (codedText[i] ^ 33);
                    break;
                default:
                    codedText[i] = (char) (codedText[i] ^ 122);
                    break;
            }
        }
        return new String(codedText).intern();
    }
}
