package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * The class-match rule and the counting binding of one class whose instances are counted.
 */
class MonitorRule {

    private final ClassMatchRule2 matchRule;
    private final InterceptorBinding binding;

    MonitorRule(ClassMatchRule2 matchRule, InterceptorBinding binding) {
        this.matchRule = matchRule;
        this.binding = binding;
    }

    ClassMatchRule2 getMatchRule() {
        return matchRule;
    }

    InterceptorBinding getBinding() {
        return binding;
    }
}
