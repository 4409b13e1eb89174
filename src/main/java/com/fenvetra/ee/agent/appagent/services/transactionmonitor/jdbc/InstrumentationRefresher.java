package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the driver's own connection behind a pool's or proxy's wrapper, remembering for each
 * connection class whether it wraps another; {@link #refresh()} forgets what it learned.
 */
public class InstrumentationRefresher {
    private static final InstrumentationRefresher instance = new InstrumentationRefresher();
    private final Map<Class<?>, Boolean> wrapping = new ConcurrentHashMap<Class<?>, Boolean>();

    public static InstrumentationRefresher getInstance() {
        return instance;
    }

    /** The innermost connection that the given one wraps, or the connection itself. */
    public Connection wrap(Connection connection) {
        Connection current = connection;
        for (int depth = 0; current != null && depth < 8; depth++) {
            Class<?> type = current.getClass();
            if (ConnectionClassRegistry.getInstance().isRegistered(current.getClass()) || Boolean.FALSE.equals(wrapping.get(type))) {
                return current;
            }
            Connection inner = null;
            try {
                if (current.isWrapperFor(Connection.class)) {
                    inner = current.unwrap(Connection.class);
                }
            } catch (Throwable t) {
                inner = null;
            }
            boolean wraps = inner != null && inner != current;
            wrapping.put(type, wraps);
            if (!wraps) {
                return current;
            }
            current = inner;
        }
        return current;
    }

    public void refresh() {
        wrapping.clear();
    }
}
