package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * The annotation rule: matches each class that carries the named annotation.
 */
public class AnnotationClassMatcher extends ClassMatchRule {

    public AnnotationClassMatcher(String annotationName, BaseInterceptor methodMatcher) {
        super(annotationName, methodMatcher);
    }

    /** Every method of the classes that carry an annotation whose type name meets the condition. */
    public AnnotationClassMatcher(StringMatch annotationMatch) {
        super(annotationMatch);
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
