/*
 * Turns an intercepted call into a custom exit point for the base exit-call interceptor. When the
 * exit call is a MemberInfo, both the display name and the single identifying property come from
 * its owner and method. Otherwise they come from the invoked method strings passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NoOpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

/**
 * Names an Akka exit call (a message sent to an actor) as a custom exit point: identified by
 * the receiving member's owner and method, shown under the owner's name.
 */
public class CorrelationHeader extends AbstractExitCallInterceptor {

    /**
     * Returns null for every key, so this class supplies no runtime value of its own.
     */
    @Override
    public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object invokedObject) {
        return null;
    }

    /**
     * Also null for every call, so this class gives no key of this form.
     */
    @Override
    public String getOldFashionedCacheKey(ExitCall exitCall, Object invokedObject) {
        return null;
    }

    /**
     * The owner name alone when the exit call is a MemberInfo, otherwise invokedMethod exactly as
     * passed in.
     */
    @Override
    protected String generateDisplayName(Object invokedObject, String invokedMethod, String invokedMethodName,
            Object[] params, Throwable exception, Object result, ExitCall exitCall,
            Map<String, String> identifyingProperties, Map<String, String> contextValues) {
        return exitCall instanceof MemberInfo ? ((MemberInfo) exitCall).getOwnerName() : invokedMethod;
    }

    /**
     * Every exit this class names has this type, whatever kind of exit call it is.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    /**
     * Builds a map with exactly one entry, under NoOpExitCall.customNameKey, whose value is two
     * parts joined by a dot.
     */
    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedMethod,
            String invokedMethodName, Object[] params, Throwable exception, Object result, ExitCall exitCall) {
        Map<String, String> properties = new HashMap<String, String>();
        if (exitCall instanceof MemberInfo) {
            MemberInfo member = (MemberInfo) exitCall;
            // For example, owner Worker and method receive give Worker.receive.
            properties.put(NoOpExitCall.customNameKey, member.getOwnerName() + '.' + member.getMethodName());
        } else {
            // Without a MemberInfo, the two invoked strings are joined the same way, so Foo and
            // bar give Foo.bar.
            properties.put(NoOpExitCall.customNameKey, invokedMethod + '.' + invokedMethodName);
        }
        return properties;
    }
}
