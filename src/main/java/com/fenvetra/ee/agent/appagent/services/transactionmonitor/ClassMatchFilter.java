/*
 * Decides whether an instrumented method is selected. The method must carry a marker, its class
 * must pass an ExclusionFilter built from the service context, and its class name must not appear
 * in the excludes list. When includes is non-empty, the method must also match one of its
 * patterns. Both lists live in AtomicReferences supplied by the caller, so replacing the list
 * inside a holder changes later decisions without building a new filter. accepts delegates to
 * matches, and equality rests on the two holders.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.util.AgentFlags;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class ClassMatchFilter extends MethodSelector {
    /**
     * Read with get() on each check, never cached; the constructor takes raw AtomicReference, so
     * the element type is not checked when the filter is built.
     */
    private final AtomicReference<List<String>> includes;
    private final AtomicReference<List<String>> excludes;
    final TransactionMonitorService4 context;
    private final ExclusionFilter nameMatcher;
    private static final String decodedName
            = "".intern();


    public ClassMatchFilter(TransactionMonitorService4 context, AtomicReference includes, AtomicReference excludes) {
        this.context = context;
        this.nameMatcher = new ExclusionFilter(this.context);
        this.includes = includes;
        this.excludes = excludes;
    }

    /**
     * Exclusion wins over inclusion: a class in both lists is rejected. Excludes compare the whole
     * class name with equals, while includes use the method's matchesPattern.
     */
    public boolean matches(ClassEvent classEvent, CallInfo callInfo) {
        int loopFlag = AgentFlags.loopFlag;
        if (!callInfo.getMethod().hasMarker(decodedName)) {
            return false;
        }

        if (!this.nameMatcher.isIncluded(callInfo.getMethod().getClassName())) {
            return false;
        }

        if (this.excludes.get().size() > 0) {
            for (String exclude : this.excludes.get()) {
                if (exclude.equals(callInfo.getMethod().getClassName())) {
                    return false;
                }
                if (loopFlag != 0) {
                    break;
                }
            }
        }

        // An empty include list puts no limit on inclusion; with excludes [A] and includes [],
        // every marked method outside class A that passes the name filter is accepted.
        if (this.includes.get().size() > 0) {
            for (String include : this.includes.get()) {
                if (callInfo.getMethod().matchesPattern(include)) {
                    return true;
                }
                if (loopFlag != 0) {
                    break;
                }
            }
            return false;
        }
        return true;
    }

    public boolean accepts(ClassEvent classEvent, CallInfo callInfo) {
        return matches(classEvent, callInfo);
    }

    /**
     * Resolves ClassEvent and CallInfo by name before matching needs them, throwing
     * ClassNotFoundException if either cannot be loaded.
     */
    public void preloadTypes() throws ClassNotFoundException {
        Class.forName(ClassEvent.class.getName());
        Class.forName(CallInfo.class.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassMatchFilter that = (ClassMatchFilter) o;

        // AtomicReference keeps Object identity equality, so two filters are equal only when they
        // share the same holder instances; list contents are not compared, and hashCode follows
        // the same rule.
        if (includes != null ? !includes.equals(that.includes) : that.includes != null) return false;
        if (excludes != null ? !excludes.equals(that.excludes) : that.excludes != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = includes != null ? includes.hashCode() : 0;
        result = 31 * result + (excludes != null ? excludes.hashCode() : 0);
        return result;
    }
}
