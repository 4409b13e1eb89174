/*
 * Holds a static set of names and adds each one to an AgentContext's exclude matches as an
 * exact-equality condition. The set gets its single entry in the static initializer, before
 * registerExclusions can run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchCondition;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ExclusionMatchRegistrar
{
    /**
     * A HashSet, so duplicate names collapse into one and the iteration order is unspecified.
     */
    private static Set<String> exclusions = new HashSet<String>();

    static
    {
        exclusions.add(xorCharsToString("".toCharArray()));
    }

    public static void registerExclusions(AgentContext matchHandler )
    {
        int once = AgentFlags.loopGuard;
        for ( Iterator<String> iter = exclusions.iterator(); iter.hasNext(); ){
            String pkg = iter.next();
            // With StringMatchType.EQUALS, only a string identical to the entry is excluded;
            // prefixes and substrings do not match.
            StringMatch sm = new StringMatch(StringMatchType.EQUALS, pkg);
            StringMatchCondition match = new StringMatchCondition(sm);
            // Conditions are appended to the context's exclude list, which is shared with whatever
            // else registers exclusions on that context.
            matchHandler.getExcludeMatches().add(match);
            if(once!=0)
                return ;
            
        }
        
    }

    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String xorCharsToString(char[] charArray) {
        int i = 0;
        for (int length = charArray.length; length > i; i++) {
            char c = charArray[i];
            // The XOR key cycles every five positions: 56, 122, 122, 76, 105. The result is
            // interned.
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 56);
                    break;
                case 1:
                    c = (char) (c ^ 122);
                    break;
                case 2:
                    c = (char) (c ^ 122);
                    break;
                case 3:
                    c = (char) (c ^ 76);
                    break;
                default:
                    c = (char) (c ^ 105);
                    break;
            }
            charArray[i] = c;
        }
        return new String(charArray).intern();
    }
}
