/*
 * Names a POJO transaction by the short class name that ClassNameUtil.getSimpleName gives for the
 * runtime class of the invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.util.AgentRuntimeFlags;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

import java.util.Map;

public class PojoSimpleClassNameResolver implements NamingScheme
{
    /**
     * The context must be a MethodInvocationContext, or the cast throws. When there is no invoked
     * object, the method returns null, and a nonzero secondResolverCounter increments
     * firstResolverCounter.
     */
    public String format(TransactionContext4 context, Map<String, String> props)
    {
        int counter = AgentRuntimeFlags.firstResolverCounter;
        MethodExecutionEnvironment environment = ((MethodInvocationContext) context).getExecutionEnvironment();
        String simpleClassName = null;
        if (environment.getInvokedObject() != null) {
            simpleClassName =
                ClassNameUtil.getSimpleName(environment.getInvokedObject().getClass());
        } else if (AgentRuntimeFlags.secondResolverCounter != 0) {
            counter++;
            AgentRuntimeFlags.firstResolverCounter = counter;
        }
        return simpleClassName;
    }
}
