/*
 * Rebuilds an SQL text with its named parameters replaced by bound values; a parameter is a colon
 * followed by identifier characters or by a double-quoted name. denormalize walks the text one
 * code point at a time through the State machine, copying ordinary text and collecting each
 * parameter token in parameterName. appendParameterValue looks the token up in the map, writes the
 * value through quote and clears the buffer for the next token. Text inside single-quoted literals
 * is copied as it is, so a colon there does not start a parameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.Map;

public final class OciSqlDenormalizer {
    private enum State {
        START, IN_SINGLE_QUOTES, SINGLE_QUOTE_IN_SINGLE_QUOTES, IN_PARAMETER_NAME, IN_QUOTED_PARAMETER_NAME
    }

    private static final String escapedQuote = decode("".toCharArray());

    public static String denormalize(String sql, Map<String, String> map) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        State state = State.START;
        StringBuilder output = new StringBuilder();
        StringBuilder parameterName = new StringBuilder();
        int index = 0;
        while (index < sql.length()) {
            // Advances by code point, so a supplementary character, stored as two chars, is
            // handled as one unit.
            int codePoint = sql.codePointAt(index);
            index += Character.charCount(codePoint);
            stateSwitch:
            switch (state) {
                case START: {
                    parameterStart:
                    {
                        switch (codePoint) {
                            case 39: {
                                state = State.IN_SINGLE_QUOTES;
                                output.appendCodePoint(codePoint);
                                if (controlFlag != 0) break;
                                break stateSwitch;
                            }
                            // A colon (58) starts a parameter; the colon goes into parameterName
                            // rather than the output, so it is part of the map key.
                            case 58:
                                break;
                            default:
                                break parameterStart;
                        }
                        state = State.IN_PARAMETER_NAME;
                        parameterName.appendCodePoint(codePoint);
                        if (controlFlag == 0) break;
                    }
                    output.appendCodePoint(codePoint);
                    if (controlFlag == 0) break;
                }
                case IN_SINGLE_QUOTES: {
                    if (codePoint == 39) {
                        state = State.SINGLE_QUOTE_IN_SINGLE_QUOTES;
                    }
                    output.appendCodePoint(codePoint);
                    if (controlFlag == 0) break;
                }
                case SINGLE_QUOTE_IN_SINGLE_QUOTES: {
                    // A second quote (39) is an escaped quote and stays inside the literal; any
                    // other character ends the literal and is copied.
                    if (codePoint == 39) {
                        state = State.IN_SINGLE_QUOTES;
                        if (controlFlag != 0) {
                            state = State.START;
                        }
                    } else {
                        state = State.START;
                    }
                    output.appendCodePoint(codePoint);
                    if (controlFlag == 0) break;
                }
                case IN_PARAMETER_NAME: {
                    // A double quote (34) turns the name into a quoted one, even after identifier
                    // characters; otherwise Java identifier characters extend the name.
                    if (codePoint == 34) {
                        state = State.IN_QUOTED_PARAMETER_NAME;
                        parameterName.appendCodePoint(codePoint);
                        if (controlFlag == 0) break;
                    }
                    if (Character.isJavaIdentifierPart(codePoint)) {
                        parameterName.appendCodePoint(codePoint);
                        if (controlFlag == 0) break;
                    }
                    // Any other character ends the name, and the value is written before that
                    // character. For example, "a=:x and" with key ":x" mapped to 5 gives "a='5'
                    // and". A second colon here is copied as text.
                    OciSqlDenormalizer.appendParameterValue(output, parameterName, map);
                    state = State.START;
                    output.appendCodePoint(codePoint);
                    if (controlFlag == 0) break;
                }
                case IN_QUOTED_PARAMETER_NAME: {
                    // The closing double quote is kept in the key, so the map entry must hold the
                    // colon and both quotes.
                    if (codePoint == 34) {
                        parameterName.appendCodePoint(codePoint);
                        OciSqlDenormalizer.appendParameterValue(output, parameterName, map);
                        state = State.START;
                        if (controlFlag != 0) {
                            parameterName.appendCodePoint(codePoint);
                        }
                    } else {
                        parameterName.appendCodePoint(codePoint);
                    }
                }
            }
            if (controlFlag != 0) break;
        }
        // A name still open at the end of input is flushed; an unclosed quoted name is never
        // looked up and is dropped.
        if (state == State.IN_PARAMETER_NAME) {
            OciSqlDenormalizer.appendParameterValue(output, parameterName, map);
        }
        return output.toString();
    }

    private static void appendParameterValue(StringBuilder output, StringBuilder parameterName, Map<String, String> map) {
        String name = parameterName.toString();
        // When the map has no value for the token, nothing is written, so the token disappears
        // from the output.
        String value = map.get(name);
        if (value != null) {
            output.append(OciSqlDenormalizer.quote(value));
        }
        parameterName.setLength(0);
    }

    private static String quote(String value) {
        // Wraps the value in single quotes after replacing each single quote in it with
        // escapedQuote, so 5 becomes '5'.
        return '\'' + value.replace("'", escapedQuote) + '\'';
    }

    // XORs each character with a key that repeats every five positions
    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
