/*
 * Marks a method where end-user-monitoring content is injected. It adds switches for whether the
 * rule is on, whether it runs at method begin, and whether a header is injected. All four values
 * are read-only.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** Where the end-user-monitoring script or header is injected. */
public class EUMInjectionRule {
    private POJOMethodDefinition instrumentationMethod;
    private boolean enabled;
    private boolean executeOnMethodBegin;
    private boolean injectHeader;

    public POJOMethodDefinition getInstrumentationMethod() {
        return instrumentationMethod;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExecuteOnMethodBegin() {
        return executeOnMethodBegin;
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }
}
