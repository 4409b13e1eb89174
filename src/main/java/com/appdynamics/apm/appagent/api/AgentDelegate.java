package com.appdynamics.apm.appagent.api;

/**
 * Where application code finds the running agent's API objects. The agent hands them in when it
 * starts.
 */
public class AgentDelegate
{
    private static volatile ITransactionDemarcator transactionDemarcator;

    public static ITransactionDemarcator getTransactionDemarcator()
    {
        return transactionDemarcator;
    }

    public static void setTransactionDemarcator(ITransactionDemarcator demarcator)
    {
        transactionDemarcator = demarcator;
    }
}
