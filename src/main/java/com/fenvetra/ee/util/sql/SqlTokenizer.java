/*
 * normalizes sql in one pass and classifies it. parse walks the characters, turning each quoted
 * string and each number not attached to a name into '?', collapsing blank runs to one space and
 * dropping leading and trailing blanks. typeOf then reads the first word of that normalized text.
 * each parse call replaces both results.
 */
package com.fenvetra.ee.util.sql;

import java.util.Locale;

/**
 * sql tokenizer.
 * tells the statement type by its first keyword and normalizes the sql:
 * string and number literals become '?', blank runs become one space.
 */
public class SqlTokenizer {

    /** statement types told by the first keyword */
    public enum StatementType { Select, Update, Delete, Call, StoredProcedure, Unknown }

    private String sql;

    private StatementType statementType;

    public SqlTokenizer(final String sql) {
        parse(sql);
    }

    /**
     * tokenize sql, replacing the last result.
     */
    public void parse(final String text) {
        final StringBuilder out = new StringBuilder(text.length());
        final int n = text.length();
        int i = 0;
        while (i < n) {
            final char c = text.charAt(i);
            if (c == '\'') {
                // string literal, '' is an escaped quote
                i++;
                // stays in the literal while the char is not a quote, or is a quote followed by
                // another quote. for 'it''s' the doubled quote is skipped as a two-char step and
                // the loop stops on the closing quote, which the i++ below passes. an unclosed
                // literal runs to the end and still becomes '?'.
                while (i < n && (text.charAt(i) != '\'' || (i + 1 < n && text.charAt(i + 1) == '\''))) {
                    i += text.charAt(i) == '\'' ? 2 : 1;
                }
                out.append('?');
                i++;
            } else if (Character.isDigit(c) && (out.length() == 0 || !isNamePart(out.charAt(out.length() - 1)))) {
                // a number starts only where the previous output char is not a name char, so the 1
                // in t1 stays as is. the run takes digits and dots, so 3.14 becomes a single '?'.
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                out.append('?');
            } else if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                // a blank run at the start or at the end adds nothing, so "  a   b " becomes "a
                // b".
                if (out.length() > 0 && i < n) {
                    out.append(' ');
                }
            } else {
                out.append(c);
                i++;
            }
        }
        sql = out.toString();
        statementType = typeOf(sql);
    }

    private static boolean isNamePart(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static StatementType typeOf(final String sql) {
        int start = 0;
        // skips leading non-letters such as '(', so "(select ...)" is still classified as a
        // select.
        while (start < sql.length() && !Character.isLetter(sql.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < sql.length() && Character.isLetter(sql.charAt(end))) {
            end++;
        }
        // Locale.ROOT keeps lower-casing independent of the default locale. text with no letters
        // gives an empty keyword, which is Unknown.
        final String keyword = sql.substring(start, end).toLowerCase(Locale.ROOT);
        switch (keyword) {
            case "select":
            case "with":
                return StatementType.Select;
            case "insert":
            case "update":
            case "merge":
                return StatementType.Update;
            case "delete":
                return StatementType.Delete;
            case "call":
                return StatementType.Call;
            case "exec":
            case "execute":
                return StatementType.StoredProcedure;
            default:
                return StatementType.Unknown;
        }
    }

    public StatementType getStatementType() {
        return statementType;
    }

    /** @return the normalized sql */
    public String getSql() {
        return sql;
    }
}
