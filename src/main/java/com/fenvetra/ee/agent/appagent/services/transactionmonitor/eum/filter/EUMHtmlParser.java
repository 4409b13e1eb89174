package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

/**
 * Reads a page as it is written, one character at a time, and injects the helper's script right after
 * the page's head tag (once). The characters of a tag that may be the head tag are held back until it
 * is told from others.
 */
public class EUMHtmlParser {

    private static final String HEAD = "<head";

    private final EUMHtmlParserHelper helper;
    private final MyCharBuffer pending = new MyCharBuffer();
    private boolean injected;

    public EUMHtmlParser(EUMHtmlParserHelper helper) {
        this.helper = helper;
    }

    /** Takes the next character of the page; returns what is to be written now. */
    public String parse(char c) {
        if (injected || (pending.length() == 0 && c != '<')) {
            return String.valueOf(c);
        }
        pending.append(c);
        int n = pending.length();
        boolean matches = n <= HEAD.length() ? Character.toLowerCase(c) == HEAD.charAt(n - 1)
                : n > HEAD.length() + 1 || c == '>' || c == '/' || Character.isWhitespace(c);
        if (!matches) {
            pending.truncate(n - 1);
            return flush() + parse(c);
        }
        if (n <= HEAD.length() || c != '>') {
            return "";
        }
        injected = true;
        String script = helper.getScript();
        return flush() + (script == null ? "" : script);
    }

    /** The characters held back; at the page's end. */
    public String flush() {
        String held = pending.toString();
        pending.truncate(0);
        return held;
    }

    /** The characters held back. */
    public static class MyCharBuffer {
        private char[] chars = new char[16];
        private int length;

        public void append(char c) {
            if (length == chars.length) {
                char[] grown = new char[length * 2];
                System.arraycopy(chars, 0, grown, 0, length);
                chars = grown;
            }
            chars[length++] = c;
        }

        public int length() {
            return length;
        }

        public void truncate(int newLength) {
            length = newLength;
        }

        public String toString() {
            return new String(chars, 0, length);
        }
    }
}
