package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The WEBSOCKET exit delegate: the web-socket exit calls are made by the interceptors that the servlet
 * monitor's {@link TransactionMonitorRegistrar} binds; this delegate keeps the exit type's lifecycle and
 * enabled state.
 */
public class WebSocketExitPointDelegate extends AbstractLifecycleService {
    @Override
    protected String getName() {
        return TransactionExitPointType.WEBSOCKET.name();
    }
}
