package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * What an exit call made before its request joined a business transaction leaves to be
 * reported once the transaction starts: its type, backend, timing and error.
 */
public class ExitCallData2 {

    public TransactionExitPointType exitPointType;
    public String exitPointName;
    public String resolvedName;
    public ExitCallInfo exitCallInfo;
    public long customExitPointId;
    public boolean hasCustomExitPointId;
    public boolean hasError;
    public int elapsedTime;
    public boolean collectTime;
}
