/*
 * Holds the monitoring state of one request context: the transaction and its active segment,
 * request URI, match context, endpoint queue, servlet match results, settings, correlation info
 * and lazily created context objects. The servlet, entry-point, async and http booleans are also
 * written through updateFlags into the static flagsByThread map keyed by thread id. The
 * constructor reads that map back, so a new instance on a thread starts with the flags that
 * earlier instances left there. resetState is the one clearing path behind reset and
 * clearRequestState, and it ends by calling clearRequestStateWithDefaults. captureSegmentId ties a
 * request URI to a segment, and resetIfStale drops that URI when the same segment is replaced or
 * cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.AgentServices;
import com.fenvetra.ee.agent.appagent.services.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSegment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumSinkImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLog;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointKey;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.ObjectStore;
import com.fenvetra.ee.agent.util.ObjectStoreFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.EndpointQueue;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the current transaction context.
 */
public class TransactionContext3 implements TransactionContext2
{

    /**
     * Adapter over the same logger as LOG, handed to ObjectStoreFactory for each context's object
     * store.
     */
    private static final AgentLogger LOG_WRAPPER;
    /**
     * Shared by every instance; maps a thread id to that thread's flags, and the static block
     * creates it with a bound of 50.
     */
    private static final BoundedMap<Long, ThreadFlags> flagsByThread;

    /**
     * Cleared by resetState together with sampled and spanId.
     */
    private String traceId;

    /*
     * Per-thread flag bits
     */
    private static final int FLAG_ENTRY_POINT = 1;
    /**
     * Like FLAG_ENTRY_POINT, these are distinct powers of two, so each names its own bit and they
     * combine without overlap.
     */
    private static final int FLAG_SERVLET = 2;
    private static final int FLAG_ASYNC = 4;
    private static final int FLAG_HTTP = 8;
    /**
     * The entry for this thread as the constructor read it; the setters write through
     * flagsByThread, not through this reference.
     */
    private ThreadFlags threadFlags;

    public TransactionContext3()
    {
        // Starts from the flags that earlier code on this thread left in flagsByThread, e.g. a
        // setServlet(true) on another instance makes servlet true here.
        threadFlags = flagsByThread.get(ThreadUtils.getThreadId(Thread.currentThread()));
        // With no entry for this thread, all four flags start false.
        if (threadFlags == null)
        {
            entryPoint = false;
            servlet = false;
            async = false;
            http = false;
            if (!AgentFlags.CONTROL_FLOW_FLAG)
            {
                return;
            }
        }
        // Copies each bit of the thread's entry into the matching field.
        servlet = threadFlags.isSet(FLAG_SERVLET);
        entryPoint = threadFlags.isSet(FLAG_ENTRY_POINT);
        async = threadFlags.isSet(FLAG_ASYNC);
        http = threadFlags.isSet(FLAG_HTTP);
    }

    // The transaction instance.
    private TransactionContext4 transaction = null;

    // The current active transaction segment.
    private TransactionSegment segment = null;

    /**
     * Set by suspend and cleared by resume and by resetState.
     */
    private boolean suspended = false;

    /**
     * Keyed store for ContextObject instances, filled on demand by get and getCorrelationHeader;
     * resetState does not clear it.
     */
    private final ObjectStore contextObjects =
            ObjectStoreFactory.create(LOG_WRAPPER);

    /**
     * One sink per context, kept across resets.
     */
    private final CorrelationContext eumSink = new EumSinkImpl();

    private String requestUri;
    private CallChain matchContext;
    /**
     * Final, so resetState clears its entries instead of replacing it.
     */
    private final ErrorLog errorLog = new ErrorLog();
    private boolean servlet;
    private boolean entryPoint;
    private boolean async;
    private boolean http;

    // True if this transaction has been finished.
    // This flag is reset when the transaction is cleared.
    private boolean finished;
    /**
     * Not cleared by resetState; isDiscoveryDisabled reports the same value.
     */
    private boolean ignored = false;
    /**
     * Id stored by captureSegmentId; 0 means nothing is captured, and both setRequestUri and
     * resetState set it back to 0.
     */
    private int segmentId;
    /**
     * Created by the first pushEndpoint; null stands for no endpoints, and the accessors then
     * return null or 0.
     */
    private EndpointQueue endpoints;

    // Agent settings for this transaction.
    private AgentSettings settings = AgentServices.getInstance().getDefaultSettings();

    /**
     * Cleared through clearRequestStateWithDefaults, like matched, matchRules, servletPaths and
     * requestInfo.
     */
    private boolean error;

    /**
     * Created by the first addServletPath; clearServletPaths sets it back to null instead of
     * emptying it.
     */
    private List<String> servletPaths;

    private List<IMatchPointRule> matchRules;

    private boolean matched;

    /**
     * Cleared by resetState.
     */
    private boolean sampled;
    private String spanId;
    private HttpRequestData requestInfo;

    private static final String[] messages;

    /**
     * Builds the six messages with the same loop repeated, then creates the loggers; messages[5]
     * names both loggers, messages[0] to messages[4] are debug texts, and messages[1] and
     * messages[2] serve as String.format patterns.
     */
    static
    {
        messages = new String[6];
        String xordstring = "";
        char[] rawString = xordstring.toCharArray();
        int rawLength = rawString.length;
        for (int i = 0; i < rawLength; i++)
        {
            // Each character is XORed in place with one of five keys chosen by position modulo 5,
            // e.g. index 6 takes the case 1 key.
            switch(i % 5)
            {
            case 0:
                rawString[i] ^= (char)'-';
                break;
            case 1:
                rawString[i] ^= (char)'\6';
                break;
            case 2:
                rawString[i] ^= (char)'>';
                break;
            case 3:
                rawString[i] ^= (char)'>';
                break;
            default:
                rawString[i] ^= (char)'\36';
                break;
            }
        }
        // Interned so that equal texts share one String instance.
        messages[0] = new String(rawString).intern();
        xordstring = "";
        rawString = xordstring.toCharArray();
        rawLength = rawString.length;
        for (int i = 0; i < rawLength; i++)
        {
            // Uses the same five keys as the first loop; all six messages share them.
            switch(i % 5)
            {
            case 0:
                rawString[i] ^= (char)'-';
                break;
            case 1:
                rawString[i] ^= (char)'\6';
                break;
            case 2:
                rawString[i] ^= (char)'>';
                break;
            case 3:
                rawString[i] ^= (char)'>';
                break;
            default:
                rawString[i] ^= (char)'\36';
                break;
            }
        }
        messages[1] = new String(rawString).intern();
        xordstring = "";
        rawString = xordstring.toCharArray();
        rawLength = rawString.length;
        for (int i = 0; i < rawLength; i++)
        {
            switch(i % 5)
            {
            case 0:
                rawString[i] ^= (char)'-';
                break;
            case 1:
                rawString[i] ^= (char)'\6';
                break;
            case 2:
                rawString[i] ^= (char)'>';
                break;
            case 3:
                rawString[i] ^= (char)'>';
                break;
            default:
                rawString[i] ^= (char)'\36';
                break;
            }
        }
        messages[2] = new String(rawString).intern();
        xordstring = "";
        rawString = xordstring.toCharArray();
        rawLength = rawString.length;
        for (int i = 0; i < rawLength; i++)
        {
            switch(i % 5)
            {
            case 0:
                rawString[i] ^= (char)'-';
                break;
            case 1:
                rawString[i] ^= (char)'\6';
                break;
            case 2:
                rawString[i] ^= (char)'>';
                break;
            case 3:
                rawString[i] ^= (char)'>';
                break;
            default:
                rawString[i] ^= (char)'\36';
                break;
            }
        }
        messages[3] = new String(rawString).intern();
        xordstring = "";
        rawString = xordstring.toCharArray();
        rawLength = rawString.length;
        for (int i = 0; i < rawLength; i++)
        {
            switch(i % 5)
            {
            case 0:
                rawString[i] ^= (char)'-';
                break;
            case 1:
                rawString[i] ^= (char)'\6';
                break;
            case 2:
                rawString[i] ^= (char)'>';
                break;
            case 3:
                rawString[i] ^= (char)'>';
                break;
            default:
                rawString[i] ^= (char)'\36';
                break;
            }
        }
        messages[4] = new String(rawString).intern();
        xordstring = "";
        rawString = xordstring.toCharArray();
        rawLength = rawString.length;
        for (int i = 0; i < rawLength; i++)
        {
            switch(i % 5)
            {
            case 0:
                rawString[i] ^= (char)'-';
                break;
            case 1:
                rawString[i] ^= (char)'\6';
                break;
            case 2:
                rawString[i] ^= (char)'>';
                break;
            case 3:
                rawString[i] ^= (char)'>';
                break;
            default:
                rawString[i] ^= (char)'\36';
                break;
            }
        }
        messages[5] = new String(rawString).intern();

        // LOG is declared below without an initializer, so this assignment in the static block is
        // its only value.
        LOG = Logger.getLogger(messages[5]);
        LOG_WRAPPER =
                new Log4jAdapter(Logger.getLogger(messages[5]));
        // Static initialization finishes before any constructor runs, so the constructor's lookup
        // always finds this map.
        flagsByThread = new BoundedMap<>(50);
    }

    // Logger for this class.
    private static final Logger LOG;

    /**
     * Resume the request.
     */
    public void resume()
    {
        this.suspended = false;
    }

    /**
     * Suspend the request.
     */
    public void suspend()
    {
        this.suspended = true;
    }

    /**
     * Return true if the request is suspended.
     */
    public boolean isSuspended()
    {
        return this.suspended;
    }

    /**
     * Set the transaction instance.
     *
     * @param transactionInstance
     */
    public void setTransaction(TransactionContext4 transactionInstance)
    {
        this.transaction = transactionInstance;
    }

    /**
     * Get the transaction instance.
     */
    public TransactionContext4 getTransaction()
    {
        return transaction;
    }

    public boolean isNested()
    {
        // False when no transaction is set; otherwise the transaction's own answer.
        return transaction != null && transaction.isNested();
    }

    /**
     * Clear the transaction instance.
     */
    public void clearTransaction()
    {
        this.transaction = null;
        this.finished = false;
    }

    /**
     * Set the current active transaction segment.
     *
     * @param segment
     */
    public void setSegment(TransactionSegment segment)
    {
        // Passing the current segment again does nothing; only a change runs the staleness check.
        if (this.segment != segment)
        {
            // Runs while this.segment is still the outgoing segment, so a URI captured for it is
            // dropped; after the assignment the check would test the new segment instead.
            resetIfStale();
            this.segment = segment;
        }
    }

    /**
     * Get the current active transaction segment.
     */
    public TransactionSegment getSegment()
    {
        return this.segment;
    }

    /**
     * Clear the current active transaction segment.
     */
    public void clearSegment()
    {
        // resetIfStale comes first, so it runs on every call even with debug off; only a URI that
        // was not tied to this segment is logged as left over.
        if (!resetIfStale() && this.segment != null && this.requestUri != null && LOG.isDebugEnabled())
        {
            LOG.debug(messages[4] + this.segment + messages[3] + this.requestUri);
        }
        this.segment = null;
    }

    /**
     * Returns true after dropping the request URI when the current segment's id equals the
     * captured one, e.g. captureSegmentId on segment 42 followed by clearSegment of segment 42
     * sets the URI to null; a different or null segment leaves the URI in place.
     */
    private boolean resetIfStale()
    {
        // The request URI belongs to the segment whose id was captured; drop it
        // when that segment is still the current one.
        if (segment != null && segment.getId() == segmentId)
        {
            this.requestUri = null;
            return true;
        }
        return false;
    }

    public CorrelationContext getEumSink()
    {
        return eumSink;
    }

    public ContextObject getContextObject(Class keyClass)
    {
        // Casts whatever the store holds for keyClass; get() treats a null result as absent.
        return (ContextObject) this.contextObjects.get(keyClass);
    }

    public void putContextObject(ContextObject contextObject)
    {
        this.contextObjects.put(contextObject);
    }

    /**
     * Clear the request state information, including segment and endpoints.
     */
    public void clearRequestState()
    {
        resetState(true, true);
    }

    /**
     * Clear the request state information.
     * Endpoints are only dropped when empty.
     */
    public void reset(boolean resetSegment)
    {
        resetState(resetSegment, false);
    }

    /**
     * Clear the request state information.
     */
    public void resetState(boolean resetSegment, boolean resetEndpoints)
    {
        // When resetSegment is false the segment stays, so a reset between requests can keep the
        // active segment.
        if (resetSegment)
        {
            this.segment = null;
        }
        this.transaction = null;
        this.suspended = false;
        // http here and entryPoint below are cleared on the fields only, not through updateFlags,
        // so their bits stay in flagsByThread and a new instance on this thread still reads them.
        this.http = false;
        this.requestUri = null;
        this.matchContext = null;
        this.errorLog.clear();
        this.entryPoint = false;
        this.finished = false;
        this.segmentId = 0;
        // Without resetEndpoints, a queue that holds entries survives and only an empty one is
        // dropped; e.g. after two pushes and one pop, the queue with one endpoint is kept.
        endpointReset:
        {
            if (null != this.endpoints)
            {
                // resetEndpoints drops the queue whatever it holds.
                if (resetEndpoints)
                {
                    this.endpoints = null;
                    if (!AgentFlags.CONTROL_FLOW_FLAG)
                    {
                        break endpointReset;
                    }
                }
                if (this.endpoints.size() == 0)
                {
                    this.endpoints = null;
                }
            }
        }
        // Pinned settings survive the reset; any other settings go back to the defaults.
        if (!this.settings.isPinned())
        {
            resetSettings();
        }
        // Also clears error, matched, the match rules, the servlet paths and the request info.
        this.clearRequestStateWithDefaults();
        this.sampled = false;
        this.traceId = null;
        this.spanId = null;
    }

    /**
     * Get the request URI for the current active transaction segment.
     */
    public String getRequestUri()
    {
        return this.requestUri;
    }

    /**
     * Set the request URI for the current active transaction segment.
     *
     * @param requestUri
     */
    public void setRequestUri(String requestUri)
    {
        // Overwriting an existing URI is only logged, never refused.
        if (this.requestUri != null && LOG.isDebugEnabled())
        {
            LOG.debug(messages[0]);
        }
        this.requestUri = requestUri;
        // Zeroed so that an id captured under the earlier URI cannot tie this one to the old
        // segment; call captureSegmentId afterwards to link the new URI.
        this.segmentId = 0;
    }

    /**
     * Get the match context.
     */
    public CallChain getMatchContext()
    {
        return this.matchContext;
    }

    /**
     * Set the match context.
     *
     * @param matchContext
     */
    public void setMatchContext(CallChain matchContext)
    {
        this.matchContext = matchContext;
    }

    /**
     * Get the error log for this transaction.
     */
    public ErrorLog getErrorLog()
    {
        return errorLog;
    }

    /**
     * Get servlet.
     */
    public boolean isServlet()
    {
        return this.servlet;
    }

    /**
     * Set servlet.
     *
     * @param servlet
     */
    public void setServlet(boolean servlet)
    {
        // The thread map is updated first, so a later instance on this thread starts with the same
        // value.
        this.updateFlags(FLAG_SERVLET, servlet);
        this.servlet = servlet;
    }

    /**
     * Is transaction entry point.
     */
    public boolean isEntryPoint()
    {
        return this.entryPoint;
    }

    /**
     * Set transaction entry point.
     *
     * @param entryPoint
     */
    public void setEntryPoint(boolean entryPoint)
    {
        // Same thread-map update as setServlet, for the entry-point bit.
        this.updateFlags(FLAG_ENTRY_POINT, entryPoint);
        this.entryPoint = entryPoint;
    }

    /**
     * Get http.
     */
    public boolean isHttp()
    {
        return this.http;
    }

    /**
     * Set http.
     *
     * @param http
     */
    public void setHttp(boolean http)
    {
        this.updateFlags(FLAG_HTTP, http);
        this.http = http;
    }

    /**
     * Get the async property.
     */
    public boolean isAsync()
    {
        return this.async;
    }

    /**
     * Set the async property.
     *
     * @param async
     */
    public void setAsync(boolean async)
    {
        // setContinuation also goes through here.
        this.updateFlags(FLAG_ASYNC, async);
        this.async = async;
    }

    /**
     * Keeps flagsByThread in step with the setters: a thread with no entry gets one only when a
     * flag is turned on, and that entry holds just that flag; turning a flag off on such a thread
     * changes nothing.
     */
    public void updateFlags(int flag, boolean flagValue)
    {
        ThreadFlags flags = flagsByThread.get(ThreadUtils.getThreadId(Thread.currentThread()));
        int result;
        if (flags == null)
        {
            if (flagValue)
            {
                flagsByThread.put(ThreadUtils.getThreadId(Thread.currentThread()), new ThreadFlags(flag));
                if (!AgentFlags.CONTROL_FLOW_FLAG)
                {
                    return;
                }
            }
            return;
        }
        // For an existing entry the flag is changed in place, and a result of 0 removes the
        // thread's entry, as when the last set flag is turned off.
        result = flags.set(flag, flagValue);
        // No flag left set for this thread: drop its entry.
        if (result == 0)
        {
            flagsByThread.remove(Long.valueOf(ThreadUtils.getThreadId(Thread.currentThread())));
        }
    }

    /**
     * Get finished.
     */
    public boolean isFinished()
    {
        return this.finished;
    }

    /**
     * Set finished.
     *
     * @param finished
     */
    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    /**
     * Remember the current segment's id so that resetIfStale can recognise it later.
     */
    public void captureSegmentId()
    {
        // Captures only when both a segment and a URI are present; otherwise the id captured
        // earlier is kept.
        if (this.segment != null && this.requestUri != null)
        {
            this.segmentId = this.segment.getId();
        }
    }

    public ServiceEndpointKey popEndpoint()
    {
        // Without a queue, nothing is popped and null is returned.
        if (null != this.endpoints)
        {
            ServiceEndpointKey endpoint = (ServiceEndpointKey) this.endpoints.pop();
            if (LOG.isDebugEnabled())
            {
                // Formatted only when debug is enabled, with the endpoint text as the one
                // argument.
                LOG.debug(String.format(messages[2], endpoint.toString()));
            }
            return endpoint;
        }
        return null;
    }

    public ServiceEndpointKey peekEndpoint()
    {
        // Null when no queue exists or it is empty; the endpoint stays in the queue.
        if (null != this.endpoints && !this.endpoints.isEmpty())
        {
            return (ServiceEndpointKey) this.endpoints.peek();
        }
        return null;
    }

    public void pushEndpoint(ServiceEndpointKey endpoint)
    {
        // Created lazily, so the first push makes the queue that resetState may later drop.
        if (null == this.endpoints)
        {
            this.endpoints = new EndpointQueue();
        }
        this.endpoints.push(endpoint);
        if (LOG.isDebugEnabled())
        {
            LOG.debug(String.format(messages[1], endpoint.toString()));
        }
    }

    public int getEndpointCount()
    {
        if (null != this.endpoints)
        {
            return this.endpoints.size();
        }
        return 0;
    }

    /**
     * Get the endpoints of this transaction.
     */
    public EndpointQueue getEndpoints()
    {
        // The live queue, or null when none was created or it was dropped.
        return this.endpoints;
    }

    /**
     * Get the agent settings for this transaction.
     */
    public AgentSettings getSettings()
    {
        return this.settings;
    }

    public void setSettings(AgentSettings testSettings)
    {
        // Null is ignored, so this setter never leaves settings null.
        if (testSettings != null)
        {
            this.settings = testSettings;
        }
    }

    public void resetSettings()
    {
        // Fetched anew from AgentServices, which resetState also does for settings that are not
        // pinned.
        this.settings = AgentServices.getInstance().getDefaultSettings();
    }

    public boolean isError()
    {
        return this.error;
    }

    public void setError(boolean error)
    {
        this.error = error;
    }

    public boolean isSampled()
    {
        return sampled;
    }

    public void setSampled(boolean sampled)
    {
        this.sampled = sampled;
    }

    public String getTraceId()
    {
        return traceId;
    }

    public void setTraceId(String traceId)
    {
        this.traceId = traceId;
    }

    public String getSpanId()
    {
        return spanId;
    }

    public void setSpanId(String spanId)
    {
        this.spanId = spanId;
    }

    public boolean hasServletPaths()
    {
        // False for both a null list and an empty one.
        return null != this.servletPaths && this.servletPaths.size() > 0;
    }

    public HttpRequestData getRequestInfo()
    {
        return requestInfo;
    }

    public void setRequestInfo(HttpRequestData requestInfo)
    {
        this.requestInfo = requestInfo;
    }

    public void addServletPath(String path)
    {
        if (null == this.servletPaths)
        {
            this.servletPaths = new ArrayList<>();
        }
        // Each call appends, so duplicates are kept.
        this.servletPaths.add(path);
    }

    public List<String> getServletPaths()
    {
        return this.servletPaths;
    }

    public void clearServletPaths()
    {
        this.servletPaths = null;
    }

    public List<IMatchPointRule> getMatchRules()
    {
        return this.matchRules;
    }

    public void addMatchRule(IMatchPointRule rule)
    {
        if (null == this.matchRules)
        {
            this.matchRules = new ArrayList<>();
        }
        this.matchRules.add(rule);
    }

    public void clearMatchRules()
    {
        this.matchRules = null;
    }

    public boolean isMatched()
    {
        return this.matched;
    }

    public void setMatched(boolean matched)
    {
        this.matched = matched;
    }

    public void recordServletMatch(ServletMatchRule test, String servletPath, boolean match,
            HttpRequestData requestInfoToSet)
    {
        // Appends to the rule and path lists but overwrites matched and requestInfo, so after
        // several calls the lists hold every rule and path while matched reflects only the last
        // call.
        this.addMatchRule(test);
        this.addServletPath(servletPath);
        this.setMatched(match);
        this.setRequestInfo(requestInfoToSet);
    }

    /**
     * Called at the end of resetState; each list is set to null instead of being emptied.
     */
    public void clearRequestStateWithDefaults()
    {
        setError(false);
        setMatched(false);
        clearMatchRules();
        clearServletPaths();
        setRequestInfo((HttpRequestData) null);
    }

    /**
     * Stays null until setCorrelation is called; until then the correlation accessors below do
     * nothing or return null or false.
     */
    private CorrelationInfo correlation;
    /**
     * Not cleared by resetState; clearRequestContext sets it back to null.
     */
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 requestContext;
    /**
     * Set by setTransientBTFlag and cleared by endTransientDiscovery; resetState leaves it as it
     * is.
     */
    private boolean transientDiscovery;

    public void setCorrelationName(String name)
    {
        if (correlation != null)
        {
            correlation.setName(name);
        }
    }

    public String getCorrelationName()
    {
        if (correlation != null)
        {
            return correlation.getName();
        }
        return null;
    }

    public void setCorrelationFlag(boolean flag)
    {
        if (correlation != null)
        {
            correlation.setFlag(flag);
        }
    }

    public boolean isCorrelationFlagSet()
    {
        if (correlation != null)
        {
            return correlation.isFlag();
        }
        return false;
    }

    public String getCorrelationValue()
    {
        if (correlation != null)
        {
            return correlation.getValue();
        }
        return null;
    }

    public void setCorrelationValue(String value)
    {
        if (correlation != null)
        {
            correlation.setValue(value);
        }
    }

    public boolean isIgnored()
    {
        return ignored;
    }

    public void setIgnored(boolean ignored)
    {
        this.ignored = ignored;
    }

    /**
     * Not cleared by resetState.
     */
    private boolean tracked;

    public boolean isTracked()
    {
        return tracked;
    }

    public void setTracked(boolean tracked)
    {
        this.tracked = tracked;
    }

    /** The business transaction info of the transaction that runs on this thread. */
    public TransactionInfo getTransactionInfo()
    {
        // Null when no transaction is set.
        return transaction == null ? null : transaction.getTransactionInfo();
    }

    public TransactionContext4 getExternalTransaction()
    {
        // Returns the transaction only when it carries transaction info, and null otherwise.
        return getTransactionInfo() == null ? null : transaction;
    }

    /** Starts the servlet transaction of that rule on this thread for the request already read. */
    public void startTransaction(ServletMatchRule matchRule, String transactionName, boolean async, HttpRequestData preDiscoveredData)
    {
        // The request data is stored on this context before the servlet entry point starts the
        // transaction, which it does with null as the first argument.
        setRequestInfo(preDiscoveredData);
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPoint.startTransaction(null, matchRule, transactionName, async);
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 getRequestContext()
    {
        return requestContext;
    }

    public void setRequestContext(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 requestContext)
    {
        this.requestContext = requestContext;
    }

    public void clearRequestContext()
    {
        this.requestContext = null;
    }

    public boolean hasRequestStarted()
    {
        // A start time of 0 or less counts as not started, and so does a missing request context.
        return requestContext != null && requestContext.getStartTime() > 0;
    }

    /**
     * The argument is not used; only the entry-point flag is cleared, in the thread map as well.
     */
    public void releaseEntryPoint(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint)
    {
        setEntryPoint(false);
    }

    public boolean isDiscoveryPending()
    {
        return transientDiscovery;
    }

    public boolean isDiscoveryDisabled()
    {
        // Returns the same value as isIgnored.
        return isIgnored();
    }

    public void setTransientBTFlag(boolean transientBT)
    {
        this.transientDiscovery = transientBT;
    }

    public void endTransientDiscovery()
    {
        this.transientDiscovery = false;
    }

    public void setContinuation(boolean continuation)
    {
        // Goes through setAsync, so the async bit in flagsByThread is updated as well.
        setAsync(continuation);
    }

    /** The context object of that type on this thread, created on first use. */
    public Object get(Class type)
    {
        ContextObject object = getContextObject(type);
        if (object == null)
        {
            // Created by reflection on first use and stored, so later calls with the same type
            // return that object as long as the store finds it under type; the cast fails if the
            // new object is not a ContextObject.
            object = (ContextObject) com.fenvetra.ee.agent.util.reflect.ReflectionUtil.newInstance(type);
            putContextObject(object);
        }
        return object;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CorrelationHeader getCorrelationHeader()
    {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CorrelationHeader header =
                (com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CorrelationHeader)
                        getContextObject(com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CorrelationHeader.class);
        // Same lazy pattern as get, but with a plain constructor.
        if (header == null)
        {
            header = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CorrelationHeader();
            putContextObject(header);
        }
        return header;
    }

    public CorrelationInfo getCorrelation()
    {
        return correlation;
    }

    /**
     * The correlation information object can only be set once per transaction;
     * an existing object is not overwritten, except by null.
     * @param info correlation information to set
     */
    public void setCorrelation(CorrelationInfo info)
    {
        // E.g. with info A set, setCorrelation(B) leaves A in place, setCorrelation(null) clears
        // it, and after that B can be set.
        if (correlation == null || info == null)
        {
            correlation = info;
        }
    }

    /** Ends the correlation tracking that this thread's entry point began. */
    public void end()
    {
        // Null always passes the guard in setCorrelation, so this clears any correlation and lets
        // a new one be set.
        setCorrelation(null);
    }
}
