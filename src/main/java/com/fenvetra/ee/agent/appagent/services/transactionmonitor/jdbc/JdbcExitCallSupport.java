package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Readies a JDBC exit call for the call graph: with raw SQL on, its one set of bind values is
 * written into its SQL.
 */
public class JdbcExitCallSupport {

    public static void prepareExitCall(SnapshotExitCall exitCall, boolean bindValues) {
        String sql = exitCall.getDetailString();
        if (!bindValues || sql == null || exitCall.getType() != TransactionExitPointType.JDBC || !JdbcMonitorConfig.isRawSqlEnabled()) {
            return;
        }
        List<Object[]> values = exitCall.getBindVariables();
        if (values.size() == 1) {
            exitCall.setDetailString(SqlParser.bindParameters(sql, values.get(0), new StringBuilder(sql.length() + 16)));
        }
    }
}
