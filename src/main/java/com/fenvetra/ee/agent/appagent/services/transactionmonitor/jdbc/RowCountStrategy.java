package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads the row count of a statement's last execution from its driver's connection. Each driver
 * that keeps it has a strategy, named by the connection class it applies to; the others count -1.
 */
public abstract class RowCountStrategy {

    private static final RowCountStrategy unknown = new NegativeOneRowCount();
    private static final RowCountStrategy[] strategies = {
        new QueryRowCount(), new ReflectiveIdReader(), new JdbcLongConnectionProbe(), new JdbcLongConnectionReader(), unknown
    };

    /** Reads the row count from the connection. */
    protected abstract long fetchRowCount(Connection connection) throws ReflectionException2;

    /** The class name of the connections that this strategy reads. */
    protected abstract String getTypeName();

    /** The strategy for the driver of the statement's connection. */
    public static RowCountStrategy forStatement(Object statement) {
        if (statement instanceof Statement) {
            try {
                Connection connection = ((Statement) statement).getConnection();
                if (connection != null) {
                    String className = connection.getClass().getName();
                    for (RowCountStrategy strategy : strategies) {
                        if (className.equals(strategy.getTypeName())) {
                            return strategy;
                        }
                    }
                }
            } catch (SQLException e) {
                return unknown;
            }
        }
        return unknown;
    }

    /** The row count of a statement, or of a value that the driver returned for it; -1 when unknown. */
    public long getRowCount(Object statementOrValue) {
        if (statementOrValue instanceof Statement) {
            try {
                return fetchRowCount(((Statement) statementOrValue).getConnection());
            } catch (SQLException e) {
                return -1L;
            } catch (ReflectionException2 e) {
                return -1L;
            }
        }
        return toLong(statementOrValue);
    }

    protected static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return -1L;
            }
        }
        return -1L;
    }
}
