/*
 * Names a POJO transaction by the class name that ClassNameUtil.getClassName gives for the runtime
 * class of the invoked object, so a subclass instance is named by its own class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.util.AgentRuntimeFlags;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

import java.util.Map;

public class PojoClassNameResolver implements NamingScheme
{
    /**
     * The context must be a MethodInvocationContext, or the cast throws. When there is no invoked
     * object, the method returns null, and a nonzero firstResolverCounter increments
     * secondResolverCounter.
     */
    public String format(TransactionContext4 context, Map<String, String> props)
    {
        int counter = AgentRuntimeFlags.firstResolverCounter;
        MethodExecutionEnvironment environment = ((MethodInvocationContext) context).getExecutionEnvironment();
        String className = null;
        if (environment.getInvokedObject() != null) {
            className = ClassNameUtil.getClassName(environment.getInvokedObject().getClass());
        } else if (counter != 0) {
            int secondCounter = AgentRuntimeFlags.secondResolverCounter;
            secondCounter++;
            AgentRuntimeFlags.secondResolverCounter = secondCounter;
        }
        return className;
    }
}
