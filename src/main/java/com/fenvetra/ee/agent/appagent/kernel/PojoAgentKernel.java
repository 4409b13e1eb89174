/*
 * Gives the POJO kernel its fixed choices: a new BciEngineImpl, POJO as both transaction and entry
 * point type, threads from the transaction context, and an agent name computed once in the static
 * block.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * AgentKernel implementation for POJO applications
 */
public class PojoAgentKernel extends AbstractPojoKernel
{
    private static final String name;

    static { char[] c = "".toCharArray();
        // Each character is XORed with one of five keys chosen by its index modulo 5, and the
        // interned result becomes name.
        for (int k = 0; k < c.length; k++) {
            char d = c[k]; switch (k % 5) { case 0: d = (char)(d ^ 0x4); break; case 1: d = (char)(d ^ 0x53); break; case 2: d = (char)(d ^ 0x3); break; case 3: d = (char)(d ^ 0x7B); break; default: d = (char)(d ^ 0x6);
            }
            c[k] = d;
        }
        name = new String(c).intern();
    }

    @Override
    public BciEngineService createBciEngine(String appServerVersion, String vmVersion)
    {
        // A new engine on each call; the version arguments are not used.
        return new BciEngineImpl();
    }

    @Override
    public BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.POJO;
    }

    @Override
    public TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public Thread createThread(TransactionContext4 ctx)
    {
        return ctx.newThread();
    }

    @Override
    public String getAgentName()
    {
        return name;
    }
}
