package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Injects the EUM header when a page's service method begins, through the writer that its
 * injection rule names: the parameter of the rule's index, or the invoked object.
 */
public class Profile extends AbstractInterceptor {

    private final InjectionRule rule;

    public Profile(InjectionRule rule) {
        this.rule = rule;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        EUMContext context = EUMContext.current();
        if (context.isValidTransaction() && !context.isHeaderInjected() && context.isInjectable()) {
            int[] indexes = rule.getParamIndexes();
            Object target = indexes != null && params != null && indexes[0] < params.length ? params[indexes[0]] : invokedObject;
            rule.invokeWithBuilder(target, rule.getHeaderPrefix());
        }
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params,
                                   Throwable thrown, Object state, int siteId) {
    }

    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
