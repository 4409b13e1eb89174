/*
 * Matches enterprise beans by string conditions on business interface, class name, bean name,
 * superclass and method data, together with a bean type. It meets IMatchPointRule through its
 * enabled and excluded fields. With only getters defined, both flags keep their default of false
 * within this class.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A rule that matches enterprise bean methods as business-transaction entry points. */
public class EJBMatchRule implements IMatchPointRule {
    private boolean excluded;
    private boolean enabled;
    private StringMatch businessIntf;
    private StringMatch className;
    private StringMatch ejbName;
    private EJBType ejbType;
    private StringMatch extendsFromClass;
    /**
     * An array, so several method conditions can be listed; the getter returns it as stored.
     */
    private StringMatch[] methodMatchData;

    public StringMatch getBusinessIntf() {
        return businessIntf;
    }

    public StringMatch getClassName() {
        return className;
    }

    public StringMatch getEjbName() {
        return ejbName;
    }

    public EJBType getEjbType() {
        return ejbType;
    }

    public StringMatch getExtendsFromClass() {
        return extendsFromClass;
    }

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
