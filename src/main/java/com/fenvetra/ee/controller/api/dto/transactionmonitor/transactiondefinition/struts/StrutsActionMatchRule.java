/*
 * Holds the conditions of a Struts action entry-point rule: string matches on the action class,
 * action name and method name, with the enabled and excluded flags. Getters return fields as
 * stored, null or false when unset.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A rule that matches Struts actions as business-transaction entry points. */
public class StrutsActionMatchRule implements IMatchPointRule {
    private boolean excluded;
    private boolean enabled;
    private StringMatch actionClassName;
    private StringMatch actionName;
    /**
     * A match on the method name, kept apart from the match on the action's own name.
     */
    private StringMatch methodName;

    public StringMatch getActionClassName() {
        return actionClassName;
    }

    public StringMatch getActionName() {
        return actionName;
    }

    public StringMatch getMethodName() {
        return methodName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }
}
