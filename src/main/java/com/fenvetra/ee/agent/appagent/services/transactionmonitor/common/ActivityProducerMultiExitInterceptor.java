package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class ActivityProducerMultiExitInterceptor extends AbstractInterceptor {
    private static final String[] messages;
    private static final Logger logger;
    public static final String interceptorDescription;
    public static final String interceptorName;

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int ruleIndex) {
        try {
            if (CustomActivityHelper.isInstrumentedThread()) {
                return null;
            }
            InstrumentationRuleSet ruleSet = CustomActivityHelper.findInterceptorAt(ruleIndex);
            if (!CustomActivityHelper.checkActivityRules(ruleSet.getEntryConditions(), invokedObject, className, methodName, params, null, null)) {
                return null;
            }
            if (!ruleSet.runsOnMethodEnd()) {
                this.recordExitCalls(invokedObject, className, methodName, params, null, null, ruleIndex, ruleSet);
            }
        }
        catch (Throwable error) {
            logger.error(messages[0], error);
        }
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state, int ruleIndex) {
        try {
            if (CustomActivityHelper.isInstrumentedThread()) {
                return;
            }
            InstrumentationRuleSet ruleSet = CustomActivityHelper.findInterceptorAt(ruleIndex);
            if (!CustomActivityHelper.checkActivityRules(ruleSet.getEntryConditions(), invokedObject, className, methodName, params, null, null)) {
                return;
            }
            if (ruleSet.runsOnMethodEnd()) {
                this.recordExitCalls(invokedObject, className, methodName, params, returnValue, thrown, ruleIndex, ruleSet);
            }
        }
        catch (Throwable error) {
            logger.error(messages[0], error);
        }
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProducerMultiExitInterceptorId();
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    // Gathers a collection or array from the invocation and records an exit call for each gathered element
    private boolean recordExitCalls(Object invokedObject, String className, String methodName, Object[] params, Object returnValue, Throwable thrown, int ruleIndex, InstrumentationRuleSet ruleSet) throws ClassNotFoundException, ReflectionException2 {
        int endCallResult = AgentFlags.iterationGuard;
        TransactionContext4 transaction = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
        if (null != transaction) {
            if (TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall() != null) {
                return false;
            }
            Object gatheredValue = DataGatherFilter.gatherValue(invokedObject, className, methodName, params, returnValue, ruleSet.getCollectionGatherer());
            if (null != gatheredValue) {
                if (gatheredValue instanceof Collection<?>) {
                    Collection elements = (Collection)gatheredValue;
                    for (Object element : elements) {
                        Object elementValue = DataGatherFilter.gatherValue(element, className, methodName, params, returnValue, ruleSet.getElementGatherer());
                        if (null != elementValue) {
                            this.recordExitCall(elementValue, ruleSet, transaction, invokedObject, className, methodName, params, thrown, returnValue, ruleIndex);
                        }
                        if (endCallResult != 0) break;
                    }
                    return true;
                }
                if (ClassLoaders.isArrayType(gatheredValue.getClass())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[4] + ReflectionUtil.describe(gatheredValue));
                    }
                    Object[] elements = (Object[])gatheredValue;
                    int length = elements.length;
                    int index = 0;
                    while (index < length) {
                        Object element = elements[index];
                        Object elementValue = DataGatherFilter.gatherValue(element, className, methodName, params, returnValue, ruleSet.getElementGatherer());
                        if (null != elementValue) {
                            this.recordExitCall(elementValue, ruleSet, transaction, invokedObject, className, methodName, params, thrown, returnValue, ruleIndex);
                        }
                        if (endCallResult != 0) break;
                        ++index;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void recordExitCall(Object gathered, InstrumentationRuleSet ruleSet, TransactionContext4 transaction, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int ruleIndex) throws ClassNotFoundException, ReflectionException2 {
        boolean debugEnabled = logger.isDebugEnabled();
        if (debugEnabled) {
            logger.debug(messages[3] + gathered);
        }
        ITransactionDemarcator demarcator = TransactionMonitorAgentService.getDemarcator();
        String exitCallName = this.buildExitCallName(ruleSet, gathered, invokedObject, className, methodName, params, thrown, returnValue);
        if (debugEnabled) {
            logger.debug(messages[2] + exitCallName);
        }
        if (!CustomActivityHelper.checkActivityRules(ruleSet.getExitConditions(), invokedObject, className, methodName, params, thrown, returnValue)) {
            if (debugEnabled) {
                logger.debug(messages[1]);
            }
            return;
        }
        String exitCallId = demarcator.beginExternalCall(exitCallName, exitCallName, false);
        try {
            CustomActivityHelper.applyExitArgs(gathered, exitCallId, ruleSet, logger);
        }
        finally {
            demarcator.endExternalCall(false, null);
        }
    }

    private String buildExitCallName(InstrumentationRuleSet ruleSet, Object gathered, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue) {
        int endCallResult = AgentFlags.iterationGuard;
        String name = null;
        MethodInvocationDataGathererConfig[] configs = ruleSet.getNameGathererConfigs();
        if (null != configs) {
            Object source = ruleSet.isNameFromElement() ? gathered : invokedObject;
            StringBuilder builder = new StringBuilder();
            int index = 0;
            while (index < configs.length) {
                String part = DataGatherFilter.gatherString(source, className, methodName, params, returnValue, configs[index]);
                if (StringUtils.isNotEmpty(part)) {
                    if (builder.length() > 0) {
                        builder.append("");
                    }
                    builder.append(part);
                }
                if (endCallResult != 0) break;
                ++index;
            }
            name = builder.toString();
        }
        if (StringUtils.isEmpty(name)) {
            name = messages[5];
        }
        return name;
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 0x44);
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-character key
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for (int index = 0; length > index; ++index) {
            buffer[index] = (char)(buffer[index] ^ (index % 5 == 4 ? 'D' : (index % 5 == 3 ? '\n' : (index % 5 == 2 ? '\u0006' : (index % 5 == 1 ? ':' : 'z')))));
        }
        return new String(buffer).intern();
    }

    static {
        String[] values = new String[6];
        interceptorName = ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars(""));
        interceptorDescription = ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars(""));
        values[0] = ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars(""));
        values[1] = ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars(""));
        values[2] = ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars(""));
        values[3] = ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars(""));
        values[4] = ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars(""));
        values[5] = ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars(""));
        messages = values;
        logger = Logger.getLogger(ActivityProducerMultiExitInterceptor.decodeString(ActivityProducerMultiExitInterceptor.decodeChars("")));
    }
}
