package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A class-only rule: names a class of interest, or a condition on class names, with every method.
 */
public class ClassMatchRule2 extends ClassMatchRule {

    public ClassMatchRule2(String className) {
        super(className, (BaseInterceptor) null);
    }

    public ClassMatchRule2(StringMatch classMatch) {
        super(classMatch, (BaseInterceptor) null);
    }
}
