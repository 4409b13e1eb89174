package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;

/**
 * The binding of an injection rule: the rule's methods bound to the rule's interceptor, which is
 * created for the rule when it takes one ({@link Profile}), or to the marker interceptor when the
 * rule names none. The binding carries the rule.
 */
public class RuleInterceptor extends InterceptorBinding {

    public RuleInterceptor(InterceptorRule rule, Class<? extends AMethodInterceptor> markerClass, int ruleIndex,
                           Class<? extends Interceptor> interceptorClass) {
        super(rule, interceptorClass == null ? markerClass : interceptorClass);
        InjectionRule injectionRule = InjectionRule.registeredRules[ruleIndex];
        setInterceptor(injectionRule);
        if (interceptorClass != null) {
            try {
                setInstance((AMethodInterceptor) interceptorClass.getConstructor(InjectionRule.class).newInstance(injectionRule));
            } catch (NoSuchMethodException e) {
                // the engine creates the interceptor as for any binding
            } catch (Exception e) {
                InjectionRule.getLogger().warn(interceptorClass.getName(), e);
            }
        }
    }
}
