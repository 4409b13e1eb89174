package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * Binds an interceptor to the methods that a rule selects. The interceptor is given as an
 * instance or as a class; the engine creates the instance of a class on first use.
 */
public class InterceptorBinding {
    private InterceptorRule rule;
    private final Class interceptorClass;
    private AMethodInterceptor interceptor;
    private boolean enabled = true;
    private boolean optional;
    private boolean exitCall;
    private String bindingKey;
    private TransactionSettingsHolder settings;

    public InterceptorBinding(InterceptorRule rule, Class interceptorClass) {
        this.rule = rule;
        this.interceptorClass = interceptorClass;
    }

    public InterceptorBinding(InterceptorRule rule, Class interceptorClass, boolean enabled) {
        this(rule, interceptorClass);
        this.enabled = enabled;
    }

    public InterceptorRule getRule() {
        return rule;
    }

    public void setRule(InterceptorRule rule) {
        this.rule = rule;
    }

    public Class getInterceptorClass() {
        return interceptorClass;
    }

    public String getName() {
        return interceptorClass.getName();
    }

    public AMethodInterceptor getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(AMethodInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** An optional binding whose interceptor cannot be created is skipped without a warning. */
    public void setOptional() {
        optional = true;
    }

    public boolean isOptional() {
        return optional;
    }

    public void enableExitCall() {
        exitCall = true;
    }

    public boolean isExitCall() {
        return exitCall;
    }

    public String getBindingKey() {
        return bindingKey;
    }

    public void setCategory(String key) {
        bindingKey = key;
    }

    public void setConfigKey(String key) {
        setCategory(key);
    }

    public void setServiceKey(String key) {
        setCategory(key);
    }

    public void setDiscoveryKey(String key) {
        setCategory(key);
    }

    public TransactionSettingsHolder getSettings() {
        return settings;
    }

    public void setSettings(TransactionSettingsHolder settings) {
        this.settings = settings;
    }
}
