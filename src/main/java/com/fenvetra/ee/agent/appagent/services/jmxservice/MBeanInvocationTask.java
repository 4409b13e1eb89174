/*
 * Runs one JMX operation, described by an MBeanExecuteOperation, on the MBean servers that
 * JmxOperationHandler returns for the object name's domain. It wraps the outcome in an
 * MBeanOperationResult. Success has error flag false and the last invocation's result as text.
 * Failure has flag true and a message built from the operation and the exception. The result is
 * also kept in a field that getResult reads after call. AgentFlags.active decides whether only the
 * first server is invoked.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.util.javaspecific.AgentCallable;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

class MBeanInvocationTask implements AgentCallable<MBeanOperationResult>
{

    MBeanOperationResult getResult()
    {
        return result;
    }

    public MBeanOperationResult call()
    {
        // Read once per call, so a change to AgentFlags.active made while the loop runs does not
        // affect this call.
        boolean stopAfterFirst = AgentFlags.active != 0;
        try
        {
            // A malformed name throws here. The catch below turns that into an error result.
            ObjectName objectName = new ObjectName(operation.getObjectName());
            Set<MBeanServer> servers = JmxOperationHandler.getServersStatic(owner, objectName.getDomain());
            Object opResult = null;
            MBeanServer server;
            // With an empty server set the loop never runs, opResult stays null, and the call
            // reports success with an empty string.
            for (Iterator<MBeanServer> i = servers.iterator(); i.hasNext(); )
            {
                server = i.next();
                // Params and signature are fetched and converted again for each server, so every
                // invocation gets its own converted arguments.
                Object params[] = operation.getParams();
                String signature[] = operation.getSignature();
                // Null params or signature are replaced with empty arrays, so convertArguments and
                // invoke receive zero-length arrays.
                if (null == params)
                {
                    params = JmxOperationHandler.getEmptyObjects();
                }
                if (null == signature)
                {
                    signature = JmxOperationHandler.getEmptyStrings();
                }
                params = JmxAttributeCollector.convertArguments(signature, params);
                // When stopAfterFirst is false, every server is invoked and only the last return
                // value is kept. An exception from any server ends the loop, and earlier
                // invocations are not undone.
                opResult = server.invoke(objectName, operation.getOperationName(), params, signature);
                if (stopAfterFirst)
                {
                    break;
                }
            }

            // A null return becomes "" instead of the text "null".
            String opResultStr = null != opResult ? opResult.toString() : "";
            result = new MBeanOperationResult(false, opResultStr);
            return result;
        }
        catch (Throwable t)
        {
            result = new MBeanOperationResult(true, strings[0] + operation + strings[2] + t.getMessage());
            JmxOperationHandler.getLogger().error(strings[1] + operation, t);
            if (AgentFlags.mode != 0)
            {
                // Toggles the flag when AgentFlags.mode is nonzero. For example, if active was 1
                // at the start, stopAfterFirst was true and active becomes 0; if it was 0, it
                // becomes 1.
                AgentFlags.active = stopAfterFirst ? 0 : 1;
            }
            return result;
        }
    }

    private MBeanOperationResult result;

    private MBeanExecuteOperation operation;

    final JmxOperationHandler owner;
    static {
        String values[] = new String[3];
        char first[] = "".toCharArray();

        for (int i = 0; i < first.length; ++i)
        {
            int idx = i % 5;
            first[i] ^= (char) (idx == 0 ? 96 : idx == 1 ? 34 : idx == 2 ? 120 : idx == 3 ? 40 : 14);
        }

        values[0] = (new String(first)).intern();
        char second[] = "".toCharArray();

        for (int i = 0; i < second.length; ++i)
        {
            int idx = i % 5;
            second[i] ^= (char) (idx == 0 ? 96 : idx == 1 ? 34 : idx == 2 ? 120 : idx == 3 ? 40 : 14);
        }

        values[1] = (new String(second)).intern();
        char third[] = "".toCharArray();

        for (int i = 0; i < third.length; ++i)
        {
            int idx = i % 5;
            third[i] ^= (char) (idx == 0 ? 96 : idx == 1 ? 34 : idx == 2 ? 120 : idx == 3 ? 40 : 14);
        }

        values[2] = (new String(third)).intern();
        strings = values;
    }

    public MBeanInvocationTask(JmxOperationHandler owner, MBeanExecuteOperation operation)
    {
        // The field is set to null and then to the argument. result stays null until call has run.
        this.operation = null;
        this.owner = owner;
        this.operation = operation;
        result = null;

    }
    private static final String strings[];
}
