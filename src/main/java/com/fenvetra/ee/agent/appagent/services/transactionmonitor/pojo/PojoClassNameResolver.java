package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionNameResolver;
import com.fenvetra.ee.agent.util.AgentRuntimeFlags;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

import java.util.Map;

public class PojoClassNameResolver implements TransactionNameResolver
{
    public String resolve(EntryPointContext context, Map<String, String> props)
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
