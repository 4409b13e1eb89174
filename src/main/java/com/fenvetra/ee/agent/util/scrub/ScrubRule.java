/*
 * Pairs a data kind with a name pattern and tells whether a named value of that kind is to be
 * hidden.
 */
package com.fenvetra.ee.agent.util.scrub;

import java.util.regex.Pattern;

/**
 * Hides the values of the named data of one kind whose names match a pattern.
 */
public class ScrubRule {

    private final SensitiveDataConfig.Type type;
    private final Pattern namePattern;

    public ScrubRule(SensitiveDataConfig.Type type, Pattern namePattern) {
        this.type = type;
        this.namePattern = namePattern;
    }

    public SensitiveDataConfig.Type getType() {
        return type;
    }

    /**
     * The whole name must match: pattern pass.* matches password but not db.password, and a null
     * name never matches.
     */
    public boolean matches(SensitiveDataConfig.Type type, String name) {
        return this.type == type && name != null && namePattern.matcher(name).matches();
    }

    /**
     * Equal by kind and pattern text, so a set of rules drops repeats of the same pair.
     */
    public boolean equals(Object o) {
        return o instanceof ScrubRule && ((ScrubRule) o).type == type
                && ((ScrubRule) o).namePattern.pattern().equals(namePattern.pattern());
    }

    public int hashCode() {
        return type.hashCode() * 31 + namePattern.pattern().hashCode();
    }

    public String toString() {
        return type + ":" + namePattern.pattern();
    }
}
