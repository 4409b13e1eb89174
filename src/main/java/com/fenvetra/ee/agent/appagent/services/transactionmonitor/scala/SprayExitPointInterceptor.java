package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SprayExitPointInterceptor extends AbstractHttpInterceptor {
    private static final Logger log;

    private final ExitCallFilter callNameResolver = new CorrelationHeaderBuilder();

    private static final String interceptorName;
    private static final int interceptorId;
    private static final String interceptorDescription;
    private static final String nullArgMessage;

    static {
        nullArgMessage = decodeString(encodeChars(""));
        interceptorDescription = decodeString(encodeChars(""));
        interceptorName = decodeString(encodeChars(""));
        log = Logger.getLogger(decodeString(encodeChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.SprayExitPointInterceptor.ordinal();
    }

    @Override
    public int getInterceptorId() {
        return SprayExitPointInterceptor.interceptorId;
    }

    @Override
    public String getName() {
        return SprayExitPointInterceptor.interceptorName;
    }

    @Override
    public String getDescription() {
        return SprayExitPointInterceptor.interceptorDescription;
    }

    @Override
    protected boolean requiresBackend(final ExitCall call) {
        return true;
    }

    @Override
    protected boolean shouldCaptureEntry(int sampler) {
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int skipper) {
        return false;
    }

    @Override
    protected boolean shouldCollectDetails() {
        return true;
    }

    @Override
    protected HttpIdentity createEndpoint(final Object instance, final String className, final String methodName, final Object[] params) {
        Object o = RequestInfoExtractor.getFirstArgument(SprayExitPointInterceptor.log, params);
        if (o == null) {
            SprayExitPointInterceptor.log.debug(SprayExitPointInterceptor.nullArgMessage);
            return null;
        }
        return RequestInfoExtractor.buildTransactionInfo(SprayExitPointInterceptor.log, o);
    }

    @Override
    protected void captureEntry(final Object instance, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object returnValue, final TransactionContext4 transactionContext, int transactionContextReporter) {
        Object o = RequestInfoExtractor.getFirstArgument(SprayExitPointInterceptor.log, params);
        String correlationString = this.callNameResolver.buildCorrelationString(transactionContext);
        RequestInfoExtractor.setTargetField(SprayExitPointInterceptor.log, o, correlationString);
    }


    @Override
    protected void captureExit(final ExitCall exitCallState, final Object instance, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object returnValue, final SnapshotExitCall snapshotExitCall) {

    }

    private static char[] encodeChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '\u0007';
        }
        return chars;
    }

    private static String decodeString(final char[] chars) {
        char[] encrypted = chars;
        int len = encrypted.length;
        for (int index = 0; len > index; ++index) {
            char[] tab = encrypted;
            int idx = index;
            char cypher = tab[idx];
            char secret;
            switch (index % 5) {
                case 0: {
                    secret = '^';
                    break;
                }
                case 1: {
                    secret = 'h';
                    break;
                }
                case 2: {
                    secret = '\r';
                    break;
                }
                case 3: {
                    secret = '`';
                    break;
                }
                default: {
                    secret = '\u0007';
                    break;
                }
            }

            tab[idx] = (char) (cypher ^ secret);
        }
        return new String(encrypted).intern();
    }
}
