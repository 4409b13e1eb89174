/*
 * Checks whether a transaction context meets a Struts action rule by testing the action class,
 * action name and method name patterns, in that order. A pattern the rule leaves null adds no
 * condition. A present pattern that fails ends the check with false. The shared matchFlag records
 * whether any present pattern matched, so a rule with no patterns never matches. Debug messages
 * are built from the strings table, filled once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class StrutsActionMatcher implements MatchPointMatcher {
    private static final Logger LOGGER;
    private static final String[] strings;

    static {
        // Seven debug message fragments. Entry 1 sits between the pattern and the actual value in
        // all three checks.
        String[] temp = new String[7];
        temp[0] = decodeString(toXorChars(""));
        temp[1] = decodeString(toXorChars(""));
        temp[2] = decodeString(toXorChars(""));
        temp[3] = decodeString(toXorChars(""));
        temp[4] = decodeString(toXorChars(""));
        temp[5] = decodeString(toXorChars(""));
        temp[6] = decodeString(toXorChars(""));
        strings = temp;
        LOGGER = Logger.getLogger(decodeString(toXorChars("")));
    }


	public boolean matches(TransactionContext4 context, IMatchPointRule matchPointRule, String backendName, boolean strict) {
		// A new flag for each call, starting false, keeps one match attempt from affecting
		// another.
		AtomicReference<Boolean> matchFlag = new AtomicReference<Boolean>(Boolean.FALSE);
		// The casts run outside the try in matchStrutsAction, so a context that is not a
		// TransactionNamer throws ClassCastException to the caller instead of returning false.
		return matchStrutsAction((TransactionNamer) context, (StrutsActionMatchRule) matchPointRule, matchFlag);
	}

	/**
	 * Example: the class pattern matches, the action name pattern is null and the method pattern
	 * fails. matchActionClass sets the flag, matchActionName passes without a test, and
	 * matchMethodName returns false, so the result is false.
	 */
	public boolean matchStrutsAction(TransactionNamer org, StrutsActionMatchRule mp, AtomicReference<Boolean> matchFlag) {
		try {
			if (!matchActionClass(org, mp, matchFlag)) {
				return false;
			}
			if (!matchActionName(org, mp, matchFlag)) {
				return false;
			}
			if (!matchMethodName(org, mp, matchFlag)) {
				return false;
			}

            // Every present pattern passed. The result is true only if at least one pattern was
            // present to set the flag.
            return matchFlag.get();
		} catch (Exception e) {
			// Any exception from the getters or from matchString is treated as no match.
			return false;
		}
	}

	/**
	 * A null pattern passes without touching the flag. A matching value sets the flag and passes,
	 * and a mismatch returns false.
	 */
	private boolean matchActionClass(TransactionNamer httpExecutionEnvironment, StrutsActionMatchRule mp, AtomicReference<Boolean> matchFlag) {
		if (mp.getActionClassName() != null) {
			if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[5]+"" + mp.getActionClassName().getMatchPattern() + ""+strings[1]+"" + httpExecutionEnvironment.getActionClassName());
			}

            if (mp.getActionClassName().matchString(httpExecutionEnvironment.getActionClassName())) {
				matchFlag.set(true);
				if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(strings[6]+"" + httpExecutionEnvironment.getActionClassName());
				}
			} else {
				return false;
			}
		}
        return true;
	}

	/**
	 * Follows the same rules as matchActionClass, applied to the action name.
	 */
	private boolean matchActionName(TransactionNamer httpExecutionEnvironment, StrutsActionMatchRule mp, AtomicReference<Boolean> matchFlag) {
		if (mp.getActionName() != null) {
			if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[3]+"" + mp.getActionName().getMatchPattern() + ""+strings[1]+"" + httpExecutionEnvironment.getActionName());
			}

            if (mp.getActionName().matchString(httpExecutionEnvironment.getActionName())) {
				matchFlag.set(true);
				if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(strings[4]+"" + httpExecutionEnvironment.getActionName());
				}
			} else {
				return false;
			}
		}
        return true;
	}

	/**
	 * Follows the same rules again, applied to the method name, and is the last check in the
	 * chain.
	 */
	private boolean matchMethodName(TransactionNamer httpExecutionEnvironment, StrutsActionMatchRule mp, AtomicReference<Boolean> matchFlag) {
		if (mp.getMethodName() != null) {
			if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[2]+"" + mp.getMethodName().getMatchPattern() + ""+strings[1]+"" + httpExecutionEnvironment.getMethodName());
			}

            if (mp.getMethodName().matchString(httpExecutionEnvironment.getMethodName())) {
				matchFlag.set(true);
				if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(strings[0]+"" + httpExecutionEnvironment.getMethodName());
				}
			} else {
				return false;
			}
		}
        return true;
	}

    /**
     * Only a one-character input is XORed here, with 0x5c, before decodeString XORs it again at
     * index 0 with 0x19.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= 0x5c;
        }
        return chars;
    }


    /**
     * Changes the array in place, with the key chosen by index mod 5, and interns the result.
     */
    private static String decodeString(char[] value) {
        for(int i = 0, len = value.length; i < len; i++) {
            int index = (i % 5);
            switch(index) {
                case 0:
                    value[i] ^= 0x19;
                    break;
                case 1:
                    value[i] ^= 0x7e;
                    break;
                case 2:
                    value[i] ^= 0x5;
                    break;
                case 3:
                    value[i] ^= 0x7d;
                    break;
                case 4:
                    value[i] ^= 0x5c;
                    break;
            }
        }
        return new String(value).intern();
    }

}
