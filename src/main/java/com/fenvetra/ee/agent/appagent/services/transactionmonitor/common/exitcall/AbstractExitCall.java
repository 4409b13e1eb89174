package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * An exit call of one exit-point type, known by its name.
 */
public abstract class AbstractExitCall {

    protected abstract TransactionExitPointType getExitPointType();

    public abstract String getName();
}
