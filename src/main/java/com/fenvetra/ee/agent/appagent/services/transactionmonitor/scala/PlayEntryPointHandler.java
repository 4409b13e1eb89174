/*
 * Uses the servlet entry-point machinery for calls whose second argument is the request. Begin
 * hands off to ServletInterceptor only while the ScalaSupport flag is enabled. End clears the path
 * held by HttpTransactionState, delegates when there is an invoked object, and then clears the
 * collected request params. createEntryPoint fills an HttpRequestParams from the context,
 * publishes its path, and, when EUM is active and no params exist yet, passes request params to
 * the transaction monitor. propagateSnapshotState copies that path into the current invocation
 * context's custom data.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.HttpRequestParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestParamsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpTransactionState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;

public class PlayEntryPointHandler extends ServletInterceptor {

    private static final Logger logger;
    private static final String name;
    private static final int interceptorId;
    private static final String description;
    /**
     * Five constants read by index: 0 to 2 are debug messages for end, disabled and begin, 3 is
     * the custom data key for the path, and 4 is the prefix of the bad-arguments message.
     */
    private static final String[] strings;

    // Decodes the XOR-encoded string constants.
    static {
        String[] strings0 = new String[5];
        char[] ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x63;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 20 : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '=' : (i % 5 == 3 ? 'm' : 'c')));
        description = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x63;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 20 : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '=' : (i % 5 == 3 ? 'm' : 'c')));
        name = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x63;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 20 : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '=' : (i % 5 == 3 ? 'm' : 'c')));
        strings0[0] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x63;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 20 : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '=' : (i % 5 == 3 ? 'm' : 'c')));
        strings0[1] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x63;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 20 : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '=' : (i % 5 == 3 ? 'm' : 'c')));
        strings0[2] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x63;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 20 : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '=' : (i % 5 == 3 ? 'm' : 'c')));
        strings0[3] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x63;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 20 : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '=' : (i % 5 == 3 ? 'm' : 'c')));
        strings0[4] = new String(ch).intern();
        strings = strings0;
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x63;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 20 : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '=' : (i % 5 == 3 ? 'm' : 'c')));
        logger = Logger.getLogger(new String(ch).intern());
        interceptorId = FastInterceptorClassRegistry.Id.PlayEntryPointInterceptor.ordinal();

    }

    /**
     * Fetched once per instance when it is constructed.
     */
    private final TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
    /**
     * Queried on every begin call, so enabling or disabling takes effect without creating a new
     * interceptor.
     */
    private final ScalaSupport featureFlag = ScalaSupport.getInstance();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedClassName, String invokedMethodName,
                Object[] invokedMethodParameters, int entryCookie) {

        logger.debug(strings[2]);

        if (!featureFlag.isEnabled()) {
            logger.debug(strings[1]);
            // Returning null without calling super means no entry point is created for this call.
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, invokedClassName, invokedMethodName,
                invokedMethodParameters, entryCookie);
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object capturedState, String invokedClassName,
                String invokedMethodName, Object[] invokedMethodParameters, Throwable throwable, Object state, int entryCookie) {

        logger.debug(strings[0]);

        // This is cleared before the null check, so the path is reset even when the base end is
        // skipped.
        HttpTransactionState.clear();

        if (invokedObject == null) {
            return;
        }

        super.onMethodEndTracked(invokedObject, capturedState, invokedClassName,
                invokedMethodName, invokedMethodParameters, throwable, state, entryCookie);

        // Params are cleared only after a delegated end, not when invokedObject is null.
        RequestParamsHolder.getInstance().clearParams();

    }

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 context,
                Object invokedObject, String invokedClassName, String invokedMethodName,
                Object[] invokedMethodParameters, int entryCookie) {
        Object request = extractRequest(invokedMethodParameters);

        if (request == null) {
            // A null result means no entry point; this happens whenever the parameter array does
            // not hold exactly two elements.
            return null;
        }

        // The context supplies the HttpRequestParams instance, which init then fills from this
        // request and the invoked object.
        HttpRequestParams aux = (HttpRequestParams)context.get(HttpRequestParams.class);
        aux.init(request, invokedObject, invokedClassName, 
                ReflectiveRequestAccessor.getInstance(), RequestParamsHolder.getInstance());

        HttpTransactionState.setPath(aux.getPath());

        // The hasParams guard stops params from being gathered again once they exist; initParams
        // must run before getParams is read.
        if (EumConfigManager.getInstance().isEumActive() && !RequestParamsHolder.getInstance().hasParams()) {
            RequestParamsHolder.getInstance().initParams();
            // Index 1 is safe here because extractRequest already confirmed there are exactly two
            // arguments.
            Object aux1 = ReflectiveRequestAccessor.readRequestField(logger, invokedMethodParameters[1]);
            Map<String, RequestDetails> aux2 = RequestParamsHolder.getInstance().getParams();
            transactionMonitor.addRequestParams(aux1, aux2);
        }

        return aux;
    }

    @Override
    protected boolean isExplicitlyEnabled(Object invokedObject,
                String invokedClassName, String invokedMethodName,
                Object[] invokedMethodParameters) {
        Object request = extractRequest(invokedMethodParameters);
        String uri = ReflectiveRequestAccessor.getRequestUri(logger, request); 

        // The interceptor is enabled only when the request yields a URI that StringUtils.isEmpty
        // does not report as empty.
        return !StringUtils.isEmpty(uri);
    }

    /**
     * Expects exactly two arguments and returns the second. For example, [a, b] yields b, while
     * three arguments or null yield null and a debug line listing them.
     */
    private Object extractRequest(Object[] invokedMethodParameters) {
        if (invokedMethodParameters == null || invokedMethodParameters.length != 2) {
            if (logger.isDebugEnabled()) logger.debug(strings[4]+
                    Arrays.toString(invokedMethodParameters) + "");
            return null;
        }

        return invokedMethodParameters[1];
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 context, String name,
                TransactionContext4 transaction) {

        // The cast matches createEntryPoint, which returns an HttpRequestParams.
        HttpRequestParams aux = (HttpRequestParams)transaction;

        // The current invocation context is dereferenced directly, so it must exist when this
        // runs.
        transactionMonitor.getCurrentInvocationContext().getCustomData().put(strings[3], aux.getPath());
    }

    @Override
    protected Object getRequest(Object[] invokedMethodParameters) {
        // Shares extractRequest so the base class sees the same request object as the entry point.
        return extractRequest(invokedMethodParameters);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
