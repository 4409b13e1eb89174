package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The annotation rule: matches each class that carries the named annotation.
 */
public class AnnotationClassMatcher extends ClassMatchRule {

    public AnnotationClassMatcher(String annotationName, BaseInterceptor methodMatcher) {
        super(annotationName, methodMatcher);
    }

    protected boolean matchesClassOf(ClassEvent event) {
        for (AnnotationInfo annotation : event.getAnnotations()) {
            if (matchesClassName(annotation.getTypeName())) {
                return true;
            }
        }
        return false;
    }
}
