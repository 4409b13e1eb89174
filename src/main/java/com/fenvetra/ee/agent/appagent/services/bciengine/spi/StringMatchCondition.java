/*
 * Wraps a StringMatch as a class condition and gives it value equality, so two conditions with the
 * same match type, inversion and pattern count as equal.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * The classes whose dotted name meets a string condition.
 */
public class StringMatchCondition extends CallSite {
    private final StringMatch match;

    public StringMatchCondition(StringMatch match) {
        this.match = match;
    }

    /** The class of exactly this name, internal or dotted. */
    public StringMatchCondition(String className) {
        // The given name is normalized before it becomes the EQUALS pattern.
        this(new StringMatch(StringMatchType.EQUALS, TypeNames.normalize(className)));
    }

    public boolean matches(ClassEvent event) {
        // The event's class name is matched as given, without normalizing.
        return match.matchString(event.getClassName());
    }

    public boolean equals(Object o) {
        if (!(o instanceof StringMatchCondition)) {
            return false;
        }
        StringMatch other = ((StringMatchCondition) o).match;
        // String.valueOf lets null patterns be compared without an exception.
        return match.getMatchType() == other.getMatchType() && match.isInverse() == other.isInverse()
                && String.valueOf(match.getMatchPattern()).equals(String.valueOf(other.getMatchPattern()));
    }

    /**
     * Hashes only the pattern, which equal conditions always share, so the hash stays consistent
     * with equals.
     */
    public int hashCode() {
        return String.valueOf(match.getMatchPattern()).hashCode();
    }
}
