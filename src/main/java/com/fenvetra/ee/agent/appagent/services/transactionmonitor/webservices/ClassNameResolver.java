package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import java.lang.reflect.Proxy;

/**
 * The class name of the object that a web-service call is made on; none for a dynamic proxy, whose
 * class names nothing, so that the caller asks the proxy for the object behind it.
 */
final class ClassNameResolver {

    private ClassNameResolver() {
    }

    static String resolve(Object target) {
        if (target == null || Proxy.isProxyClass(target.getClass())) {
            return null;
        }
        return target.getClass().getName();
    }
}
