/*
 * Holds the conditions of a plain-Java entry-point rule: a class match and how it is applied,
 * method matches, an excludes match, split settings, a display name and the enabled and excluded
 * flags. Some fields have setters, so a rule can be built or adjusted in code; excluded has no
 * setter here and reads false unless the field is otherwise filled.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A rule that matches plain Java methods as business-transaction entry points. */
public class POJOMatchRule implements IMatchPointRule {
    private boolean excluded;
    private StringMatch classMatch;
    private StringMatch excludes;
    /**
     * Selects how classMatch is read: as a class annotation, an implemented interface, a
     * superclass, a class name or a bean name.
     */
    private POJOMatchType matchClassType;
    private StringMatch[] methodMatch;
    private SplitConfig[] splitConfig;
    private boolean enabled;
    private String displayName;

    public StringMatch getClassMatch() {
        return classMatch;
    }

    public StringMatch getExcludes() {
        return excludes;
    }

    public POJOMatchType getMatchClassType() {
        return matchClassType;
    }

    public void setMatchClassType(POJOMatchType matchClassType) {
        this.matchClassType = matchClassType;
    }

    public StringMatch[] getMethodMatch() {
        return methodMatch;
    }

    /**
     * Stores the array reference given, not a copy, so later changes to that array show in the
     * rule.
     */
    public void setMethodMatch(StringMatch[] methodMatch) {
        this.methodMatch = methodMatch;
    }

    public SplitConfig[] getSplitConfig() {
        return splitConfig;
    }

    public void setSplitConfig(SplitConfig[] splitConfig) {
        this.splitConfig = splitConfig;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setClassMatch(StringMatch classMatch) {
        this.classMatch = classMatch;
    }
}
