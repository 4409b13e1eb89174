/*
 * Supplies the naming of a webMethods broker exit call to the generic exit-call interceptor base:
 * a display name and a one-entry identifying-properties map, both built from ownerName. The
 * runtime value and the old-fashioned cache key are null here, so neither adds to the identity.
 * ownerName prefers the class of the event that a WebMethodsBrokerExitCall carries and otherwise
 * uses the invokedMethod string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NoOpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

/**
 * Names a webMethods broker exit call as a custom exit point: identified and shown by the class of
 * the event sent (the broker client's class when the event is unknown) and the sending method.
 */
public class WebMethodsBrokerExitHandler extends AbstractExitCallInterceptor {

    @Override
    public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object invokedObject) {
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(ExitCall exitCall, Object invokedObject) {
        return null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String invokedMethod, String invokedMethodName,
            Object[] params, Throwable exception, Object result, ExitCall exitCall,
            Map<String, String> identifyingProperties, Map<String, String> contextValues) {
        return ownerName(invokedMethod, exitCall);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedMethod,
            String invokedMethodName, Object[] params, Throwable exception, Object result, ExitCall exitCall) {
        Map<String, String> properties = new HashMap<String, String>();
        // The custom name is the owner, a dot and the method name. An event of class a.b.Evt sent
        // by publish gives a.b.Evt.publish. With no event, the invokedMethod string takes the
        // place of the class.
        properties.put(NoOpExitCall.customNameKey, ownerName(invokedMethod, exitCall) + '.' + invokedMethodName);
        return properties;
    }

    private static String ownerName(String invokedClass, ExitCall exitCall) {
        // Any other ExitCall type, or a null event, falls back to the passed string. The null
        // check keeps getClass from being called on null.
        if (exitCall instanceof WebMethodsBrokerExitCall && ((WebMethodsBrokerExitCall) exitCall).getEvent() != null) {
            return ((WebMethodsBrokerExitCall) exitCall).getEvent().getClass().getName();
        }
        return invokedClass;
    }
}
