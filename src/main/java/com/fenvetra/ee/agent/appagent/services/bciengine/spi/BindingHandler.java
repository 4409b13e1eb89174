package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The methods where a binding's interceptor failed, as the safety manager records them: each by
 * its class and method name.
 */
public class BindingHandler {

    private final Set<String> classNames = new CopyOnWriteArraySet<String>();
    private final Set<String> patterns = new CopyOnWriteArraySet<String>();

    /** @return whether a failure of the interceptor at the method was recorded already */
    public boolean matches(String normalizedClassName, String className, String methodName) {
        return patterns.contains(className + '.' + methodName) || patterns.contains(normalizedClassName + '.' + methodName);
    }

    public void record(String sourceClass, String className, String methodName, int methodId) {
        classNames.add(className);
        patterns.add(className + '.' + methodName);
    }

    /** @return the classes where the interceptor failed */
    public String[] getNames() {
        return classNames.toArray(new String[classNames.size()]);
    }

    /** @return the methods, class.method, where the interceptor failed */
    public List<String> getPatterns() {
        return new ArrayList<String>(patterns);
    }
}
