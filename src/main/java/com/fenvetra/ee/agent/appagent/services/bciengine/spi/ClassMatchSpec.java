package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The methods that a rule selects in the matched class.
 */
public class ClassMatchSpec extends BaseInterceptor {
    private final BaseInterceptor rule;

    public ClassMatchSpec(BaseInterceptor rule) {
        this.rule = rule;
    }

    public boolean isInstrumentable(MethodDescriptor methodDescriptor) {
        return rule.isInstrumentable(methodDescriptor);
    }
}
