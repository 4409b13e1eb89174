/*
 * Builds one info-level log line that shows a configuration's value before and after a change,
 * labelled with the config name. The payload and snapshot overloads only turn their arguments into
 * strings, using getContent() or toString() and leaving a null argument as null, and then call the
 * String overload. That overload joins fragments from the strings table around the two values and
 * writes the result through the static logger that the static block creates.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.rest.controller.request.RequestPayload;
import com.fenvetra.ee.rest.controller.request.RequestSnapshot;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ConfigChangeLogger {

     /**
      * Six fragments built at class load by running each literal through toXorChars and then
      * xorDecode. logChange uses every index from 0 to 5 as a separator or label.
      */
     private static final String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    private static final Logger logger;

	public static void logChange(String configName, RequestPayload prePayload, RequestPayload postPayload){
    	logChange(configName, (prePayload != null) ? prePayload.getContent() : null, (postPayload != null) ? postPayload.getContent() : null);
    }

    public static void logChange(String configName, RequestSnapshot preSnapshot, RequestSnapshot postSnapshot){
    	logChange(configName, (preSnapshot != null) ? preSnapshot.toString() : null, (postSnapshot != null) ? postSnapshot.toString() : null);
    }

    /**
     * The message parts come in a fixed order: strings[4], the name, strings[0], the old value (or
     * strings[2] if it is null), strings[3], the name, strings[5], the new value (or strings[2] if
     * it is null), and then strings[1].
     */
    public static void logChange(String configName, String oldConfig, String newConfig){
        // The flag is read once, so both halves of the message see the same value. When it is
        // nonzero, strings[2] also follows each non-null value, and the old side increments
        // AgentFlags.branchCounter.
        int flag = AgentFlags.branchFlag;
        StringBuilder sb = new StringBuilder(strings[4]+configName+strings[0]);
        if(oldConfig != null){
            sb.append(oldConfig);
            if (flag != 0) {
                AgentFlags.branchCounter++;
                sb.append(strings[2]);
            }
        } else {
            sb.append(strings[2]);
        }
        sb.append(strings[3]+configName+strings[5]);
        if(newConfig != null){
            sb.append(newConfig);
            if (flag != 0) {
                sb.append(strings[2]);
            }
        } else {
            sb.append(strings[2]);
        }
        sb.append(strings[1]);
        logger.info(sb.toString());
    }
    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * A one-character input has its character XORed with 3 here and then XORed again by position
     * in xorDecode. Longer inputs go to xorDecode unchanged.
     */
    private static char[] toXorChars(String s) {
        // strings shorter than two chars get an extra xor on the first char
        char[]chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ (char) 3);
        }

        return  chars;
    }

    /**
     * Each character is XORed in place with a key chosen by its index modulo 5: 56, 52, 24, 122,
     * then 3. For example, index 7 gives 7 % 5 = 2, so the key is 24. The result is interned.
     */
    private static String xorDecode(char[] chars) {
        for (int i=0, len=chars.length; i<len; i++) {
            // xor each char by either the default or one of the individual characters
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i]^(char)56);
                    break;
                case 1:
                    chars[i] = (char) (chars[i]^(char)52);
                    break;
                case 2:
                    chars[i] = (char) (chars[i]^(char)24);
                    break;
                case 3:
                    chars[i] = (char) (chars[i]^(char)122);
                    break;
                default:
                    chars[i] = (char) (chars[i]^(char)3);
            }

        }

        return  new String(chars).intern();
    }
}
