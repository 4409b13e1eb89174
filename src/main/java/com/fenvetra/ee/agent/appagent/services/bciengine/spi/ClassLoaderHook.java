package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class-match rule on the named methods of the named classes that a filter accepts; registered
 * before those classes load, so that they are transformed as their loader defines them.
 */
public class ClassLoaderHook extends InterceptorRule {

    public ClassLoaderHook(final AbstractInstrumentationFilter filter, MethodSelector methodSelector, ArgumentSelector argumentSelector,
                           final String[] classNames, String[] methodNames) {
        super(new AbstractInstrumentationFilter() {
            public boolean matches(ClassEvent event) {
                for (String className : classNames) {
                    if (TypeNames.normalize(className).equals(event.getClassName())) {
                        return filter.matches(event);
                    }
                }
                return false;
            }
        }, methodSelector, argumentSelector, new ClassMatchRule.MethodNames(methodNames));
    }
}
