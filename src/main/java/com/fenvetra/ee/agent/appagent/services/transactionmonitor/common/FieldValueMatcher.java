/*
 * Decides whether one argument of an intercepted call carries a given String value in a named
 * field: the argument at a fixed position is read by reflection and compared with the expected
 * text. Each matcher is built once, and its hash code and description are computed in the
 * constructor and reused by hashCode, equals and toString. matchesField is the only place the
 * argument array is read, and it logs the argument, the result and any unexpected reflection
 * failure through the logger of ServletMethodSplitMatcher. The message fragments it logs come from
 * the static array filled when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class FieldValueMatcher
{
    /**
     * Position in the argument array passed to matchesField; every array handed in must be longer
     * than this, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private int index;

    private String fieldName;

    private String expectedValue;

    /**
     * Cached by the constructor from index, fieldName and expectedValue; it would go stale if
     * those fields were reassigned later.
     */
    private int hash;

    /**
     * Cached text for toString, built once so debug logging does not rebuild it on every match.
     */
    private String description;

    FieldValueMatcher(int index, String fieldName, String expectedValue)
    {
        this.index = index;
        this.fieldName = fieldName;
        this.expectedValue = expectedValue;
        // computeHash dereferences fieldName and expectedValue, so both must be non-null or
        // construction throws NullPointerException.
        hash = computeHash();
        description = buildDescription();
    }

    boolean matchesField(Object args[])
    {
        boolean flag = false;
        if(ServletMethodSplitMatcher.getLogger().isDebugEnabled())
            ServletMethodSplitMatcher.getLogger().debug(strings[0] + args[index] + strings[2] + this);
        try
        {
            // The field value is cast to String, so a field holding another type raises
            // ClassCastException, which this try does not catch.
            String s = (String)ReflectionUtil.getFieldValue(args[index], fieldName);
            // A null field value or any text that differs in case or content gives false.
            flag = s != null && s.equals(expectedValue);
        }
        catch(ReflectionException2 reflectionexception2)
        {
            // Expected reflection failures, such as a missing field, leave flag false without
            // logging; other failures are logged at debug level and also give false.
            if(!reflectionexception2.isExpected())
                ServletMethodSplitMatcher.getLogger().debug(strings[3], reflectionexception2);
        }
        if(ServletMethodSplitMatcher.getLogger().isDebugEnabled())
            ServletMethodSplitMatcher.getLogger().debug(strings[1] + flag);
        return flag;
    }

    public boolean equals(Object obj)
    {
        boolean flag = false;
        try
        {
            // Equality rests only on the cached hash. An object of another class throws
            // ClassCastException here, which is caught so that the result is false.
            flag = ((FieldValueMatcher)obj).hashCode() == hashCode();
        }
        catch(ClassCastException classcastexception) { }
        return flag;
    }

    public int hashCode()
    {
        return hash;
    }

    private int computeHash()
    {
        // Standard 37-multiplier combination seeded with 9, in wrapping int arithmetic. For index
        // 0 it is 37*(37*333 + h1) + h2 = 455877 + 37*h1 + h2, where h1 and h2 are the String
        // hashes of fieldName and expectedValue.
        return 37 * (37 * (37 * 9 + index) + fieldName.hashCode()) + expectedValue.hashCode();
    }

    public String toString()
    {
        return description;
    }

    private String buildDescription()
    {
        // Layout is fragment 5, index, fragment 4, field name, fragment 6, expected value.
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append(strings[5]);
        stringbuilder.append(index);
        stringbuilder.append(strings[4]);
        stringbuilder.append(fieldName);
        stringbuilder.append(strings[6]);
        stringbuilder.append(expectedValue);
        stringbuilder.append("");
        return stringbuilder.toString();
    }

    private static final String strings[];

    // decode the masked message strings
    static 
    {
        // Seven fragments, indexed 0 to 6 as used by matchesField and buildDescription.
        String values[] = new String[7];
        char chars[] = "".toCharArray();
        // Each character is XORed with a key picked by its position modulo 5, cycling 11, 28, 3,
        // 96, 71; the same loop is repeated for every fragment below.
        for(int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch(i % 5) {
            case 0: 
                c ^= 11;
                break;

            case 1: 
                c ^= 28;
                break;

            case 2: 
                c ^= 3;
                break;

            case 3: 
                c ^= 96;
                break;

            default:
                c ^= 71;
                break;
            }
            chars[i] = c;
        }

        values[0] = new String(chars).intern();
        chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch(i % 5) {
            case 0: 
                c ^= 11;
                break;

            case 1: 
                c ^= 28;
                break;

            case 2: 
                c ^= 3;
                break;

            case 3: 
                c ^= 96;
                break;

            default:
                c ^= 71;
                break;
            }
            chars[i] = c;
        }

        values[1] = new String(chars).intern();
        chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch(i % 5) {
            case 0: 
                c ^= 11;
                break;

            case 1: 
                c ^= 28;
                break;

            case 2: 
                c ^= 3;
                break;

            case 3: 
                c ^= 96;
                break;

            default:
                c ^= 71;
                break;
            }
            chars[i] = c;
        }

        values[2] = new String(chars).intern();
        chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch(i % 5) {
            case 0: 
                c ^= 11;
                break;

            case 1: 
                c ^= 28;
                break;

            case 2: 
                c ^= 3;
                break;

            case 3: 
                c ^= 96;
                break;

            default:
                c ^= 71;
                break;
            }
            chars[i] = c;
        }

        values[3] = new String(chars).intern();
        chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch(i % 5) {
            case 0: 
                c ^= 11;
                break;

            case 1: 
                c ^= 28;
                break;

            case 2: 
                c ^= 3;
                break;

            case 3: 
                c ^= 96;
                break;

            default:
                c ^= 71;
                break;
            }
            chars[i] = c;
        }

        values[4] = new String(chars).intern();
        chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch(i % 5) {
            case 0: 
                c ^= 11;
                break;

            case 1: 
                c ^= 28;
                break;

            case 2: 
                c ^= 3;
                break;

            case 3: 
                c ^= 96;
                break;

            default:
                c ^= 71;
                break;
            }
            chars[i] = c;
        }

        values[5] = new String(chars).intern();
        chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch(i % 5) {
            case 0: 
                c ^= 11;
                break;

            case 1: 
                c ^= 28;
                break;

            case 2: 
                c ^= 3;
                break;

            case 3: 
                c ^= 96;
                break;

            default:
                c ^= 71;
                break;
            }
            chars[i] = c;
        }

        values[6] = new String(chars).intern();
        // Assigned only after all seven entries are filled, so no method sees a partly built
        // array.
        strings = values;
    }
}
