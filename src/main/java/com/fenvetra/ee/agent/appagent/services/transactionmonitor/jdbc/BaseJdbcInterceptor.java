/*
 * Turns each intercepted JDBC call into an exit call state that holds the connection the call runs
 * on. At entry the subclass is asked for the connection with no return value; if none is found,
 * the state stays unbound and its exit is deferred. At exit the lookup is retried with the return
 * value, and a call that still has no connection gets no handler. A backend is asked for only when
 * the subclass wants the call recorded and a connection is bound. Snapshots count as active, but
 * nothing is captured at entry or exit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base of the JDBC exit interceptors: the exit call is the connection that the intercepted call
 * runs on, and the database backend is named from that connection.
 */
public abstract class BaseJdbcInterceptor extends ExitCallInterceptor {
    private static final Logger log = Logger.getLogger(BaseJdbcInterceptor.class.getName());

    /** The connection of the intercepted call; the return value is null until the call returns. */
    protected abstract Connection getStatementConnection(Object jdbcObject, Object[] params, Object returnValue) throws SQLException;

    /** Whether the call is not tracked at all. */
    protected boolean shouldIgnore(ExitCall exitCall) {
        // With this default, createExitCallState returns a state for every call; a subclass
        // returns true to drop the call before any handler runs.
        return false;
    }

    /** Whether the call needs its backend named. */
    protected boolean shouldRecord(ExitCall exitCall) {
        return true;
    }

    /**
     * Overridable so that a subclass can bind a different connection object; the base binds the
     * given one and marks it wrapped.
     */
    protected void bindConnection(Connection connection, JdbcConnectionInfo newConnection) {
        newConnection.connection = connection;
        newConnection.wrapped = true;
    }

    /**
     * The result reads info.connection rather than the local variable, so a connection bound
     * earlier, or set by an overriding bindConnection, also counts. A SQLException is logged at
     * debug and treated as no connection; other exceptions reach the caller.
     */
    private boolean bind(JdbcConnectionInfo info, Object jdbcObject, Object[] params, Object returnValue) {
        try {
            Connection connection = getStatementConnection(jdbcObject, params, returnValue);
            if (connection != null) {
                bindConnection(connection, info);
            }
        } catch (SQLException e) {
            log.debug(e.getMessage(), e);
        }
        return info.connection != null;
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 txMonTC, ExitCallInterceptor aThis, Object invokedObject,
                                           String invokedClassName, String invokedMethodName, Object[] invokedMethodParams,
                                           int invocationId) {
        JdbcConnectionInfo info = new JdbcConnectionInfo(this);
        // The return value is null because the call has not run yet; the result is ignored here,
        // since shouldDeferExit reads info.connection later.
        bind(info, invokedObject, invokedMethodParams, null);
        // Null tells the base class not to track this call.
        return shouldIgnore(info) ? null : info;
    }

    @Override
    protected ExitCallResult createHandler(Object invokedObject, String invokedClassName, String invokedMethodName,
                                           Object[] invokedMethodParams, Throwable invokedMethodThrew,
                                           Object invokedMethodReturn, ExecutionContext txc, ExitCall exitCallState) {
        JdbcConnectionInfo info = (JdbcConnectionInfo) exitCallState;
        // Only a state left unbound at entry is retried, now with the return value, for calls
        // whose connection is known only from what they return; if that fails too, no handler is
        // made.
        if (info.connection == null && !bind(info, invokedObject, invokedMethodParams, invokedMethodReturn)) {
            return null;
        }
        // Every bound call shares the one JdbcExitCall instance; the per-call data stays in the
        // state.
        return JdbcExitCall.getInstance();
    }

    @Override
    protected boolean shouldDeferExit(ExitCall exitCallState) {
        // An unbound state defers its exit until a connection is found.
        return ((JdbcConnectionInfo) exitCallState).connection == null;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCallState) {
        // Example: shouldRecord true but no connection yet gives false, so no backend is resolved
        // for a deferred call.
        return shouldRecord(exitCallState) && !shouldDeferExit(exitCallState);
    }

    @Override
    protected boolean isSnapshotActive() {
        return true;
    }

    @Override
    protected boolean shouldCaptureEntry(int invocationId) {
        // Snapshots stay active (above), yet neither entry nor exit is captured, and captureEntry
        // does nothing.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int invocationId) {
        return false;
    }

    @Override
    protected void captureEntry(Object invokedObject, String invokedClassName, String invokedMethodName,
                                Object[] params, Throwable throwable, Object o, TransactionContext4 parent,
                                int invocationId) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }
}
