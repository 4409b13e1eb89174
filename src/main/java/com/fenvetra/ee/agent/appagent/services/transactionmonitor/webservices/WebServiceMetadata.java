package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * What a client object declares of the web service it calls, read from the web-service annotations
 * on its class, its superclasses and its interfaces: the target namespace and the WSDL location.
 */
public final class WebServiceMetadata {

    private WebServiceMetadata() {
    }

    public static String getNamespace(Object client) {
        Object value = findAttribute(client.getClass(), "targetNamespace");
        return value instanceof String ? (String) value : null;
    }

    public static Object getWsdl(Object client) {
        Object value = findAttribute(client.getClass(), "wsdlLocation");
        return value instanceof String && !((String) value).isEmpty() ? value : null;
    }

    private static Object findAttribute(Class<?> type, String attribute) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Object value = readAttribute(c, attribute);
            for (Class<?> i : c.getInterfaces()) {
                value = value != null ? value : readAttribute(i, attribute);
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Object readAttribute(Class<?> type, String attribute) {
        for (Annotation annotation : type.getAnnotations()) {
            try {
                Method method = annotation.annotationType().getMethod(attribute);
                Object value = method.invoke(annotation);
                if (value instanceof String && !((String) value).isEmpty()) {
                    return value;
                }
            } catch (ReflectiveOperationException e) {
                // not a web-service annotation
            }
        }
        return null;
    }
}
