package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds an interceptor class to the methods that a rule selects; the engine creates or finds the
 * interceptor instance on first use. A binding may also carry an {@link Interceptor} object for
 * its interceptor, such as a probe.
 */
public class InterceptorBinding implements Cloneable {
    private InterceptorRule rule;
    private final Class interceptorClass;
    private AMethodInterceptor instance;
    private Interceptor interceptor;
    private boolean enabled = true;
    private boolean optional;
    private boolean exitCall;
    private String bindingKey;
    private TransactionSettingsHolder settings;
    private Object definition;
    private List<Interceptor> dataGatherers = new CopyOnWriteArrayList<Interceptor>();
    private final BindingHandler handler = new BindingHandler();
    private final List<Object> limits = new CopyOnWriteArrayList<Object>();
    private Class gathererClass;
    private Object config;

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

    /** The instance that instrumented code calls for this binding. */
    public AMethodInterceptor getInstance() {
        return instance;
    }

    public void setInstance(AMethodInterceptor instance) {
        this.instance = instance;
    }

    /** The object the binding carries for its interceptor, or null. */
    public Interceptor getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    /** Where an injection binding writes, which its interceptor finds as the binding's interceptor object. */
    public void setDestination(Interceptor destination) {
        setInterceptor(destination);
    }

    /** The rules of a custom-activity binding, which its interceptor finds as the binding's interceptor object. */
    public void setRuleSet(Interceptor ruleSet) {
        setInterceptor(ruleSet);
    }

    /** A data gatherer that the binding's interceptor finds through the bindings at its site. */
    /** The class that makes the binding's data gatherer from its configuration, if it has one. */
    public Class getGathererClass() {
        return gathererClass;
    }

    public void setGathererClass(Class gathererClass) {
        this.gathererClass = gathererClass;
    }

    /** The configuration that the binding was read from, if it was read from one. */
    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    public void addDataGatherer(Interceptor gatherer) {
        dataGatherers.add(gatherer);
    }

    public List<Interceptor> getDataGatherers() {
        return dataGatherers;
    }

    /** Adds a limit that the binding's interceptor keeps. */
    public void addLimit(Object limit) {
        limits.add(limit);
    }

    /** The methods where this binding's interceptor failed. */
    public BindingHandler getHandler() {
        return handler;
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

    /** The definition that the bound interceptor reads for the methods of this binding, such as its naming. */
    public void setDefinition(Object definition) {
        this.definition = definition;
    }

    public Object getDefinition() {
        return definition;
    }

    public void setSettings(TransactionSettingsHolder settings) {
        this.settings = settings;
    }

    /** A copy with its own list of data gatherers. */
    public Object clone() throws CloneNotSupportedException {
        InterceptorBinding copy = (InterceptorBinding) super.clone();
        copy.dataGatherers = new CopyOnWriteArrayList<Interceptor>(dataGatherers);
        return copy;
    }
}
