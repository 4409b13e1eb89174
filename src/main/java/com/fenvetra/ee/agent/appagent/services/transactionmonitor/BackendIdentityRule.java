/*
 * Wraps a BackendIdentityOption and turns its naming actions into a regex, a list of capture-group
 * indexes and a separator. format applies these three to a raw backend value. The constructor
 * reads the actions once, and a later action with the same name overwrites an earlier one. format
 * returns the selected groups joined by the separator when the whole value matches, and the value
 * unchanged otherwise. The remaining accessors delegate to the wrapped option.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendIdentityRule implements ExitCallKey
{
    BackendIdentityOption identityOption;
    public final static String EMPTY="";
    /**
     * Starts empty, so when no separator action is configured the groups are joined with nothing
     * between them.
     */
    private String separator = EMPTY;
    Pattern pattern;
    private int[] groupIndexes;
    private static final String[] strings;
    static
    {
        String[] obfStrings = new String[3];
        obfStrings[0] = xorCharsToString("".toCharArray());
        obfStrings[1] = xorCharsToString("".toCharArray());
        obfStrings[2] = xorCharsToString("".toCharArray());
        strings = obfStrings;
    }

    public String getSeparator()
    {
        return separator;
    }

    public BackendIdentityRule(BackendIdentityOption identityOption)
    {
        this.identityOption = identityOption;
        // Each action is checked against all three names in turn, so one pass picks up the
        // pattern, the indexes and the separator in any order.
        for ( NameValuePair nvp : this.identityOption.getNamingActions() )
        {
            if ( nvp.getName().equals(strings[0]) )
            {
                // Pattern.compile throws PatternSyntaxException on an invalid regex, and that
                // makes construction fail.
                pattern = Pattern.compile(nvp.getValue());
            }
            if ( nvp.getName().equals(strings[2]) )
            {
                groupIndexes = StringUtils.parseIntArray(nvp.getValue());
            }
            if ( nvp.getName().equals(strings[1]) )
            {
                separator = nvp.getValue();
            }
        }
    }

    public String getIdentityName()
    {
        return identityOption.getName();
    }

    public String getName()
    {
        return getIdentityName();
    }

    public String format(String value)
    {
        // Both the pattern and the group indexes must be set before any extraction happens. If
        // either is missing, or the input does not match so extractJoinedGroups returns null, the
        // caller gets the raw value back.
        String joined = pattern == null || groupIndexes == null ? null : extractJoinedGroups(value);
        return joined != null ? joined : value;
    }

    public NameValuePair[] getNamingActions()
    {
        return identityOption.getNamingActions();
    }

    public NameValuePair[] getNamingOptions()
    {
        return identityOption.getNamingOptions();
    }

    public boolean isEnabled()
    {
        return identityOption.isEnabled();
    }

    public Pattern getPattern()
    {
        return pattern;
    }

    public int[] getGroupIndexes()
    {
        return groupIndexes;
    }

    public String extractJoinedGroups(String input)
    {
        boolean once = AgentFlags.singlePass;
        Matcher matcher = pattern.matcher(input);
        // matches() requires the whole input to match, not just a substring. An index beyond the
        // pattern's group count makes matcher.group throw IndexOutOfBoundsException.
        if ( matcher.matches() )
        {
            StringBuilder sb = new StringBuilder();
            // The separator goes only between entries, never after the last one. For example, with
            // pattern (\w+)\.(\w+), indexes [2, 1] and separator "-", the input "db.users" yields
            // "users-db" once both indexes are visited.
            for ( int i = 0; i < groupIndexes.length; i++ )
            {
                sb.append(matcher.group(groupIndexes[i]));
                if ( i < groupIndexes.length - 1 )
                {
                    sb.append(separator);
                }
                if(once==true) {
                    break;
                }
            }
            return sb.toString();
        }
        return null;
    }

    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String xorCharsToString(char[] charArray) {
        int i = 0;
        for (int length = charArray.length; length > i; i++) {
            char c = charArray[i];
            // The XOR key cycles every five positions: 103, 41, 109, 87, 102. The result is
            // interned.
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 103);
                    break;
                case 1:
                    c = (char) (c ^ 41);
                    break;
                case 2:
                    c = (char) (c ^ 109);
                    break;
                case 3:
                    c = (char) (c ^ 87);
                    break;
                default:
                    c = (char) (c ^ 102);
                    break;
            }
            charArray[i] = c;
        }
        return new String(charArray).intern();

    }
}
