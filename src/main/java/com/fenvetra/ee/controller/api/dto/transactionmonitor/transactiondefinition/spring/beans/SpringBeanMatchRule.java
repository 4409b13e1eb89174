/*
 * Holds the conditions of a Spring bean entry-point rule: string matches on the bean id, business
 * interface, class name and superclass, an array of method matches, and the enabled and excluded
 * flags. Getters return fields as stored, null or false when unset.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A rule that matches Spring bean methods as business-transaction entry points. */
public class SpringBeanMatchRule implements IMatchPointRule {
    private boolean excluded;
    private boolean enabled;
    private StringMatch beanID;
    private StringMatch businessIntf;
    private StringMatch className;
    private StringMatch extendsFromClass;
    private StringMatch[] methodMatchData;

    public StringMatch getBeanID() {
        return beanID;
    }

    public StringMatch getBusinessIntf() {
        return businessIntf;
    }

    public StringMatch getClassName() {
        return className;
    }

    public StringMatch getExtendsFromClass() {
        return extendsFromClass;
    }

    /**
     * Returns the stored array itself, so changes made through it alter the rule.
     */
    public StringMatch[] getMethodMatchData() {
        return methodMatchData;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }
}
