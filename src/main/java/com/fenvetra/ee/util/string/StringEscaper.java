package com.fenvetra.ee.util.string;

import java.util.ArrayList;
import java.util.List;

/**
 * Escapes delimiter characters in names, and splits a path on its unescaped delimiters. As a
 * tokenizer it returns the parts between delimiters, with the escapes removed, and, when asked,
 * each delimiter as a token of its own.
 */
public class StringEscaper {

    private final List<String> tokens = new ArrayList<>();
    private int next;

    public StringEscaper(String text, String delimiters, boolean returnDelimiters, char escapeChar) {
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == escapeChar && i + 1 < text.length()) {
                part.append(text.charAt(++i));
            } else if (delimiters.indexOf(c) >= 0) {
                if (part.length() > 0) {
                    tokens.add(part.toString());
                    part.setLength(0);
                }
                if (returnDelimiters) {
                    tokens.add(String.valueOf(c));
                }
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0) {
            tokens.add(part.toString());
        }
    }

    public boolean hasMoreTokens() {
        return next < tokens.size();
    }

    /** The next token, or null when there is none. */
    public String nextToken() {
        return hasMoreTokens() ? tokens.get(next++) : null;
    }

    /** The value with each delimiter and each escape character preceded by the escape character. */
    public static String escape(String value, String delimiters, char escapeChar) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == escapeChar || delimiters.indexOf(c) >= 0) {
                sb.append(escapeChar);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
