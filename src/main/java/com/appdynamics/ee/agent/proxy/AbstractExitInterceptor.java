package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;

/**
 * A backend that a language agent's backend identifier resolved to: the name its metrics go
 * under, whether it belongs to a foreign application, and the exit call it was resolved from
 * (null for a registered backend).
 */
public class AbstractExitInterceptor
{
    final String name;
    final boolean foreign;
    final ExitCallInfo exitCallInfo;

    public AbstractExitInterceptor(String name, boolean foreign, ExitCallInfo exitCallInfo)
    {
        this.name = name;
        this.foreign = foreign;
        this.exitCallInfo = exitCallInfo;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
