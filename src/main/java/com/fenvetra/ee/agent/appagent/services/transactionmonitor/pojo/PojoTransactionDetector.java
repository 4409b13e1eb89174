package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoTransactionDetector extends AbstractTransactionDetector
{
    private static final Logger logger =
        Logger.getLogger(decodeString("".toCharArray()));

    private EntryPointMatcher matchPointMatcher;

    public PojoTransactionDetector(TransactionMonitor transactionMonitorService)
    {
        super(transactionMonitorService);
        this.matchPointMatcher = new PojoEntryPointMatcher();
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected EntryPointMatcher getEntryPointMatcher()
    {
        return matchPointMatcher;
    }

    @Override
    protected boolean isExcluded(EntryPointContext context)
    {
        return false;
    }

    private static String decodeString(final char[] s) {
        for (int index = 0, length = s.length; length > index; ++index) s[index] ^= index % 5 == 0 ? 0x31 : index % 5 == 1 ? 0x4d : index % 5 == 2 ? 0x1e : index % 5 == 3 ? 0x4f : 0x7c;
        return new String(s).intern();
    }

}
