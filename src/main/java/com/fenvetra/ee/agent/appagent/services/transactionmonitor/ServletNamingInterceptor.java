package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Entry point discovery for ASP.NET requests: they are matched and named as servlet requests are, under the
 * ASP.NET entry point type.
 */
public class ServletNamingInterceptor extends ServletEntryPoint {

    public ServletNamingInterceptor(TransactionMonitor services) {
        super(services);
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.ASP_DOTNET;
    }
}
