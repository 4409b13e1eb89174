/*
 * Holds the four pattern lists of a TransactionConfig as an instrumentation filter: matches hands
 * each class event back to the evaluator config together with this filter. Equality and hash come
 * from the four lists alone, so two filters with equal patterns count as the same in maps and sets
 * even when built for different configs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * The class patterns of a {@link TransactionConfig} at one time: include and class patterns select a
 * class, exclude and method patterns reject it. A config replaces its definition when its patterns
 * change, so that the rules bound to the old one can be told apart.
 */
public class ReflectiveInvoker extends AbstractInstrumentationFilter {

    final List<StringMatch> includes;
    final List<StringMatch> classPatterns;
    final List<StringMatch> excludes;
    final List<StringMatch> methodPatterns;
    private final TransactionConfig evaluator;

    ReflectiveInvoker(TransactionConfig owner, List<StringMatch> includes, List<StringMatch> classPatterns,
                      List<StringMatch> excludes, List<StringMatch> methodPatterns, TransactionConfig evaluator) {
        this.includes = includes;
        this.classPatterns = classPatterns;
        this.excludes = excludes;
        this.methodPatterns = methodPatterns;
        this.evaluator = evaluator;
    }

    /**
     * The decision rests wholly with the evaluator config, which reads the pattern lists from this
     * filter.
     */
    public boolean matches(ClassEvent event) {
        return evaluator.matchesDefinition(event, this);
    }

    @Override
    public int hashCode() {
        // Folds the four list hashes with the 17/31 scheme; a null list adds 0, in step with
        // same(), so equal filters always hash equal.
        int h = 17;
        h = 31 * h + (includes == null ? 0 : includes.hashCode());
        h = 31 * h + (classPatterns == null ? 0 : classPatterns.hashCode());
        h = 31 * h + (excludes == null ? 0 : excludes.hashCode());
        return 31 * h + (methodPatterns == null ? 0 : methodPatterns.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReflectiveInvoker)) {
            return false;
        }
        ReflectiveInvoker other = (ReflectiveInvoker) obj;
        // List order matters, since List.equals compares element by element: the same patterns in
        // another order make a different filter.
        return same(includes, other.includes) && same(classPatterns, other.classPatterns)
                && same(excludes, other.excludes) && same(methodPatterns, other.methodPatterns);
    }

    private static boolean same(List<StringMatch> a, List<StringMatch> b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "includes=" + includes + " classes=" + classPatterns + " excludes=" + excludes + " methods=" + methodPatterns;
    }
}
