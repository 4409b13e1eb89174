/*
 * Holds the per-request state of one transaction: entry point and business transaction type,
 * matched rules and names, request, response and result objects, timing, flags and the exit calls
 * seen. Each instance takes its id from a static holder seeded with 1 and shared by all instances.
 * schedule and purge pass this context to two static helpers, a PendingEntryQueue and a Purger,
 * each created on first use inside a synchronized method that checks for null again. Purge
 * messages go to debug logging, and a static counter also writes every tenth counted purge as a
 * warning.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentRequestContext.PurgeReason;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionContext extends BaseTransaction implements TransactionContext3, CurrentRequestContext
{
    private static final Logger LOG;
    private boolean flagged = false;
    private static final long MAX_AGE_MS = 60000L;
    /**
     * Purges whose counter value is a multiple of this, the 10th, 20th and so on, are also logged
     * as warnings.
     */
    private static final long WARN_INTERVAL = 10l;
    /**
     * Shared by all instances; each constructor calls incrementAndGet on it, so ids differ between
     * instances.
     */
    private static final ConfigurationChangeEvent idGenerator;
    /**
     * Counts only the purges that reach the warning check in purgeWithContext.
     */
    private static final LongCounter clock;

    private TransactionEntryPointType entryPointType;
    private BusinessTransactionType businessTransactionType;
    private Object attachment;
    private Object trackingKey;
    private Object owner;
    private boolean backendResolved;
    private boolean skipped;
    /**
     * matchRules and matchNames are filled in step by recordMatch, so the name at index i was
     * matched by the rule at index i.
     */
    private final List<IMatchPointRule> matchRules = new ArrayList<IMatchPointRule>(2);
    private final List<String> matchNames = new ArrayList<String>(2);
    private StackTraceElement[] stackTrace;
    private Map<String, String[]> parameterMap;
    private boolean complete;
    private long startTime;
    private AbstractTransactionInterceptor snapshot;
    private Object request;
    private Object response;
    private HttpRequestData httpRequest;
    private String name;
    private Object result;
    /**
     * Cached from AgentConfiguration on the first resolveSharedConfig call.
     */
    private static Scheduler sharedConfig;
    /**
     * Shared queue for all instances, created once by initScheduler.
     */
    private static PendingEntryQueue scheduler;
    private static Purger purger;
    private final int id;
    private boolean active;
    private boolean sampled = false;
    private ServletMatchRule servletRule;
    /**
     * Distinct exit calls in the order setExitCall first saw them.
     */
    private final List<ExitCall> exitCalls = new ArrayList<ExitCall>(2);
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 savedTransaction;
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain savedCallChain;
    /**
     * Message fragments used by schedule, setResult, describePurge and toString.
     */
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    static
    {
        LOG = Logger.getLogger(decode(prepare("")));
        idGenerator = new ConfigurationChangeEvent(1);
        clock = new LongCounter();
    }

    /**
     * Both constructors draw the next id, so id is set exactly once per instance.
     */
    public TransactionContext()
    {
        id = idGenerator.incrementAndGet();
    }

    public TransactionContext(TransactionEntryPointType type, BusinessTransactionType transType)
    {
        this.entryPointType = type;
        this.businessTransactionType = transType;
        this.complete = false;
        this.id = idGenerator.incrementAndGet();
    }

    public TransactionEntryPointType getEntryPointType()
    {
        return entryPointType;
    }

    public BusinessTransactionType getTransactionType()
    {
        return businessTransactionType;
    }

    public void recordMatch(IMatchPointRule rule, String point)
    {
        matchRules.add(rule);
        matchNames.add(point);
    }

    public StackTraceElement[] getStackTrace()
    {
        return stackTrace;
    }

    public void setStackTrace(StackTraceElement[] frames)
    {
        this.stackTrace = frames;
    }

    public List<IMatchPointRule> getMatchPointRules()
    {
        return matchRules;
    }

    public List<String> getMatchedNames()
    {
        return matchNames;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public AbstractTransactionInterceptor getInterceptor()
    {
        return snapshot;
    }

    public void setInterceptor(AbstractTransactionInterceptor snapshot)
    {
        this.snapshot = snapshot;
    }

    public boolean isCompleted()
    {
        return complete;
    }

    public void setCompleted(boolean complete)
    {
        this.complete = complete;
    }

    public boolean hasMatchPoints()
    {
        return !matchNames.isEmpty();
    }

    public Object getRequest()
    {
        return request;
    }

    public void setRequest(Object request)
    {
        this.request = request;
    }

    public HttpRequestData getHttpRequestData()
    {
        return httpRequest;
    }

    public void setHttpRequestData(HttpRequestData request)
    {
        this.httpRequest = request;
    }

    public Map<String, String[]> getRequestParameters()
    {
        return parameterMap;
    }

    public void setRequestParameters(Map<String, String[]> parameterMap)
    {
        this.parameterMap = parameterMap;
    }

    public String getTransactionName()
    {
        return name;
    }

    public void setTransactionName(String name)
    {
        this.name = name;
    }

    public Object getResponse()
    {
        return response;
    }

    public void setResponse(Object response)
    {
        this.response = response;
    }

    /**
     * Returns the inherited executionContext, which addPoints and getPoints also use.
     */
    public ExecutionContext getParentContext()
    {
        return super.executionContext;
    }

    @Override
    public void addPoints(final List<MatchPoint> finalPoints)
    {
        super.executionContext.addPoints(finalPoints);
    }

    @Override
    public List<MatchPoint> getPoints()
    {
        return super.executionContext.getPoints();
    }

    public void setResult(Object result)
    {
        this.result = result;
        // The result's toString is built only when debug logging is on and the result is non-null.
        if(LOG.isDebugEnabled() && result != null)
        {
            LOG.debug(STRINGS[5]+ result.toString()+STRINGS[4]+this.toString());
        }
    }

    public Object getResult()
    {
        return result;
    }

    private static Scheduler resolveSharedConfig()
    {
        // If AgentConfiguration returns null, the lookup is repeated on the next call.
        if (sharedConfig == null)
        {
            sharedConfig = AgentConfiguration.getScheduler();
        }

        return sharedConfig;
    }

    /**
     * Callback the current TransactionContext in the specified. Time in millisseconds.
     *
     * @param time The time in milliseconds after which the COntext should be called back
     */
    public void schedule(long time, TransactionContext2 tm)
    {
        // initScheduler checks again under the class lock, so concurrent first calls create only
        // one queue.
        if (scheduler == null) initScheduler();

        // A null context falls back to the transaction monitor's current transaction context.
        if (tm == null) 
        {
            tm = TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext();
        }
        // A non-positive delay is replaced by the monitor's default. For example, schedule(0,
        // null) enqueues with the default delay and the current context.
        if (time <= 0)
        {
            time = TransactionMonitorAgentService.getTransactionMonitor().getDefaultCallbackDelay();
        }

        scheduler.enqueue(this, tm, time);
        if (LOG.isDebugEnabled()) LOG.debug(STRINGS[0]+toString()+STRINGS[13]+Long.toString(time)+STRINGS[14]);
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public void purge(PurgeReason reason)
    {
        purgeWithContext(reason, null);
    }

    /**
     * pc may be null, which is what purge passes.
     */
    public void purgeWithContext(PurgeReason reason, PurgeContext pc)
    {
        if (purger == null) initPurger();

        purger.record(this, pc, reason);

        if (LOG.isDebugEnabled())
        {
            LOG.debug(describePurge(reason, this));
            if (!AgentFlags.secondaryControlFlag) return;
        }
        // The shared counter makes this fire on its 10th, 20th, 30th value across all instances,
        // not per context.
        if (clock.incrementAndGet()%WARN_INTERVAL == 0)
        {
            LOG.warn(describePurge(reason, this));
        }
    }

    /**
     * Only ZOMBIE and OVERFLOW produce text; any other reason returns null.
     */
    private String describePurge(PurgeReason reason, TransactionContext context)
    {
        String retval = null;
        switch (reason)
        {
        case ZOMBIE:        retval = STRINGS[0]+context.toString()+STRINGS[3]; break;
        case OVERFLOW:      retval = STRINGS[2]+context.toString()+STRINGS[1]; break;
        }
        return retval;
    }

    /**
     * One time initialization of the scheduler
     */
    private static synchronized void initScheduler()
    {
        if (scheduler == null)
        {
            scheduler = new PendingEntryQueue();
        }
    }

    /**
     * initialize the purger
     */
    private static synchronized void initPurger()
    {
        if (purger == null)
        {
            purger = new Purger();
        }
    }

    public int getId()
    {
        return id;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setServletMatchRule(ServletMatchRule rule)
    {
        servletRule = rule;
    }

    public ServletMatchRule getServletMatchRule()
    {
        return servletRule;
    }

    /**
     * Per-instance properties, created with the object and never replaced.
     */
    private final java.util.Properties properties = new java.util.Properties();

    public java.util.Properties getProperties()
    {
        return properties;
    }

    /**
     * Parts are appended only when set, and the output always ends with a closing brace.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[12]).append("");
        if (entryPointType != null) sb.append(STRINGS[10]).append(entryPointType);
        if (matchRules != null && matchRules.size()>0) sb.append(STRINGS[9]).append(matchRules);
        if (matchNames != null && matchNames.size()>0) sb.append(STRINGS[8]).append(matchNames);

        // The transaction id shown comes from the monitor's current transaction context, not from
        // a field of this object.
        TransactionContext2 tm = TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext();
        if (tm.getTransactionId() != null)
        {
            sb.append(STRINGS[11]).append(tm.getTransactionId()).append('\'');
        }
        if (complete) sb.append(STRINGS[7]).append(complete);
        if (name != null) sb.append(STRINGS[6]).append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public Object getAttachment()
    {
        return attachment;
    }

    public void setAttachment(Object attachment)
    {
        this.attachment = attachment;
    }

    public Object getTrackingKey()
    {
        return trackingKey;
    }

    public void setTrackingKey(Object trackingKey)
    {
        this.trackingKey = trackingKey;
    }

    public Object getOwner()
    {
        return owner;
    }

    public void setOwner(Object owner)
    {
        this.owner = owner;
    }

    /**
     * The context argument is not used; only the start time is stored.
     */
    public void setStartTimeWithContext(long startTime, TransactionContext2 context)
    {
        setStartTime(startTime);
    }

    public boolean isBackendResolved()
    {
        return backendResolved;
    }

    public void setBackendResolved(boolean backendResolved)
    {
        this.backendResolved = backendResolved;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 getSavedTransaction()
    {
        return savedTransaction;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain getSavedCallChain()
    {
        return savedCallChain;
    }

    public List<ExitCall> getExitCalls()
    {
        return exitCalls;
    }

    /**
     * The base class receives every call, including null. The list gains an entry only for a
     * non-null call that is not already present by equals.
     */
    @Override
    public void setExitCall(ExitCall exitCall)
    {
        super.setExitCall(exitCall);
        if (exitCall != null && !exitCalls.contains(exitCall))
        {
            exitCalls.add(exitCall);
        }
    }

    /** A skipped request never becomes a business transaction, so the data of its exit calls is not kept. */
    public boolean isExitCallDataEnabled()
    {
        return !isSkipped();
    }

    /**
     * Counts the base class's completed calls, not the exitCalls list.
     */
    public int getExitCallCount()
    {
        return getCompletedCalls().size();
    }

    public boolean isSkipped()
    {
        return skipped;
    }

    public void setSkipped(boolean skipped)
    {
        this.skipped = skipped;
    }

    /**
     * Reads the same skipped flag as isSkipped, so the two always agree.
     */
    public boolean isSuppressed()
    {
        return skipped;
    }

    /**
     * Backed by the sampled field, which setServletMatched writes.
     */
    public boolean isServletMatched()
    {
        return sampled;
    }

    public void setServletMatched(boolean sampled)
    {
        this.sampled = sampled;
    }

    /**
     * Triggers the lazy lookup through resolveSharedConfig.
     */
    static Scheduler getSharedConfig()
    {
        return resolveSharedConfig();
    }

    /**
     * Returns the cached value, which may still be null, without triggering the lookup.
     */
    static Scheduler getSharedConfigIfSet()
    {
        return sharedConfig;
    }

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Only a one-char array gets the extra XOR with 0x6a; other lengths are returned as they
        // are.
        if (chars.length == 1)
        {
            chars[0] ^= 0x6a;
        }
        return chars;
    }

    // Restores an obfuscated string constant
    private static String decode(char[] chars)
    {
        // Each char is XORed with a key picked by index mod 5: 100, 34 ('"'), 59 (';'), 55 ('7')
        // or 106 ('j'). For example, index 6 gives 6%5=1, which selects 34.
        for (int z = 0; z < chars.length; ++z)
        {
            int init;
            switch (z%5)
            {
            case 0 : init = 100; break;
            case 1 : init = '"'; break;
            case 2 : init = ';'; break;
            case 3 : init = '7'; break;
            default: init = 'j'; break;
            }
            chars[z] = (char)((int)chars[z]^init);
        }
        // intern returns the canonical String instance for the result.
        return new String(chars).intern();
    }

}
