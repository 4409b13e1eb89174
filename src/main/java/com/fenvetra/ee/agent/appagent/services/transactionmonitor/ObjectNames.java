package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.reflect.ClassNameUtil;

/**
 * The names under which monitored objects appear in transaction names.
 */
public final class ObjectNames {

    private ObjectNames() {
    }

    /** @return the simple class name of the object (a message listener, a connection); none for null */
    public static String nameOf(Object object) {
        return object == null ? null : ClassNameUtil.getSimpleName(object.getClass());
    }
}
