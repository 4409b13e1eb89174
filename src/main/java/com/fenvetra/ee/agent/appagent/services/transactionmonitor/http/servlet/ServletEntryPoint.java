/*
 * Decides whether a servlet request starts a tracked business transaction. discover drops requests
 * whose display name is in a one-entry exclusion set, otherwise defers to the base discovery, and
 * registers the current transaction's entry point id with the transaction tracker when an entry is
 * started. Matching reads a request property and passes it to the base class's correlation check,
 * and the base class gets its matcher from the ServletMatcher built in the constructor. The two
 * static helpers start a transaction either through the monitor or through its execution context,
 * and both fall back to the agent service's monitor when given null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Entry point discovery for servlet requests.
 */
public class ServletEntryPoint extends BaseTransactionDiscovery
{
    /**
     * Log messages and a property key; index 2 is the key read in matchesEntryPoint.
     */
    private static final String[] strings = { decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")) };
    /**
     * Built once per instance from the same monitor passed to the base class.
     */
    private final MatchPointMatcher matcher;
    private static Logger logger = Logger.getLogger(decrypt(toChars("")));
    /**
     * The static block below must follow this declaration, since static initializers run in
     * textual order and the block adds to this set.
     */
    private static final Set<String> excludedNames = new HashSet<String>(1);
    static
    {
        excludedNames.add(decrypt(toChars("")));
    }
    
    public ServletEntryPoint(TransactionMonitor transactionMonitor)
    {
        super(transactionMonitor);
        this.matcher = new ServletMatcher(transactionMonitor);
    }
    
    @Override
    public boolean discover(TransactionContext4 requestData, int opcode, EntryContext entryContext) {
        // The cast requires the incoming context to be an HttpRequestData; excluded requests
        // return false without any base discovery.
        if (this.isExcluded((HttpRequestData) requestData))
        {
            return false;
        }
        boolean startedEntry = super.discover(requestData, opcode, entryContext);
        if (startedEntry)
        {
            // Fully qualified because another type named TransactionContext4 is imported from the
            // common package.
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 info = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
            // With no current transaction the tracker is not updated, but the method still returns
            // true.
            if (info != null) { TransactionMonitorAgentService.getTransactionMonitor().getTransactionTracker().track(info.getEntryPoint().getId()); }
        }
        return startedEntry;
    }
    
    private boolean isExcluded(HttpRequestData requestData)
    {
        String name = requestData.getDisplayName();
        // Exact string match; a null display name is not excluded, because the set holds only the
        // one decoded name.
        return excludedNames.contains(name);
    }
    
    @Override
    protected BusinessTransactionType getTransactionType()
    {
        return BusinessTransactionType.SERVLET;
    }
    
    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.SERVLET;
    }
    
    @Override
    protected MatchPointMatcher getMatchPointMatcher()
    {
        return this.matcher;
    }
    
    @Override
    protected boolean matchesEntryPoint(TransactionContext4 userRequestData)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(strings[1]);
        }
        // A missing property means no match, so the method falls through to return false.
        String requestName = ((HttpRequestData) userRequestData).getPropertyString(strings[2]);
        if (null != requestName)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[3] + requestName + "");
            }
            return matchesCorrelationId(requestName);
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[0]);
            }
        }
        return false;
    }
    
    public static void startTransaction(TransactionMonitor transactionMonitor, ServletMatchRule matchRule, String transactionName, boolean async)
    {
        if (transactionMonitor == null) {
            transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
        }
        // The entry point type is SERVLET but the business type here is HTTP, unlike the SERVLET
        // value returned by getTransactionType.
        transactionMonitor.startTransaction(TransactionEntryPointType.SERVLET, BusinessTransactionType.HTTP, matchRule, transactionName);
        // Read after startTransaction so that it reflects the transaction just started.
        TransactionContext3 txnCtx = transactionMonitor.getExecutionContext();
        txnCtx.setTracked(true);
        TransactionInfo txnContext = txnCtx.getTransactionInfo();
        txnContext.setAsync(async);
        // The match rule is stored only for async transactions; a synchronous start leaves
        // whatever the transaction info already held.
        if (async)
        {
            txnContext.setMatchRule(matchRule);
        }
    }
    
	public static void startTransactionWithRequest(TransactionMonitor transactionMonitor, ServletMatchRule matchRule, String transactionName, boolean async, HttpRequestData preDiscoveredData)
    {
        if (transactionMonitor == null) {
            transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
        }
        // All the work, including use of the pre-discovered request data, is delegated to the
        // execution context.
        transactionMonitor.getExecutionContext().startTransaction(matchRule, transactionName, async, preDiscoveredData);
    }
    
    // Decodes an obfuscated string constant.
    private static char[] toChars(String str)
    {
        // Single-character inputs get an extra XOR with 0x5f; all others are returned unchanged.
        char[] chars = str.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x5f;
        }
        return chars;
    }
    
    private static String decrypt(char[] chars)
    {
        // Key cycle of five by index; for example, index 9 gives 9 % 5 = 4 and XORs with 95.
        int c = 0;
        int inc;
        int len = chars.length;
        while (c < len)
        {
            inc = 0;
            switch (c % 5)
            {
                case 0:
                    inc = 39;
                    break;
                case 1:
                    inc = 33;
                    break;
                case 2:
                    inc = 113;
                    break;
                case 3:
                    inc = 30;
                    break;
                default:
                    inc = 95;
            }
            chars[c] ^= inc;
            c++;
        }
        return new String(chars).intern();
    }
}
