package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The annotation rule: matches each class that carries the named annotation.
 */
public class ClassNameMatcher extends ClassMatchRule {

    public ClassNameMatcher(String annotationName, BaseInterceptor methodMatcher) {
        super(annotationName, methodMatcher);
    }

    public ClassNameMatcher(String annotationName, MethodSignature signature) {
        super(annotationName, signature);
    }

    protected boolean matchesClassOf(ClassEvent event) {
        for (AnnotationInfo annotation : event.getAnnotations()) {
            if (className.equals(annotation.getTypeName())) {
                return true;
            }
        }
        return false;
    }
}
