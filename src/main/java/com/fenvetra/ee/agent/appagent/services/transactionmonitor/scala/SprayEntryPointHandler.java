/*
 * Uses the servlet entry-point machinery with an ObjectRequestWrapper built around the second call
 * argument. resolveEntryPoint drops the asynchronous flag and always goes through
 * createEntryPoint. isExplicitlyEnabled requires a non-empty value from
 * RequestInfoExtractor.getSessionId. propagateSnapshotState copies the wrapper's path into the
 * current invocation context's custom data under pathKey. The entry point spec is a
 * ServletTransactionDefinition over the transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SprayEntryPointHandler extends ServletInterceptor {
    private static final Logger logger;

    private static final String name;
    private static final int interceptorId;
    private static final String description;
    private static final String pathKey;

    // Decodes the XOR-encoded string constants.
    static {

        char[] ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x6d;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 31 : (i % 5 == 1 ? 51 : (i % 5 == 2 ? 19 : (i % 5 == 3 ? 107 : 109)));
        pathKey = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x6d;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 31 : (i % 5 == 1 ? 51 : (i % 5 == 2 ? 19 : (i % 5 == 3 ? 107 : 109)));
        description = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x6d;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 31 : (i % 5 == 1 ? 51 : (i % 5 == 2 ? 19 : (i % 5 == 3 ? 107 : 109)));
        name = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0x6d;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 31 : (i % 5 == 1 ? 51 : (i % 5 == 2 ? 19 : (i % 5 == 3 ? 107 : 109)));
        logger = Logger.getLogger(new String(ch).intern());
        interceptorId = FastInterceptorClassRegistry.Id.SprayEntryPointInterceptor.ordinal();
    }

    private final TransactionMonitor transactionRegistry = TransactionMonitorAgentService.getTransactionMonitor();
    /**
     * Field initializers run in declaration order, so transactionRegistry is already set when the
     * definition is built.
     */
    private final ServletTransactionDefinition definition = new ServletTransactionDefinition(transactionRegistry);

    @Override
    public TransactionContext4 resolveEntryPoint(TransactionContext2 context, Object invokedObject,
                String className, String methodName, Object[] parameters,
                boolean isAsynchronousEntryPoint, int entryPointCookie) {

        // Asynchronous and synchronous entry points are handled the same way, since the flag is
        // discarded.
        return createEntryPoint(context, invokedObject, className, methodName, parameters, entryPointCookie);
    }

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 context,
                Object invokedObject, String invokedClassName, String invokedMethodName,
                Object[] invokedMethodParameters, int entryCookie) {

        // There is no null check on the request, so a wrapper is initialized and returned for
        // every call.
        ObjectRequestWrapper wrapper = (ObjectRequestWrapper)context.get(ObjectRequestWrapper.class);
        Object request = RequestInfoExtractor.getSecondArgumentValue(logger, invokedMethodParameters);
        wrapper.init(request, invokedObject, invokedClassName);
        return wrapper;
    }

    @Override
    protected boolean isExplicitlyEnabled(Object invokedObject,
                String invokedClassName, String invokedMethodName,
                Object[] invokedMethodParameters) {
        Object request = RequestInfoExtractor.getSecondArgumentValue(logger, invokedMethodParameters);
        // The value tested is the session id that RequestInfoExtractor reports, even though the
        // variable is named uri.
        String uri = RequestInfoExtractor.getSessionId(logger, request); 

        return !StringUtils.isEmpty(uri);
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 context, String name,
                TransactionContext4 transaction) {
        // The cast holds because createEntryPoint always returns an ObjectRequestWrapper.
        ObjectRequestWrapper wrapper = (ObjectRequestWrapper)transaction;

        // The current invocation context is dereferenced directly, so it must exist when this
        // runs.
        transactionRegistry.getCurrentInvocationContext().getCustomData().put(pathKey, wrapper.getPath());
    }

    @Override
    protected EntryPointSpec getEntryPointSpec() {
        return definition;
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
