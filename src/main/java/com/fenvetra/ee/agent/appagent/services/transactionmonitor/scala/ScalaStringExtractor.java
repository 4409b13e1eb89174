/*
 * Maps one element of a collection to a String by reflection. It returns the STRINGS[2] field of
 * an element that is an instance of the class named STRINGS[1], and null for any other element.
 * RequestInfoExtractor uses it as STRING_MAPPER and supplies the logger, and the names and
 * messages come from the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

final class ScalaStringExtractor implements Extractor<Object, String> {
    /**
     * Indexes: 0 is the debug prefix, 1 the class name checked, 2 the field read, 3 the error
     * message for a class that cannot be found.
     */
    private static final String[] STRINGS;

    public String extract(final Object httpStreamRequest) {
        final String uri;
        try {
            // If isLoadedInstanceOf throws ClassNotFoundException, the error is logged and the
            // code falls through to read the field anyway.
            if (!ReflectionUtil.isLoadedInstanceOf(STRINGS[1], httpStreamRequest)) {
                if (RequestInfoExtractor.getLogger().isDebugEnabled()) {
                    // The rejected element's class is logged only when debug is on, so the message
                    // is not built otherwise.
                    RequestInfoExtractor.getLogger().debug(STRINGS[0] + httpStreamRequest.getClass());
                }
                return null;
            }
        } catch (final ClassNotFoundException e) {
            RequestInfoExtractor.getLogger().error(STRINGS[3], e);
        }
        // The cast throws ClassCastException when the field holds a value that is not a String.
        uri = (String) ReflectionUtil.readField(RequestInfoExtractor.getLogger(), httpStreamRequest, STRINGS[2]);
        return uri;
    }

    static {
        // Each entry is built by the same loop: every char is XORed with a key chosen by index
        // modulo 5 and the result is interned. The four blocks differ only in their literal and
        // target index.
        STRINGS = new String[4];
        // decode the obfuscated string constants
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Assigned in index order 0 to 3, the positions extract relies on.
        STRINGS[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        STRINGS[1] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        STRINGS[2] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        STRINGS[3] = new String(chars).intern();
    }
}
