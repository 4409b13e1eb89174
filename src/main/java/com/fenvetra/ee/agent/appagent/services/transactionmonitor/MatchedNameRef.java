/*
 * Holds a position and a name, and derives an integer index by parsing the name once in the
 * constructor. isFound and getIndex report that parsed index. equals and hashCode use all three
 * fields. toString joins the fields with labels built once when the class is initialised.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.string.StringUtils;

public class MatchedNameRef
{
    /**
     * Parsed from name at construction, with -1 passed to StringUtils.toInt as the fallback value;
     * it is never recomputed because name is final.
     */
    private final int matchIndex;
    private final int position;
    private final String name;

    private static final String[] labels;

    public MatchedNameRef(final int position,
                          final String name)
    {
        this.position = position;
        this.name = name;
        // Runs after name is assigned, since the parse reads this.name.
        matchIndex = StringUtils.toInt(this.name, -1);
    }

    public boolean isFound()
    {
        // Only a strictly positive index counts as found. If toInt turns "3" into 3, this returns
        // true; a result of 0 or the -1 fallback returns false.
        return matchIndex > 0;
    }

    public int getIndex()
    {
        return matchIndex;
    }

    public int getPosition()
    {
        return position;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final MatchedNameRef that = (MatchedNameRef) o;

        // The cheap int comparisons run before the string comparison.
        if (matchIndex != that.matchIndex)
        {
            return false;
        }
        if (position != that.position)
        {
            return false;
        }
        // Null-safe comparison, so two references with null names count as equal.
        if (name != null ? !name.equals(that.name) : that.name != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal objects hash alike. For example, matchIndex 2,
        // position 5 and a null name give 31*2+5 = 67, then 31*67+0 = 2077.
        int result = matchIndex;
        result = 31 * result + position;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Reads labels in the order 2, 0, 1, and closes the text with a quote and a brace.
        return labels[2] + matchIndex + labels[0] + position + labels[1] + name + '\'' + '}';
    }

    // Reverses the per-position XOR mask applied to constant strings
    private static String unmask(String s)
    {
        // toCharArray gives a new array, so the caller's string is left unchanged. Applying the
        // same keys twice restores the input, because XOR is its own inverse.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pooled instance for equal text.
        return new String(chars).intern();
    }

    static
    {
        // Built during class initialisation, so labels is ready before any toString call.
        labels = new String[]{unmask(""), unmask(""), unmask("")};
    }
}
