package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * What the engine offers to the code that instruments: its registries of bindings and class
 * rules, and the retransformation of loaded classes.
 */
public interface AgentContext {

    /** The bindings in force. */
    BindingRegistry getBindingRegistry();

    /** The same registry as {@link #getBindingRegistry()}, under the name that registrars use. */
    BindingRegistry getInterceptorRegistry();

    /** The same registry as {@link #getBindingRegistry()}. */
    BindingRegistry getInstrumentationRegistry();

    /** Tells the listeners of a discovery key of the classes that its bindings select. */
    DiscoveryNotifier getDiscoveryNotifier();

    /** The classes of interest. */
    ClassMatchRegistry getClassMatchRegistry();

    /** The same registry as {@link #getClassMatchRegistry()}. */
    ClassMatchRegistry getRuleRegistry();

    /** The rules of the class registry, to which callers add their own. */
    List<InterceptorRule> getClassMatchers();

    /** Conditions on class names: the classes that meet any of them are never instrumented. */
    List<CallSite> getExcludeMatches();

    /** The instrumented methods by the site id that their interceptors receive. */
    InstrumentationSite getInstrumentationSite();

    ProbeSet getSite(int siteId);

    boolean isRetransformSupported();

    boolean isInitialized();

    /** Loaded classes whose name, superclass or interface is the given dotted name. */
    Set<Class<?>> getMatchingClasses(String className);

    /** Retransforms the loaded classes of these dotted names, so that the bindings in force apply. */
    void retransform(String[] classNames);

    /** Retransforms the loaded classes of these dotted names, then runs the task. */
    default void subscribe(Runnable task, String[] classNames) {
        retransform(classNames);
        task.run();
    }

    void retransformClasses(String[] classNames);

    void reinstrument(String[] classNames);

    void instrumentClasses(String[] classNames);

    /** Retransforms the loaded classes that any of the bindings' rules select. */
    void retransformMatching(Collection<InterceptorBinding> bindings);
}
