/*
 * Treats each intercepted call as a custom exit call, but only while Scala instrumentation is not
 * disabled. At method begin it hands off to the base exit-call handling when a current invocation
 * context exists, and it caches an exit call name taken from the first argument against that
 * context. Otherwise it only writes a trace log. The exit call state is a MemberInfo built from
 * the invoked object. captureExit turns that state's method name, flags and, in some cases, its
 * descriptor into snapshot properties, followed by one fixed default pair. shouldCaptureEntry and
 * shouldCaptureExit answer false for every id, and createHandler always yields a new
 * CorrelationHeader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AkkaExitPointHandler extends ExitCallInterceptor {

    private final static String description;
    private static final String name;

    /**
     * Eight text constants read by index: 0 to 2 are parts of the trace message, 3 to 5 are
     * property names used in captureExit, and 7 and 6 are the name and value of defaultProperty.
     */
    private static final String[] strings;
    /**
     * Ordinal of the AkkaExitPointInterceptor constant in the registry enum, so it shifts if that
     * enum's constants are reordered.
     */
    private static final int interceptorId;
    /**
     * One shared pair placed last in every property array that captureExit builds.
     */
    private static final NameValuePair defaultProperty;

    private static Logger logger;

    // Decodes the XOR-encoded string constants.
    static {
        String[] strings0 = new String[8];
        char[] ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        description = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        name = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        strings0[0] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        strings0[1] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        strings0[2] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        strings0[3] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        strings0[4] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        strings0[5] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        strings0[6] = new String(ch).intern();
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        strings0[7] = new String(ch).intern();
        strings = strings0;
        interceptorId = FastInterceptorClassRegistry.Id.AkkaExitPointInterceptor.ordinal();
        // This must follow the assignment of strings, because defaultProperty reads strings[7] and
        // strings[6] through that field.
        defaultProperty = new NameValuePair(strings[7], strings[6]);
        ch = "".toCharArray();
        if (ch.length == 1) ch[0] ^= 0xa;
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 98 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 54 : 10)));
        logger = Logger.getLogger(new String(ch).intern());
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

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedClassName,
                final String invokedMethodName, Object[] invokedMethodParameters, final int entryCookie) {

        // Stays null when instrumentation is disabled or no invocation context exists, so the base
        // class never sees a begin for this call.
        Object state = null;

        if (!ScalaInstrumentationDisablingInterceptor.isInstrumentationDisabled()) {
            TransactionContext4 invocationContext = TransactionMonitorAgentService.getTransactionMonitor().getCurrentInvocationContext();

            if (invocationContext != null) {
                // Base begin processing runs only when a current invocation context exists.
                state = super.onMethodBeginTracked(invokedObject, invokedClassName, invokedMethodName,
                        invokedMethodParameters, entryCookie);
                // Reads invokedMethodParameters[0] with no length check, so the intercepted method
                // must take at least one argument.
                ExitCallNameCache.cacheExitCallName(invokedMethodParameters[0], invocationContext);
            } else {
                if (logger.isTraceEnabled()) {
                    // The new Exception is never thrown; it is passed only so the trace entry
                    // carries the stack of the caller that had no context.
                    logger.trace(strings[0] + invokedClassName + strings[2] + invokedMethodName + strings[1],
                            new Exception());
                }
            }
        }
        return state;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object capturedState,
            final String invokedClassName, final String invokedMethodName,
            Object[] invokedMethodParameters, Throwable throwable, Object state, final int entryCookie) {

        // The disabled flag is read again here rather than carried over from begin.
        if (!ScalaInstrumentationDisablingInterceptor.isInstrumentationDisabled()) {
            super.onMethodEndTracked(invokedObject, capturedState, invokedClassName,
                    invokedMethodName, invokedMethodParameters, throwable, state, entryCookie);
        }
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 context,
            ExitCallInterceptor exitCallInterceptor, Object invokedObject, String invokedClassName,
            String invokedMethodName, Object[] invokedMethodParameters, int entryCookie) {

        MemberInfo state = null;
        // The MemberInfo returned here is the exitCallState that captureExit later casts back.
        state = MemberInfo.create(this, invokedObject);

        return state;
    }

    @Override
    protected boolean isSnapshotActive () {
        // Snapshots are always active, details are always collected and a backend is always
        // required, whatever the exit call.
        return true;
    }

    @Override
    protected boolean shouldCollectDetails() {
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall arg0) {
        return true;
    }

    protected HttpIdentity getHttpIdentity(Object invokedObject,
            String invokedClassName, String invokedMethodName,
            Object[] invokedMethodParameters) {
        // No HTTP identity is ever derived for these calls.
        return null;
    }

    @Override
    protected ExitCallResult createHandler(Object invokedObject, String invokedClassName, String invokedMethodName,
            Object[] invokedMethodParameters, Throwable throwable, Object HttpCorrelation, 
            ExecutionContext postInvocationData,ExitCall exitCallState)  {
        // Every argument is ignored; each call gets a fresh CorrelationHeader.
        return new CorrelationHeader();
    }

    @Override
    protected boolean shouldCaptureEntry(int exitCallEntryId) {
        // Both answer false for any entry id.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int exitCallEntryId) {
        return false;
    }

    @Override
    protected void captureEntry(Object invokedObject, String invokedClassName, String invokedMethodName,
            Object[] invokedMethodParameters, Throwable throwable, Object capturedState,
            TransactionContext4 invocationContext, int entryCookie) {
        return;
    }

    @Override
    protected void captureExit(ExitCall exitCallState, Object invokedObject,
            String invokedClassName, String invokedMethodName, Object[] invokedMethodParameters,
            Throwable throwable, Object capturedState, SnapshotExitCall call) {
        // The cast holds because createExitCallState always produces a MemberInfo.
        MemberInfo memberInfo = (MemberInfo) exitCallState;

        NameValuePair[] properties = null;
        // With a descriptor and AgentFlags.controlFlag false, four pairs are set and the method
        // returns. In every other case it falls through to three pairs without the descriptor. For
        // example, a descriptor with controlFlag true still drops the descriptor.
        if (memberInfo.getDescriptor() != null) {
            properties = new NameValuePair[] {
                    new NameValuePair(strings[3], memberInfo.getMethodName()),
                    new NameValuePair(strings[4], String.valueOf(memberInfo
                            .getFlags())),
                    new NameValuePair(strings[5], memberInfo.getDescriptor()),
                    defaultProperty};

            if (!AgentFlags.controlFlag) {
                call.setProperties(properties);
                return;
            }
        }
        // This is reached when the descriptor is null or controlFlag is true.
        properties = new NameValuePair[] {
                new NameValuePair(strings[3], memberInfo.getMethodName()),
                new NameValuePair(strings[4], String.valueOf(memberInfo.getFlags())),
                defaultProperty };


        call.setProperties(properties);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

}
