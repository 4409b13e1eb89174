/*
 * Turns servlet method calls into transaction monitor entry points and times requests that get no
 * business transaction of their own. createEntryPoint obtains request data from the transaction
 * context, and postProcessEntryPoint attaches that data to a request context, creating the context
 * when there is none, and stamps its start time. At method end, a context marked skipped that has
 * no current transaction reports one call and its elapsed time to a business transaction found by
 * a fixed name. It also raises a warning agent event for the context's match rule, at most
 * MAX_RULE_WARNINGS times per rule, counted in ruleCounts until resetRuleCounts clears them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestHeaderReader;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.util.BuildFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.collections.LookupMap;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses change where the request, the response and the request data come from by overriding
 * getRequest, getResponse and createRequestTransaction.
 */
public class ServletInterceptor
        extends AbstractTransactionInterceptor
        implements ConfigChangeListener {

    private static final Logger log;
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    public static final String namePrefix;
    /**
     * After a rule has raised this many events, isRequestFinished raises nothing more for it until
     * ruleCounts is cleared.
     */
    private static final int MAX_RULE_WARNINGS = 5;
    /**
     * Holds the per-rule number of events already raised for this instance. The count is read and
     * then written back, which is separate from sending the event.
     */
    private final LookupMap<ServletMatchRule, Integer> ruleCounts = new LookupMap();

    private static final String[] lookupStrings;

    public ServletInterceptor() {
        // Construction needs the agent kernel and its config manager to be available, because this
        // instance registers itself as a listener under a key from lookupStrings.
        JavaAgent.getInstance().getKernel().getConfigManager().registerConfigDataChangeListener(lookupStrings[3], this);
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 createEntryPoint(TransactionContext2 context, Object object, String className, String methodName, Object[] params, int operation) {
        // A null invoked object gives no entry point. Otherwise the invoked object is passed as
        // the response argument and className as the uri argument.
        if (null != object) {
            return this.createRequestTransaction(context, this.getRequest(params), object, className);
        }
        return null;
    }

    @Override
    protected void postProcessEntryPoint(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 transaction, TransactionContext2 context, Object object, String className, String methodName, Object[] params, boolean tracked) {
        // The cast holds for transactions built by createRequestTransaction, which returns
        // HttpRequestData.
        HttpRequestData requestTx = (HttpRequestData)transaction;
        Object request = this.getRequest(params);
        Object response = this.getResponse(params);
        // tryTrack becomes true only on the call that attaches this request data to a request
        // context. A later call that finds data already attached does not reset the start time.
        boolean tryTrack = false;
        TransactionContext3 requestContext = context.getRequestContext();
        if (requestContext == null) {
            // A new context is marked skipped when the method is not tracked, and
            // onMethodEndTracked later tests that flag.
            TransactionContext3 createdContext = TransactionMonitor.getInstance().createRequestContext(request, response, TransactionEntryPointType.SERVLET, BusinessTransactionType.SERVLET);
            if (createdContext != null) {
                createdContext.setHttpRequestData(requestTx);
                createdContext.setSkipped(!tracked);
                tryTrack = true;
            }
            // In this build variant processing ends here, and the request context is read back
            // from the transaction context rather than taken from createdContext.
            if (BuildFlags.variant == 0) {
                trackRequest(tryTrack, requestTx, context.getRequestContext());
                return;
            }
        }
        // An existing context without request data adopts this request and uses the request as its
        // tracking key and the response as its attachment.
        if (requestContext.getHttpRequestData() == null) {
            requestContext.setHttpRequestData(requestTx);
            requestContext.setTrackingKey(request);
            requestContext.setAttachment(response);
            tryTrack = true;
        }
        this.trackRequest(tryTrack, requestTx, context.getRequestContext());
    }

    /** Starts the response time of the request that the request context now tracks. */
    private void trackRequest(boolean tryTrack, HttpRequestData requestTx, TransactionContext3 requestContext) {
        // recordResponseTime subtracts this start time from the clock at method end. If a context
        // never gets it, its reported elapsed time has no set starting point.
        if (tryTrack && requestContext != null) {
            requestContext.setStartTime(Clock.currentTimeMillis());
        }
    }

    protected Object getRequest(Object[] params) {
        // The base form needs params to have at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return params[0];
    }

    protected Object getResponse(Object[] params) {
        // The base form needs at least two params.
        return params[1];
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 context, String methodName, com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 transaction) {
        HttpRequestData requestTx = (HttpRequestData)transaction;

        Object servlet = requestTx.getTarget();
        // No snapshot data is recorded when the request data has no target, or when the target's
        // class name equals one excluded name.
        if (servlet == null) {
            return;
        }
        if (servlet.getClass().getName().equals(lookupStrings[2])) {
            return;
        }
        // The call type is labeled with getNamePrefix() followed by the display name, so a
        // subclass changes the label by overriding getNamePrefix.
        TransactionMonitor.getInstance().getSnapshotService().registerCallType(servlet.getClass().getName(), CallType.SERVLET, this.getNamePrefix() + requestTx.getDisplayName());
        SnapshotRequest snapshot = context.getTransaction().getSnapshot();
        // The request URI is always added. Fuller request data is collected only when the monitor
        // reports a particular feature as enabled.
        snapshot.addData(lookupStrings[1], requestTx.getRequestUri());

        if (TransactionMonitor.getInstance().isEnabled(lookupStrings[0])) {
            RequestDataCollector.collectRequestData(requestTx, snapshot);
        }
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SERVLET;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    protected String getNamePrefix() {
        return namePrefix;
    }

    protected HttpRequestData createRequestTransaction(TransactionContext2 context, Object request, Object response, String uri) {
        // The request data object is taken from the transaction context, not created here. Its
        // consumed flag is cleared before init fills in the request, response and uri.
        HttpRequestData requestTx = (HttpRequestData)context.get(HttpRequestData.class);
        requestTx.setConsumed(false);
        return requestTx.init(request, response, uri);
    }

    @Override
    protected boolean isExplicitlyEnabled(Object object, String className, String methodName, Object[] params) {
        // header stays null when params or the request is null, and that null is what
        // StringUtils.isEmpty then checks.
        String header = null;
        if (params != null) {
            Object request = this.getRequest(params);
            if (request != null) {
                header = RequestHeaderReader.getInstance().getHeader(request, lookupStrings[9]);
            }
        }
        return StringUtils.isEmpty(header);
    }

    @Override
    public void onMethodEndTracked(Object object, Object result, String className, String methodName, Object[] params, Throwable t, Object transaction, int scenario) {
        TransactionContext2 bci = TransactionMonitor.getInstance().getTransactionContext();
        TransactionContext4 current = bci.getTransaction();
        TransactionContext3 requestContext = bci.getRequestContext();
        // This handles only requests marked skipped that never got a current transaction, so they
        // still count toward the shared metrics and rule events. The superclass end handling runs
        // in every case afterwards.
        if (requestContext != null && current == null && requestContext.isSkipped()) {
            this.recordResponseTime(requestContext);
            this.isRequestFinished(requestContext);
        }
        super.onMethodEndTracked(object, result, className, methodName, params, t, transaction, scenario);
    }

    // Raises an agent event for a matched rule, only for its first few occurrences.
    private void isRequestFinished(TransactionContext3 requestContext) {
        ServletMatchRule rule = requestContext.getServletMatchRule();
        // A context without a match rule raises nothing.
        if (rule != null) {
            Integer ruleCount = this.ruleCounts.get(rule);
            int count;
            if (ruleCount == null) {
                count = 0;
                if (BuildFlags.variant != 0) {
                    count = ruleCount;
                }
            } else {
                count = ruleCount;
            }
            // For example, a rule with a stored count of 4 is raised to 5 and reported. The next
            // request finds 5, which is not below MAX_RULE_WARNINGS, and sends nothing. The count
            // is stored before the send, so a failed send still uses up one of the five.
            if (count < MAX_RULE_WARNINGS) {
                this.ruleCounts.put(rule, count + 1);
                Map args = new HashMap<>();
                args.put(lookupStrings[8], rule.toString());
                args.put(lookupStrings[1], requestContext.getHttpRequestData().getRequestUri());
                // The event is a WARN agent event whose arguments hold the rule text and the
                // request URI, and it is marked as triggered by a RULE entity.
                AgentEventData eventData = new AgentEventData(Clock.currentTimeMillis(), NotificationSeverity.WARN, EventType.AGENT_EVENT, args, lookupStrings[7]);
                eventData.setTriggeredEntity(new EntityDefinition(EntityType.RULE));
                ConfigSource configContext = AgentConfiguration.getInstance();
                AgentEventSender agentEventThread = new AgentEventSender(eventData, (AgentBinding) TransactionMonitor.getInstance().getAgentBinding(), configContext);
                agentEventThread.send();
                log.warn(lookupStrings[6] + rule.toString() + lookupStrings[5] + requestContext.getHttpRequestData().getRequestUri());
            }
        }
    }

    public void onConfigChange(RestRequest2 configEvent) {
    }

    public void resetRuleCounts(RestRequest2 event) {
        // Clearing every count lets each rule raise up to MAX_RULE_WARNINGS events again; the
        // event argument is not used.
        this.ruleCounts.clear();
    }

    private void recordResponseTime(TransactionContext3 requestContext) {
        AbstractMetricService timerService;
        TransactionContext metrics = this.getBusinessTransactionMetrics();
        // If there is no business transaction or no metric service, nothing is reported. A missing
        // call count or timer skips only its own report.
        if (metrics != null && (timerService = metrics.getMetrics()) != null) {
            timerService.setLastUpdateTime(Clock.now());
            MetricAggregator count = timerService.getCallCount();
            MetricAggregator timer = timerService.getResponseTime();
            if (count != null) {
                count.report(1L);
            }
            if (timer != null) {
                // For example, a start time of 1000 and a current time of 1250 report 250 to the
                // response time aggregator.
                timer.report(Clock.currentTimeMillis() - requestContext.getStartTime());
            }
        }
    }

    private TransactionContext getBusinessTransactionMetrics() {
        BusinessTransactionRegistry hbt = TransactionMonitor.getInstance().getBusinessTransactionRegistry();
        TransactionEntryPointType entryPointType = TransactionMonitor.getInstance().getRequestContext().getEntryPointType();
        // The business transaction is looked up by one fixed name and the request context's entry
        // point type. Each of the three lookups runs only when the one before it returned null,
        // and the result can still be null.
        TransactionContext bizMetrics = hbt.findOrCreateTransaction(lookupStrings[4], entryPointType, null);
        if (bizMetrics == null) {
            bizMetrics = hbt.createOrGetTransaction(lookupStrings[4], entryPointType, null, null);
            if (bizMetrics == null) {
                bizMetrics = hbt.discoverNamedTransaction(lookupStrings[4], null, entryPointType, BusinessTransactionType.SERVLET, TransactionMonitor.getInstance().getMetricsCollector(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService.getComponentId());
            }
        }
        return bizMetrics;
    }

    // Decodes an obfuscated string constant.
    private static char[] toCharArray2(String str) {
        char[] result = str.toCharArray();
        // Only a single-character input is changed, by XOR with 59; longer inputs pass through
        // unchanged.
        if (result.length == 1) {
            result[0] = (char)(result[0] ^ 59);
        }
        return result;
    }

    private static String decodeString(char[] cipirchars) {
        int j = cipirchars.length;
        for (int i = 0; i < j; i++) {
            // Each character is XORed with the key character at index i mod 5, so the key repeats
            // every five characters, and the result is interned.
            cipirchars[i] = (char)(cipirchars[i] ^ ("%M\u0016K;".toCharArray())[i % 5]);
        }
        return new String(cipirchars).intern();
    }

    static {
        lookupStrings = new String[]{
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")),
            ServletInterceptor.decodeString(ServletInterceptor.toCharArray2(""))};

        namePrefix = ServletInterceptor.decodeString(ServletInterceptor.toCharArray2(""));

        description = ServletInterceptor.decodeString(ServletInterceptor.toCharArray2(""));

        name = ServletInterceptor.decodeString(ServletInterceptor.toCharArray2(""));

        log = Logger.getLogger(ServletInterceptor.decodeString(ServletInterceptor.toCharArray2("")));
        // The id is the ordinal of this class's entry in the registry's Id enum, so reordering
        // that enum changes it.
        interceptorId = FastInterceptorClassRegistry.Id.ServletInterceptor.ordinal();
    }

}
