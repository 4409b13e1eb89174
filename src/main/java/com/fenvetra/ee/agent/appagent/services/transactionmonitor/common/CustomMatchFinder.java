package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.Clock;

import java.util.Collection;
import java.util.Set;

/**
 * Matches an intercepted call against the custom business transaction rules of its technology,
 * each rule through the technology's {@link MatchPointMatcher}.
 */
public final class CustomMatchFinder {

    /**
     * The result of a call that matched no rule.
     */
    public static final CustomMatchResult NO_MATCH = new CustomMatchResult(0L, null);

    private CustomMatchFinder() {
    }

    /**
     * All rules the call matches, or {@link #NO_MATCH}.
     */
    public static CustomMatchResult findMatches(Collection<CustomMatchPointDefinition> rules, TransactionContext4 context,
                                                MatchPointMatcher matcher, int eventId, TransactionMonitor services, boolean strict) {
        CustomMatchResult result = null;
        if (rules != null && matcher != null) {
            for (CustomMatchPointDefinition rule : rules) {
                if (rule != null && matcher.matches(context, rule.getMatchPointRule(), rule.getName(), strict)) {
                    if (result == null) {
                        result = new CustomMatchResult(Clock.now());
                    }
                    result.addMatch(rule);
                }
            }
        }
        return result == null ? NO_MATCH : result;
    }

    /**
     * The first rule the call matches that was not looked at yet and whose name is not filtered
     * out, or {@link #NO_MATCH}; each rule looked at is added to {@code processed}.
     */
    public static CustomMatchResult findMatch(Collection<CustomMatchPointDefinition> rules, TransactionContext4 context,
                                              MatchPointMatcher matcher, Set<String> excludedNames,
                                              Set<CustomMatchPointDefinition> processed, TransactionMonitor services) {
        if (rules != null && matcher != null) {
            for (CustomMatchPointDefinition rule : rules) {
                if (rule == null || (processed != null && !processed.add(rule))) {
                    continue;
                }
                if (excludedNames != null && excludedNames.contains(rule.getName())) {
                    continue;
                }
                if (matcher.matches(context, rule.getMatchPointRule(), rule.getName(), false)) {
                    CustomMatchResult result = new CustomMatchResult(Clock.now());
                    result.addMatch(rule);
                    return result;
                }
            }
        }
        return NO_MATCH;
    }
}
