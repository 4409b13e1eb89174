package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Map;

/**
 * Writes the statements that a batch ran, each with its count, into the detail of its snapshot
 * exit call.
 */
final class DetailFormatter {

    private DetailFormatter() {
    }

    static void appendStats(SnapshotExitCall exitCall, SqlStatementStats stats) {
        StringBuilder sb = new StringBuilder();
        appendMap(stats.getStats(), sb);
        exitCall.setDetailString(sb.toString());
        exitCall.setQueryDroppedCount(stats.getUpdateCount());
    }

    static void appendMap(Map<String, ?> counts, StringBuilder sb) {
        for (Map.Entry<String, ?> entry : counts.entrySet()) {
            sb.append(entry.getKey()).append(" [").append(entry.getValue()).append("]\n");
        }
    }
}
