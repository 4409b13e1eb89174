package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.NioHttpRequestTransaction;
import com.fenvetra.ee.agent.util.MethodResults;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ApacheHttpNioInterceptor
        extends ServletInterceptor {

    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static final Logger logger;
    private static final String[] lookupStrings;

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
    protected Object getRequest(Object[] params) {
        Object request5 = null;
        if (params != null && params.length > 0) {
            request5 = this.getFieldValue(params[0]);
        }
        return request5;
    }

    @Override
    protected Object getResponse(Object[] params) {
        return null;
    }

    @Override
    protected boolean isBackendDisabled() {
        return false;
    }

    @Override
    protected HttpRequestData createRequestTransaction(TransactionContext2 context, Object request, Object response, String uri) {
        return ((NioHttpRequestTransaction)context.get(NioHttpRequestTransaction.class)).init(request, response, uri);
    }

    @Override
    public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] params, int operation) {

        boolean tracking = false;
        try {
            if (params != null && params.length > 0) {
                Object httpRequest = this.getFieldValue(params[0]);
                Object[] requestURI = (Object[])ReflectionUtil.invokeMethod(httpRequest, lookupStrings[5], ReflectionFlags.NO_PARAMETER_TYPES, ReflectionFlags.NO_ARGUMENTS);
                Object httpMethod = ReflectionUtil.getFieldValue(httpRequest, lookupStrings[2]);
                if (logger.isDebugEnabled()) {
                    logger.debug(lookupStrings[3] + httpMethod);
                }
                if (httpMethod != null && httpMethod instanceof String) {
                    String method5 = (String)httpMethod;
                    tracking = TransactionMonitor.getInstance().isTrackedMethod(method5);
                }
            }
        } catch (ReflectionException e) {
            logger.error(lookupStrings[4], e);
        }
        return MethodResults.wrap(super.onMethodBeginTracked(object, className, methodName, params, operation), tracking);
    }

    @Override
    protected boolean isExplicitlyEnabled(Object object, String className, String methodName, Object[] params) {
        String header = TransactionMonitor.getInstance().initializeTransactionReporter().getCorrelationHeader();
        return StringUtils.isEmpty(header);
    }

    private Object getFieldValue(Object object) {
        Object fieldValue = null;
        try {
            fieldValue = ReflectionUtil.getDeclaredFieldValue(object, lookupStrings[1]);
        } catch (ReflectionException e) {
            logger.error(lookupStrings[0], e);
        }
        return fieldValue;
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            chars[i] = (char)(chars[i] ^ ("\u0003\u0018\t\u001b\n".toCharArray())[i % 5]);
        }
        return new String(chars).intern();
    }

    static {
        lookupStrings = new String[]{
            ApacheHttpNioInterceptor.decodeString("".toCharArray()),
            ApacheHttpNioInterceptor.decodeString("".toCharArray()),
            ApacheHttpNioInterceptor.decodeString("".toCharArray()),
            ApacheHttpNioInterceptor.decodeString("".toCharArray()),
            ApacheHttpNioInterceptor.decodeString("".toCharArray()),
            ApacheHttpNioInterceptor.decodeString("".toCharArray())};

        name = ApacheHttpNioInterceptor.decodeString("".toCharArray());

        description = ApacheHttpNioInterceptor.decodeString("".toCharArray());

        interceptorId = FastInterceptorClassRegistry.Id.ApacheHttpNioInterceptor.ordinal();
        logger = Logger.getLogger(name);
    }

}
