/*
 * Names a POJO transaction as the invoked object's class name, a dot and the method name; for
 * example, class text OrderService with method place gives OrderService.place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

import java.util.Map;

public class PojoMethodNameResolver implements NamingScheme
{
    /**
     * The context must be a MethodInvocationContext; when there is no invoked object, the result
     * is null.
     */
    public String format(TransactionContext4 context, Map<String, String> props)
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
