/*
 * Decides whether a method execution satisfies a list of match criteria. For each criterion,
 * matchesAll takes a value from extractValue, which is the return value or one parameter. It can
 * follow a reflective access path into that value, and it tests the string form against the
 * criterion's match. A missing value, a failed match or a reflection error makes the result false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class MatchCriteriaEvaluator
{
    private static final Logger log = Logger.getLogger(decode(toChars("")));

    
	private static final String[] STRINGS = {
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars(""))
    	};

    public static boolean matchesAll(List<MatchCriterion> matchCriteria, MethodExecutionEnvironment env)
    {
        boolean guard = AgentFlags.secondaryGuardFlag;
        try
        {
            // An empty criteria list returns true; when secondaryGuardFlag is set, the loop ends
            // after the first criterion passes, so later criteria are not checked.
            for (MatchCriterion criterion: matchCriteria)
            {
                Object target = extractValue(criterion, env);
                if (target == null)
                {
                    if (log.isDebugEnabled()) log.debug(STRINGS[5]);
                    return false;
                }

                if (log.isDebugEnabled()) log.debug(STRINGS[2] + target);
                Object toMatch = null;
                // A non-empty access path is resolved by reflection from the target; a null or
                // empty one falls back to the target's toString.
                if (criterion.getAccessPath() != null && criterion.getAccessPath().length != 0)
                {
                    toMatch = ReflectionUtil.getValueByPath(target, criterion.getAccessPath());
                } else
                {
                    toMatch = target.toString();
                }

                if (log.isDebugEnabled()) log.debug(STRINGS[4] + toMatch);
                if (toMatch == null)
                {
                    return false;
                }
                if (log.isDebugEnabled()) log.debug(STRINGS[1] + criterion.getMatch() +
                        STRINGS[3] + toMatch.toString());
                // The match always sees the string form of the resolved value, so non-string
                // properties are compared as text.
                if (!criterion.getMatch().matchString(toMatch.toString()))
                {
                    return false;
                }
				if(guard){
					break;
				}
            }
            return true;
        } catch (ReflectionException2 e)
        {
            // Suppressed reflection errors still make the result false but are not logged.
            if (!e.isSuppressed())
            {
                log.warn(STRINGS[0], e);
            }
            return false;
        }
    }

    public static Object extractValue(MatchCriterion criterion, MethodExecutionEnvironment env)
    {
        Object target = null;
        if (criterion.isReturnValue())
        {
            target = env.getReturnValue();
            return target;
        }
        // An index at or past the parameter count yields null, which matchesAll treats as no
        // match; for example, index 2 with two parameters gives null.
        int paramIndex = criterion.getParamIndex();
        if (paramIndex < env.getParamValues().length)
        {
            target = env.getParamValues()[paramIndex];
        }
        return target;
    }


    /**
     * Prepares an encoded string constant for decoding.
     */
    private static char[] toChars( String from )
    {
        final char[] chars = from.toCharArray();
        if ( chars.length == 1 )
        {
            // Single-character constants are first XORed with 0x6f; decode then applies the cyclic
            // key XOR to every character.
            chars[ 0 ] ^= 0x6f;
        }
        return chars;
    }

    /**
     * Decodes string constants.
     */
    private static String decode( char[] chars )
    {
        final StringBuilder to = new StringBuilder();

        for ( int i = 0, length = chars.length; i < length; i++ )
        {
            to.append( ( char ) ( chars[ i ] ^ "\\\b&$o".toCharArray()[ i % 5 ] ) );
        }

        return to.toString().intern();
    }
}
