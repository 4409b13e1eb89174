package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionNameResolver;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

import java.util.Map;

public class PojoMethodNameResolver implements TransactionNameResolver
{
    public String resolve(EntryPointContext context, Map<String, String> props)
    {

        MethodExecutionEnvironment environment = ((MethodInvocationContext) context).getExecutionEnvironment();
        String name = null;
        if (environment.getInvokedObject() != null) {
            name = ClassNameUtil.getClassName(environment.getInvokedObject().getClass()) + "." 
                    + environment.getMethodName();
        }

        return name;
    }

}
