/*
 * Intercepts instrumented method calls configured as custom exit points and reports each as one or
 * more external calls of the current transaction. Both hooks go through tryIntercept, which looks
 * up the exit point's configuration, gathers a value from the receiver, arguments or return value
 * in the configured phase, and passes each value to reportExternalCall. That method names the call
 * with resolveCallName, opens and closes it on the demarcator, and hands the call id to the shared
 * dispatcher for correlation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class CustomXmlExitInterceptor extends AbstractInterceptor {
    private static final Logger logger;
    /**
     * Created once in the static block, so every instance shares one correlation dispatcher.
     */
    static CustomExitCallInterceptor dispatcher;
    private static final String[] stringTable = {xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        dispatcher = new CustomExitCallInterceptor();
    }

    public Object onMethodBeginTracked(Object invokedObject, String invokedClass, String invokedMethod, Object[] params, int exitPointId) {
        if (tryIntercept(invokedObject, invokedClass, invokedMethod, params, null, null, false, exitPointId)) {
            return Boolean.TRUE;
        }
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String invokedClass, String invokedMethod, Object[] params, Throwable t, Object state, int exitPointId) {
        // A non-null state means the begin hook already reported this call and returned
        // Boolean.TRUE, so nothing is done; otherwise it tries again with the return value and any
        // thrown exception.
        if (state == null) {
            tryIntercept(invokedObject, invokedClass, invokedMethod, params, returnValue, t, true, exitPointId);
        }
    }

    private boolean tryIntercept(Object invokedObject, String invokedClass, String invokedMethod, Object[] params, Object returnValue, Throwable t, boolean isOnMethodEnd, int exitPointId) {
        // When the flag is set, multi-valued data reports only its first item, and a missing or
        // mismatched configuration goes on to the checks below instead of returning at once.
        int flag = AgentFlags.controlFlag ? 1 : 0;
        TransactionContext2 txContext = TransactionMonitorAgentService.getInstance().getThreadContext();
        // Only intercept inside a transaction that has no exit call in progress
        if (txContext.getTransactionContext() != null && txContext.getTransactionContext().getCurrentExitCall() == null) {
            // With no configuration for this exit point id there is nothing to report.
            ExitCallConfig exitCallConfig = ExitCallConfigRegistry.getConfig(exitPointId);
            if (exitCallConfig != null) {
                MethodInvocationDataGathererConfig dataConfig = exitCallConfig.getDataGathererConfig();
                // Gathering happens in one phase only: if the gatherer type matches the table
                // entry, begin gives false == true and is skipped, while end gives true == true
                // and proceeds with the return value; any other type runs at begin.
                if (isOnMethodEnd == dataConfig.getGathererType().equals(stringTable[14])) {
                    Object data = DataGatherFilter.gatherValue(invokedObject, invokedClass, invokedMethod, params,
                            returnValue, dataConfig);
                    // Only a non-null value on a multi-valued exit point is split; a null value,
                    // or any value on a single-valued exit point, is reported once as it is.
                    if (data != null && exitCallConfig.isMultiValued()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(stringTable[17] + data.getClass().getName());
                        }
                        // Each collection element becomes its own external call under the same
                        // transaction; a list of three items makes three begin/end pairs.
                        if (data instanceof Collection) {
                            for (Object item : (Collection) data) {
                                reportExternalCall(item, exitCallConfig, txContext.getTransactionContext(), invokedObject, invokedClass, invokedMethod, params, t, returnValue);
                                if (flag != 0) {
                                    break;
                                }
                            }
                            return true;
                        }
                        if (data.getClass().isArray()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(stringTable[11] + data.getClass().getName());
                            }
                            Object[] items = (Object[]) data;
                            int length = items.length;
                            int index = 0;
                            while (index < length) {
                                reportExternalCall(items[index], exitCallConfig, txContext.getTransactionContext(), invokedObject, invokedClass, invokedMethod, params, t, returnValue);
                                index++;
                                if (flag != 0) {
                                    break;
                                }
                            }
                            return true;
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug(stringTable[15]);
                        }
                        // A multi-valued exit point whose value is neither a collection nor an
                        // array still reports that value as one call.
                        reportExternalCall(data, exitCallConfig, txContext.getTransactionContext(), invokedObject, invokedClass, invokedMethod, params, t, returnValue);
                        return true;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(stringTable[10] + (data == null ? stringTable[12] : data.getClass().getName()));
                    }
                    reportExternalCall(data, exitCallConfig, txContext.getTransactionContext(), invokedObject, invokedClass, invokedMethod, params, t, returnValue);
                    return true;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(stringTable[7] + (isOnMethodEnd ? stringTable[13] : stringTable[8]) + stringTable[16] + (isOnMethodEnd ? stringTable[8] : stringTable[13]));
                }
            }
            if (flag == 0) {
                return false;
            }
        }
        // Reached when there is no transaction or an exit call is already in progress; both cases
        // only log at debug level and return false.
        if (txContext.getTransactionContext() == null) {
            if (!logger.isDebugEnabled()) return false;
            logger.debug(stringTable[6]);
            if (flag == 0) {
                return false;
            }
        }
        if (txContext.getTransactionContext().getCurrentExitCall() != null && logger.isDebugEnabled()) {
            logger.debug(stringTable[9]);
        }
        return false;
    }

    /**
     * The end call sits in finally, so a failing correlation step still closes the external call
     * that was begun.
     */
    private void reportExternalCall(Object data, ExitCallConfig exitCallConfig, TransactionContext4 txContext, Object invokedObject, String invokedClass, String invokedMethod, Object[] params, Throwable t, Object returnValue) {
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[0] + (data == null ? stringTable[12] : data.getClass().getName()));
        }
        ITransactionDemarcator demarcator = AgentDelegate.getTransactionDemarcator();
        String callName = this.resolveCallName(exitCallConfig, data, invokedObject, invokedClass, invokedMethod, params, t, returnValue);
        // The resolved name is passed as both names, and the returned id is what the dispatcher
        // receives.
        String externalCallId = demarcator.beginExternalCall(callName, callName, false);
        try {
            // The suffix changes only the id handed to the dispatcher; the external call was
            // already begun and returned the plain id.
            if (exitCallConfig.hasCallIdSuffix()) {
                externalCallId = externalCallId + stringTable[1];
            }
            boolean delegated = dispatcher.injectCorrelation(txContext, exitCallConfig.getExitPoint(), data, externalCallId);
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[2] + delegated);
            }
        } finally {
            demarcator.endExternalCall(false, null);
        }
    }

    /**
     * The naming type decides the source: one type returns the fixed name without a prefix,
     * another gathers from the reported data item alone, and any other type gathers from the
     * intercepted invocation.
     */
    private String resolveCallName(ExitCallConfig exitCallConfig, Object data, Object invokedObject, String invokedClass, String invokedMethod, Object[] params, Throwable t, Object returnValue) {
        MethodInvocationDataGathererConfig options = exitCallConfig.getNameGathererConfig();
        String detailName = null;
        if (exitCallConfig.getNamingType().equals(stringTable[3])) {
            return exitCallConfig.getFixedName();
        } else if (exitCallConfig.getNamingType().equals(stringTable[4])) {
            // String.valueOf turns a null gathered value into the text "null", so the name is
            // never null on these paths.
            detailName = String.valueOf(DataGatherFilter.gatherValue(data, null, null, null, null, options));
            // When the control flag is set, the name from the data item is replaced by one
            // gathered from the invocation.
            if (AgentFlags.controlFlag) {
                detailName = String.valueOf(DataGatherFilter.gatherValue(invokedObject, invokedClass, invokedMethod, params, returnValue, options));
            }
        } else {
            detailName = String.valueOf(DataGatherFilter.gatherValue(invokedObject, invokedClass, invokedMethod, params, returnValue, options));
        }
        // Only gathered names get the prefix, because a fixed name has already been returned.
        if (exitCallConfig.getNamePrefix() != null) {
            detailName = exitCallConfig.getNamePrefix() + detailName;
        }
        return detailName;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.CustomXMLExitInterceptor.ordinal();
    }

    public String getName() {
        return stringTable[5];
    }

    public String getDescription() {
        return stringTable[18];
    }

    public int getPriority() {
        return 6003;
    }

    /**
     * Parameters and return values must be passed because gathering and naming read them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    // Decodes an obfuscated string with a repeating five-value XOR key
    private static String xorDecode(char[] chars) {
        int i;
        int length = chars.length;
        char[] encoded = chars;
        for (i = 0; length > i; ++i) {
            char k;
            int c;
            char[] buffer = encoded;
            int index = i;
            k = buffer[index];
            switch (i % 5) {
                case 0: {
                    c = 58;
                    break;
                }
                case 1: {
                    c = 110;
                    break;
                }
                case 2: {
                    c = 63;
                    break;
                }
                case 3: {
                    c = 82;
                    break;
                }
                default: {
                    c = 39;
                }
            }
            buffer[index] = (char)(k ^ c);
        }
        return new String(encoded).intern();
    }

    private static char[] toXorChars(String input) {
        char[] charArray = input.toCharArray();
        if (charArray.length == 1) {
            char[] chars = charArray;
            chars[0] = (char)((long)chars[0] ^ 39);
        }
        return charArray;
    }

}
