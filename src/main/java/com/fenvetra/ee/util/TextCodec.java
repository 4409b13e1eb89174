package com.fenvetra.ee.util;

/**
 * Text transformations applied to configured values.
 */
public final class TextCodec {

    private TextCodec() {
    }

    /** Settings: the ${name} references of a value, resolved from system properties or the environment. */
    public static final class Settings {

        private Settings() {
        }

        /** The value with each ${name} replaced; a reference without a value stays as it is. */
        public static String resolve(String value) {
            if (value == null || value.indexOf("${") < 0) {
                return value;
            }
            StringBuilder sb = new StringBuilder();
            int pos = 0;
            while (true) {
                int start = value.indexOf("${", pos);
                int end = start < 0 ? -1 : value.indexOf('}', start + 2);
                if (end < 0) {
                    sb.append(value, pos, value.length());
                    return sb.toString();
                }
                String name = value.substring(start + 2, end);
                String replacement = System.getProperty(name);
                if (replacement == null) {
                    replacement = System.getenv(name);
                }
                sb.append(value, pos, start).append(replacement != null ? replacement : value.substring(start, end + 1));
                pos = end + 1;
            }
        }
    }
}
