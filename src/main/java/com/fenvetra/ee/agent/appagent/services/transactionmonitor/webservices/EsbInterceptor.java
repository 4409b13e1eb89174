/*
 * Intercepts ESB exit calls on method entry. createExitCallState builds a CustomExitPoint that
 * records only the interceptor and the position. captureEntry uses that exit point's index to look
 * up a data-gatherer config, pulls a value out of the intercepted call with it, and injects a
 * correlation header built from the transaction context into that value. Only entry is captured:
 * captureExit does nothing, every call is treated as needing a backend, and createHandler supplies
 * an EsbExitPoint result. Log messages, the name and the description come from strings set once in
 * the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * ESB exit interceptor: on entry, gathers a value from the call and injects
 * correlation data into it.
 */
public class EsbInterceptor extends ExitCallInterceptor {
    /**
     * Message table that captureEntry indexes; index 5 is the key under which the correlation
     * header is injected.
     */
    private static final String[] strings;
    /**
     * Interceptor name
     */
    private final static String name = decodeString(prepareChars(""));
    /**
     * Interceptor description
     */
    private final static String description = decodeString(prepareChars(""));
    /**
     * LOGGER
     */
    private static final Logger logger;


    /**
     * Taken from the ordinal of the registry's SOAPOutgoingInterceptor entry, so the id changes if
     * that enum is reordered.
     */
    private static final int interceptorId;
    static {
        // Seven slots are filled because captureEntry reads indices 0 through 6; a smaller array
        // would throw ArrayIndexOutOfBoundsException on first use.
        String[] temp = new String[7];
        temp[0] = decodeString(prepareChars(""));
        temp[1] = decodeString(prepareChars(""));
        temp[2] = decodeString(prepareChars(""));
        temp[3] = decodeString(prepareChars(""));
        temp[4] = decodeString(prepareChars(""));
        temp[5] = decodeString(prepareChars(""));
        temp[6] = decodeString(prepareChars(""));
        strings = temp;
        logger = Logger.getLogger(decodeString(prepareChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.SOAPOutgoingInterceptor.ordinal();
    }

    @Override
    protected boolean isSnapshotActive() {
        // always active
        return true;
    }

    @Override
    protected void captureEntry(Object obj, String className, String methodName, Object[] args, Throwable throwable, Object handler, TransactionContext4 s, int position) {
        // Relies on the exit call being the CustomExitPoint that createExitCallState builds; any
        // other ExitCall type here would throw ClassCastException.
        CustomExitPoint ece = (CustomExitPoint) s.getExitCall();
        MethodInvocationDataGathererConfig dcw = DataGathererAdapter.getGathererConfig(ece.getIndex());
        // Config details are logged only at debug level and only when a config was found for this
        // index.
        if (dcw != null && logger.isDebugEnabled()) {
            logger.debug(strings[2]);
            logger.debug(strings[0] + dcw.getGathererType());
            logger.debug(strings[1] + dcw.getPosition());
            logger.debug(strings[0] + dcw.getObjectDataTransformer().getTransformerType());
        }


        // With no config for this exit point's index, nothing is gathered or injected and the call
        // proceeds untouched.
        if (dcw != null) {
            Object dataValue = DataGatherFilter.gatherValue(obj, className, methodName, args, handler, dcw);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4] + dataValue);
            }

            // A null gathered value leaves nothing to carry the header, so injection is skipped.
            if (dataValue != null) {
                // Any Throwable from building or injecting the header is caught here and logged as
                // a warning, so correlation errors never propagate into the intercepted call.
                try {
                    logger.debug(strings[6]);
                    // The header is derived from the transaction context and its current exit
                    // call, then written into the gathered value under the key in strings[5].
                    String s1 = CorrelationHelper.buildCorrelationHeader(s, s.getExitCall());
                    CorrelationInjector.inject(dataValue, strings[5], s1);

                } catch (Throwable t) {
                    t.printStackTrace();
                    logger.warn(strings[3], t);
                }

            }
        }
    }

    /**
     * Entry capture is requested for every position.
     */
    @Override
    protected boolean shouldCaptureEntry(int postition) {
        return true;
    }

    /**
     * Exit is never captured, which is why captureExit can stay empty.
     */
    @Override
    protected boolean shouldCaptureExit(int postition) {
        return false;
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 tc, ExitCallInterceptor interceptor, Object obj, String className, String methodName, Object[] args, int position) {
        // The two nulls mean no extra identifying data is stored; only the interceptor and the
        // position are recorded.
        return new CustomExitPoint(interceptor, null, null, position);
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
    protected void captureExit(ExitCall exitCall, Object obj, String className, String methodName, Object[] args, Throwable throwable, Object handler, SnapshotExitCall priorResult) {
        // empty
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCall) {
        return true;
    }

    @Override
    protected ExitCallResult createHandler(Object obj, String className, String methodName, Object[] args, Throwable throwable, Object handler, ExecutionContext executionContext, ExitCall exitCall) {
        return new EsbExitPoint();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.ESB;
    }

    /**
     * A single-character string is XORed with 18 before decoding; empty and longer strings pass
     * through unchanged.
     */
    private static char[] prepareChars(String string) {
        char[] charArray = string.toCharArray();
        if (charArray.length == 1)
            charArray[0] ^= 18;
        return charArray;
    }

    /**
     * XORs each char in place with a key that cycles every five positions and returns the interned
     * result. For example, index 7 uses the key for 7 % 5 = 2, which is 53. The array passed in is
     * overwritten.
     */
    private static String decodeString(char[] code) {
        int len = code.length;
        char[] encoded = code;
        for (int idx = 0; len > idx; idx++) {
            char[] temp = encoded;
            int pos = idx;
            char c = temp[pos];
            int key;
            switch (idx % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 18;
                    break;
            }
            temp[pos] = (char) (c ^ key);
            len = len;
        }
        return new String(encoded).intern();
    }
}
