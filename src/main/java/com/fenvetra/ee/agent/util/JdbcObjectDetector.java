package com.fenvetra.ee.agent.util;

/**
 * Tells whether an object is a JDBC object: one that implements an interface of java.sql
 * (connection, statement, result set, ...), whichever class loader loaded it.
 */
public final class JdbcObjectDetector {

    private JdbcObjectDetector() {
    }

    public static boolean isJdbcObject(Object object) {
        for (Class<?> c = object == null ? null : object.getClass(); c != null; c = c.getSuperclass()) {
            if (implementsJdbc(c)) {
                return true;
            }
        }
        return false;
    }

    private static boolean implementsJdbc(Class<?> type) {
        for (Class<?> i : type.getInterfaces()) {
            if (i.getName().startsWith("java.sql.") || implementsJdbc(i)) {
                return true;
            }
        }
        return false;
    }
}
