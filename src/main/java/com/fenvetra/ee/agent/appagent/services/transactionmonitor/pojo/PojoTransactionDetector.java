/*
 * Adapts the shared transaction-discovery base to POJO transactions. It reports POJO as both the
 * business-transaction type and the entry-point type, and supplies a DefaultNameResolver as its
 * match-point matcher. matchesEntryPoint returns false for every context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoTransactionDetector extends BaseTransactionDiscovery
{
    private static final Logger logger =
        Logger.getLogger(decodeString("".toCharArray()));

    private MatchPointMatcher matchPointMatcher;

    /**
     * The matcher is created once per detector, and the same instance is returned by every
     * getMatchPointMatcher call.
     */
    public PojoTransactionDetector(TransactionMonitor transactionMonitorService)
    {
        super(transactionMonitorService);
        this.matchPointMatcher = new DefaultNameResolver();
    }

    @Override
    protected BusinessTransactionType getTransactionType()
    {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher()
    {
        return matchPointMatcher;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext4 context)
    {
        return false;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(final char[] s) {
        for (int index = 0, length = s.length; length > index; ++index) s[index] ^= index % 5 == 0 ? 0x31 : index % 5 == 1 ? 0x4d : index % 5 == 2 ? 0x1e : index % 5 == 3 ? 0x4f : 0x7c;
        return new String(s).intern();
    }

}
