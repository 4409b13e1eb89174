package com.fenvetra.ee.util.sql;

/**
 * url scanner.
 * walks a jdbc url token by token; subclasses decide where a token ends.
 */
public class UrlScanner {

    /** db vendors told apart by a jdbc url */
    public enum DBType { ORACLE, SYBASE, SQLSERVER, MYSQL, POSTGRES, DB2, ODBC_BRIDGE, OTHER }

    /** chars skipped between tokens */
    protected static final char[] blankChars = {' ', '\t', '\r', '\n'};

    /** url chars */
    protected final char[] chars;
    /** url length */
    protected final int length;
    /** start of current token */
    protected int position;
    /** length of current token */
    protected int tokenLength;

    /**
     * constructor, scans to the first token.
     */
    public UrlScanner(final String url) {
        chars = url.toCharArray();
        length = chars.length;
        reset();
    }

    /**
     * go back to the first token.
     */
    public void reset() {
        position = 0;
        tokenLength = 0;
        nextToken();
    }

    /**
     * scan to next blank separated token.
     * @return false at end of url
     */
    public boolean nextToken() {
        position += tokenLength;
        tokenLength = 0;
        while (position < length && isOneOf(blankChars)) {
            position++;
        }
        while (position + tokenLength < length && !isBlankAt(tokenLength)) {
            tokenLength++;
        }
        return tokenLength > 0;
    }

    private boolean isBlankAt(final int offset) {
        for (char c : blankChars) {
            if (charAt(offset) == c) {
                return true;
            }
        }
        return false;
    }

    /** @return char at offset from token start, 0 past the end */
    public char charAt(final int offset) {
        final int at = position + offset;
        return at >= 0 && at < length ? chars[at] : 0;
    }

    public boolean isDigit() {
        return isDigitAt(0);
    }

    public boolean isDigitAt(final int offset) {
        return Character.isDigit(charAt(offset));
    }

    /** @return true if the url at the token start begins with s, ignoring case */
    public boolean startsWith(final char[] s) {
        if (position + s.length > length) {
            return false;
        }
        for (int i = 0; i < s.length; i++) {
            if (Character.toLowerCase(chars[position + i]) != Character.toLowerCase(s[i])) {
                return false;
            }
        }
        return true;
    }

    /** @return true if the char at the token start is one of set */
    public boolean isOneOf(final char[] set) {
        final char c = charAt(0);
        for (char s : set) {
            if (c == s) {
                return true;
            }
        }
        return false;
    }

    /** @return true on a quote char, or past the end, which closes an open quote */
    public boolean isQuote() {
        return position >= length || chars[position] == '"' || chars[position] == '\'';
    }

    /** @return true on a char that joins name parts, such as the dots of a host name */
    public boolean isSeparatorAt(final int offset) {
        return charAt(offset) == '.';
    }

    public boolean tokenIs(final char c) {
        return tokenLength == 1 && charAt(0) == c;
    }

    public boolean tokenIs(final char[] s) {
        return tokenLength == s.length && startsWith(s);
    }

    public boolean nextTokenIs(final char c) {
        return nextToken() && tokenIs(c);
    }

    public boolean isAtEnd() {
        return position + tokenLength >= length;
    }

    public String token() {
        return new String(chars, position, tokenLength);
    }

    public int tokenAsInt() {
        return numberAt(0);
    }

    /** @return value of the digits at offset from token start */
    public int numberAt(final int offset) {
        int value = 0;
        for (int i = offset; isDigitAt(i) && value < Integer.MAX_VALUE / 10; i++) {
            value = value * 10 + (charAt(i) - '0');
        }
        return value;
    }
}
