package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Control-flow flags of the transaction monitor and the exit-point test used by its reporter.
 */
public class AgentUtils {
    public static int flowCounter;
    public static int flowFlag;
    public static boolean flowToggle;

    public static boolean isDatabaseExitPoint(TransactionExitPointType type) {
        return type == TransactionExitPointType.JDBC || type == TransactionExitPointType.DB;
    }
}
