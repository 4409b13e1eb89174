/*
 * Classifies SQL text into statement-type strings and substitutes bind values into SQL for
 * display. createStatementInfo uses SqlTokenizer when the probe has no attributes and raw SQL is
 * off; otherwise it uses the keyword check in classifyStatement. Either way it wraps the result in
 * SqlInfo. The keyword check looks only at a short prefix of the SQL and compares it
 * case-insensitively through indexOfIgnoreCase. bindParameters and countParameters walk the SQL
 * one char at a time, flip a quote state on each single quote, and treat ':' names and '?' outside
 * quotes as parameters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.sql.SqlTokenizer;
import com.fenvetra.ee.util.sql.SqlTokenizer.StatementType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class SqlParser {
    static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    public static final String typeUpdate = decodeString(toXorChars(""));
    public static final String typeSelect = decodeString(toXorChars(""));
    public static final String typeOther = decodeString(toXorChars(""));
    public static final String typeCall = decodeString(toXorChars(""));
    public static final String typeUnknown = decodeString(toXorChars(""));
    public static final String typeDefault = decodeString(toXorChars(""));
    public static final String typeProcedure = decodeString(toXorChars(""));
    private static final String expectedClassName = decodeString(toXorChars(""));
    /**
     * Sentinel bind value. getBindValue compares it by identity and renders it with a fixed
     * message instead of toString.
     */
    public static final Object nullMarker = new Object();
    private static final String insertKeywords = decodeString(toXorChars(""));
    private static final String callKeywords = decodeString(toXorChars(""));
    private static final String updateKeywords = decodeString(toXorChars(""));
    private static final String deleteKeywords = decodeString(toXorChars(""));
    private static final String procedureKeywords = decodeString(toXorChars(""));
    private static final String selectKeywords = decodeString(toXorChars(""));
    private static final String withKeywords = decodeString(toXorChars(""));
    private static final String mergeKeywords = decodeString(toXorChars(""));
    private static final String[] messages = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};

    /**
     * A null or empty probe name yields a default SqlInfo without running the tokenizer.
     */
    public static SqlInfo createStatementInfo(ProbeDescriptor probeDescriptor) {
        // a non-zero agent flag alters the control flow below
        int flag = AgentFlags.flag ? 1 : 0;
        String classifier = probeDescriptor.getName();
        if (StringUtils.isEmpty(classifier)) {
            return new SqlInfo(messages[6], typeDefault, null);
        } else {
            String statementType;
            // The tokenizer path runs only when there are no probe attributes and raw SQL is off.
            // Otherwise the SQL is kept as given and the attributes are passed on.
            if (probeDescriptor.getAttributes() == null && !JdbcMonitorConfig.isRawSqlEnabled()) {
                SqlTokenizer tokenizer = new SqlTokenizer(classifier);
                SqlTokenizer.StatementType type = tokenizer.getStatementType();
                switch (type) {
                    case Select:
                        statementType = typeSelect;
                        break;
                    case Delete:
                        statementType = typeOther;
                        break;
                    case Call:
                        statementType = typeCall;
                        break;
                    case Update:
                        statementType = typeUpdate;
                        break;
                    case StoredProcedure:
                        statementType = typeProcedure;
                        break;
                    case Unknown:
                        statementType = typeUnknown;
                        break;
                    default:
                        statementType = typeDefault;
                }
                // When the agent flag is set, the type found by the tokenizer is replaced with the
                // default type.
                if (flag != 0) {
                    statementType = typeDefault;
                }

                // The returned SqlInfo carries the tokenizer's SQL, not the probe name as given.
                classifier = tokenizer.getSql();
                return new SqlInfo(classifier, statementType, null);
            } else {
                statementType = classifyStatement(classifier);
                return new SqlInfo(classifier, statementType, probeDescriptor.getAttributes());
            }
        }
    }

    /**
     * The checks run in a fixed order and the first match wins, so SQL that matches several
     * keyword sets is classified by the earliest one. The final branch returns typeOther when none
     * of the last three sets match.
     */
    public static String classifyStatement(String sql) {
        if (containsKeyword(sql, insertKeywords)) {
            return typeSelect;
        } else if (containsKeyword(sql, callKeywords)) {
            return typeCall;
        } else if (containsKeyword(sql, updateKeywords)) {
            return typeUpdate;
        } else if (containsKeyword(sql, deleteKeywords)) {
            return typeOther;
        } else if (containsKeyword(sql, procedureKeywords)) {
            return typeProcedure;
        } else {
            return !containsKeyword(sql, selectKeywords) && !containsKeyword(sql, withKeywords) && !containsKeyword(sql, mergeKeywords) ? typeOther : typeUnknown;
        }
    }

    /**
     * Searches only near the start of the SQL. A 100-char statement is searched in its first 20
     * chars, and a 10-char one in its first 9.
     */
    private static boolean containsKeyword(String sql, String keyword) {
        char[] chars = CharArrayDecoder.decodeOrFallback(sql);
        int searchLength = sql.length() > 20 ? 20 : sql.length() - 1;
        char[] searchFor = CharArrayDecoder.decodeOrFallback(keyword);
        // Each source char is lowercased, while the keyword is used exactly as it comes from
        // decodeOrFallback, so a match depends on the keyword's chars being lowercase.
        int index = indexOfIgnoreCase(chars, 0, searchLength, searchFor, 0, searchFor.length, 0);
        return index > -1;
    }

    /**
     * Returns the match offset relative to sourceOffset, or -1. When fromIndex is past the count,
     * it returns sourceCount for an empty target and -1 otherwise. For example, source "select"
     * and target "sel" match at 0.
     */
    private static int indexOfIgnoreCase(char[] source, int sourceOffset, int sourceCount, char[] target, int targetOffset, int targetCount, int fromIndex) {
        int flag = AgentFlags.flag ? 1 : 0;
        if (fromIndex >= sourceCount) {
            return targetCount == 0 ? sourceCount : -1;
        } else {
            if (fromIndex < 0) {
                fromIndex = 0;
            }

            if (targetCount == 0) {
                return fromIndex;
            } else {
                char first = target[targetOffset];
                // max is the last start position where the whole target still fits. With
                // sourceOffset 0, sourceCount 9 and targetCount 6, max is 3.
                int max = sourceOffset + (sourceCount - targetCount);
                int i = sourceOffset + fromIndex;

                while(true) {
                    if (i <= max) {
                        // Skips ahead to the next candidate for the first char.
                        if (Character.toLowerCase(source[i]) != first) {
                            while(++i <= max && source[i] != first && flag == 0) {
                            }
                        }

                        int j;
                        int end;
                        int k;
                        if (i <= max) {
                            j = i + 1;
                            end = j + targetCount - 1;
                            k = targetOffset + 1;

                            while (j < end && Character.toLowerCase(source[j]) == target[k]) {
                                ++j;
                                ++k;
                                if (flag != 0) {
                                    break;
                                }
                            }

                            // After a partial match, the search restarts one position further on.
                            if (j != end) {
                                ++i;
                                if (flag == 0) {
                                    continue;
                                }
                            }

                            if (j != end) {
                                return -1;
                            }

                            return i - sourceOffset;
                        }
                    }

                    return -1;
                }
            }
        }
    }

    /**
     * Appends to the supplied builder and returns its whole content, so any text already in the
     * builder is included. Parameters are numbered from 1 in the order they appear, and ':' names
     * and '?' share one counter. For "a=? and b=:x", the ? takes the rendering of value 1 and :x
     * takes that of value 2.
     */
    static String bindParameters(String unparsedSql, Object bindValues, StringBuilder builder) {
        int flag = AgentFlags.flag ? 1 : 0;
        if (log.isTraceEnabled()) {
            if (bindValues instanceof Object[]) {
                log.trace(messages[4] + unparsedSql + messages[5] + StringUtils.join((Object[]) bindValues));
            }

            if (!(bindValues instanceof Object[]) || flag != 0) {
                log.trace(messages[4] + unparsedSql + messages[5] + bindValues.toString());
            }
        }

        boolean addToStrings = true;
        int count = 1;
        char[] originalSql = CharArrayDecoder.decodeOrFallback(unparsedSql);
        int limit = originalSql.length;
        int n = 0;

        while(true) {
            if (n < limit) {
                char c = originalSql[n];
                // A single quote flips the in-string state, so markers inside quoted literals are
                // copied unchanged. An escaped '' flips twice and ends in the same state.
                if (c == '\'') {
                    addToStrings = !addToStrings;
                }

                String value;
                paramBlock: {
                    if (c == ':' && addToStrings) {
                        // Because of count++, the first placeholder requests index 1.
                        value = getBindValue(bindValues, count++);
                        builder.append(value);

                        // skip the parameter name
                        while (n + 1 < limit && (Character.isLetter(originalSql[n + 1]) || Character.isDigit(originalSql[n + 1]))) {
                            ++n;
                            if (flag != 0) {
                                break;
                            }
                        }

                        if (flag == 0) {
                            break paramBlock;
                        }
                    }

                    if (c == '?' && addToStrings) {
                        value = getBindValue(bindValues, count++);
                        builder.append(value);
                        if (flag != 0) {
                            builder.append(c);
                        }
                    } else {
                        builder.append(c);
                    }
                }

                ++n;
                if (flag == 0) {
                    continue;
                }
            }

            return builder.toString();
        }
    }

    /**
     * Array binds are read at bindIndex-1, so fewer values than placeholders raises
     * ArrayIndexOutOfBoundsException. Map binds are looked up by the Integer index, and a missing
     * key is handled like a null value. Any other binds type yields null.
     */
    private static String getBindValue(Object binds, int bindIndex) {
        Object value = null;
        if (binds instanceof Object[]) {
            value = ((Object[]) binds)[bindIndex - 1];
        } else if (binds instanceof Map) {
            value = ((Map) binds).get(bindIndex);
        }

        // A null value returns at once, before the class-name check.
        if (value == null) {
            return "";
        } else {
            // Values of one specific class are rendered by calling a method on them through
            // reflection. If that call fails, the value falls through to the generic rendering.
            if (ReflectionUtil.getClassName(value).equals(expectedClassName)) {
                try {
                    return (String) ReflectionUtil.invokeMethod(value, messages[2]);
                } catch (ReflectionException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(messages[1] + value);
                    }
                }
            }

            if (value == nullMarker) {
                return messages[0];
            } else {
                return "" + value.toString() + "";
            }
        }
    }

    /**
     * Counts placeholders using the same quote and name rules as bindParameters, so the count
     * matches how many values it will request. "x=:a and y=? and z='?'" gives 2.
     */
    public static int countParameters(String sql) {
        int flag = AgentFlags.flag ? 1 : 0;
        char[] originalSql = CharArrayDecoder.decodeOrFallback(sql);
        int count = 0;
        boolean addToStrings = true;
        int n = 0;
        int length = originalSql.length;

        char c;
        do {
            if (n >= length) {
                return count;
            }

            c = originalSql[n];
            if (c == '\'') {
                addToStrings = !addToStrings;
            }

            if (c == ':' && addToStrings) {
                ++count;

                do {
                    // Consumes the parameter name so scanning resumes after it.
                    if (n + 1 >= originalSql.length || !Character.isLetter(originalSql[n + 1]) && !Character.isDigit(originalSql[n + 1])) {
                        break;
                    }

                    ++n;
                } while(flag == 0);
            }

            if (c == '?' && addToStrings) {
                ++count;
            }

            ++n;
        } while(flag == 0);

        return count;
    }

    /**
     * The capacity is the SQL length plus 16, which leaves room for values longer than their
     * placeholders before the builder has to grow.
     */
    private static String replaceParameters(String sql, Map<Integer, Object> parameters) {
        int initialSize = sql.toCharArray().length + 16;
        StringBuilder builder = new StringBuilder(initialSize);
        bindParameters(sql, parameters, builder);
        return builder.toString();
    }

    /**
     * Runs createStatementInfo on a fixed SQL string and prints the resulting SQL.
     */
    public static void main(String[] args) {
        String sql = messages[3];
        SqlInfo info = createStatementInfo(new ProbeDescriptor(sql, null, 0));
        System.out.println("" + info.getSql());
    }

    /**
     * Map keys must be Integer indexes starting at 1, matching the numbering in bindParameters.
     */
    static String replaceWithMap(String sql, Map values) {
        return replaceParameters(sql, values);
    }

    /**
     * Only a one-character input is changed, by XOR with a fixed char.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 108);
        }

        return chars;
    }

    /**
     * Changes the given array in place, XORing each char with a key chosen by its index modulo 5,
     * and returns the interned String.
     */
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            char c = chars[i];
            int m;
            switch(i % 5) {
                case 0:
                    m = 74;
                    break;
                case 1:
                    m = 60;
                    break;
                case 2:
                    m = 69;
                    break;
                case 3:
                    m = 68;
                    break;
                default:
                    m = 108;
            }
            chars[i] = (char) (c ^ m);
        }

        return (new String(chars)).intern();
    }
}
