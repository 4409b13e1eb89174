package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomExitPointInterceptor
        extends ExitCallInterceptor {
    private static final String interceptorDescription = decodeString(prepareChars(""));
    private static final String interceptorName = decodeString(prepareChars(""));
    private static final String[] strings = new String[8];
    private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationMessageChannelExitInterceptor.ordinal();
    private static final Class[] hookParameterTypes = new Class[]{Object.class, Object.class};


    @Override
    protected ExitCall createExitCallState(TransactionContext2 invocationData, ExitCallInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] parameterList, int operationId) {
        Class<?> invokedClass = invokedObject.getClass();
        Class<?> invokedAccessibleInterface = ReflectiveNameResolver.findClass(invokedObject, logger);
        if (invokedClass.getName().contains(strings[0]) || invokedAccessibleInterface != null && !invokedAccessibleInterface.isAssignableFrom(invokedObject.getClass())) {
            return null;
        }
        return new ExitCallContext(interceptor);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    protected boolean isSnapshotActive() {
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCallState) {
        return true;
    }

    @Override
    protected ExitCallResult createHandler(Object invokedObject, String className, String methodName, Object[] parameterList, Throwable capturedThrowable, Object processResult, ExecutionContext executionContext, ExitCall exitCallState) {
        return NoOpExitCall.getInstance();
    }

    @Override
    protected boolean shouldCaptureEntry(int operationId) {
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int operationId) {
        return false;
    }

    @Override
    protected void captureEntry(Object invokedObject, String className, String methodName, Object[] parameterList, Throwable capturedThrowable, Object processResult, TransactionContext4 invocationData, int operationId) {
        Object correlationHeaderSetterHolder;
        String correlationHeader = null;
        try {
            if (null != invocationData) {
                correlationHeader = CorrelationHelper.buildCorrelationHeader(invocationData, invocationData.getCurrentExitCall());
                correlationHeader = correlationHeader + strings[2];
            } else {
                correlationHeader = CorrelationHelper.getDisabledHeader();
            }
            Object correlationCaptureObject = parameterList[0];
            if (null != correlationCaptureObject && null != (correlationHeaderSetterHolder = ReflectionUtil.getFieldValue(correlationCaptureObject, strings[7]))) {
                Object setterObject = ReflectionUtil.invokeGetter(correlationHeaderSetterHolder, strings[1]);
                if (null != setterObject) {
                    ReflectionUtil.invokeMethod(setterObject, strings[3], hookParameterTypes, new Object[]{strings[6], correlationHeader});
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[5] + correlationHeader);
            }
        }
        catch (Throwable t) {
            logger.error(strings[4] + correlationHeader + "", t);
        }
    }

    @Override
    protected void captureExit(ExitCall exitCallState, Object invokedObject, String className, String methodName, Object[] parameterList, Throwable capturedThrowable, Object processResult, SnapshotExitCall traceData) {
        ExitCallContext context = (ExitCallContext)exitCallState;
        traceData.setDetailString(context.getDetail());
        traceData.setExitPointName(context.getDetail());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    private static char[] prepareChars(String input) {
        char[] keychars = input.toCharArray();
        if (keychars.length == 1) {
            char[] cArray = keychars;
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 6);
        }
        return keychars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            char c = chars[i];
            char c2 = (char)(c ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? '\u0006' : 't') : '|') : 'k') : 's'));
            chars[i] = c2;
        }
        return new String(chars).intern();
    }

    static {
        String[] appStrings = strings;
        int index = 0;
        String[] stringArray = appStrings;
        int n = index++;
        stringArray[n] = CustomExitPointInterceptor.decodeString(CustomExitPointInterceptor.prepareChars(""));
        appStrings[index++] = CustomExitPointInterceptor.decodeString(CustomExitPointInterceptor.prepareChars(""));
        appStrings[index++] = CustomExitPointInterceptor.decodeString(CustomExitPointInterceptor.prepareChars(""));
        appStrings[index++] = CustomExitPointInterceptor.decodeString(CustomExitPointInterceptor.prepareChars(""));
        appStrings[index++] = CustomExitPointInterceptor.decodeString(CustomExitPointInterceptor.prepareChars(""));
        appStrings[index++] = CustomExitPointInterceptor.decodeString(CustomExitPointInterceptor.prepareChars(""));
        appStrings[index++] = CustomExitPointInterceptor.decodeString(CustomExitPointInterceptor.prepareChars(""));
        appStrings[index++] = CustomExitPointInterceptor.decodeString(CustomExitPointInterceptor.prepareChars(""));
    }
}
