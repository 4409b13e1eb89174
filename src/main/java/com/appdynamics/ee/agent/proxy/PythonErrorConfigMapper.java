package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;
import appdynamics.pb.PHPAgentProtobufs.BackendIdentifier;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotBTCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns what a language agent reports in protobuf into the agent's own types.
 */
class PythonErrorConfigMapper
{
    static TransactionEntryPointType toEntryPointType(EPType.EntryPointType entryPointType)
    {
        return TransactionEntryPointType.valueOf(entryPointType.name());
    }

    static ExitCallInfo toExitCallInfo(PHPAgentProtobufs.ExitCallInfo info)
    {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (Common.NameValuePair property : info.getIdentifyingPropertiesList())
        {
            properties.put(property.getName(), property.getValue());
        }
        ExitCallInfo exitCallInfo = new ExitCallInfo(TransactionExitPointType.valueOf(info.getExitPointType()),
                info.hasExitPointSubtype() ? info.getExitPointSubtype() : null, properties);
        if (info.hasDisplayName())
        {
            exitCallInfo.setDisplayName(info.getDisplayName());
        }
        return exitCallInfo;
    }

    /** The exit point type of a backend: a registered one names it, an unregistered one's exit call holds it. */
    static TransactionExitPointType toExitPointType(BackendIdentifier identifier)
    {
        if (identifier.getType() == BackendIdentifier.Type.REGISTERED)
        {
            return TransactionExitPointType.valueOf(identifier.getExitPointType());
        }
        return TransactionExitPointType.valueOf(identifier.getUnregisteredBackend().getExitCallInfo().getExitPointType());
    }

    /** The file name of a call element without its directories. */
    static String formatFileName(String fileName)
    {
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

    /** The error detection rules of the controller as the Python agent reads them. */
    static PHPAgentProtobufs.ErrorConfig.Builder map(PythonErrorConfiguration config)
    {
        PHPAgentProtobufs.ErrorConfig.Builder builder = PHPAgentProtobufs.ErrorConfig.newBuilder().setDetectErrors(true);
        if (config.getIgnoreExceptions() != null)
        {
            builder.addAllIgnoredExceptions(Arrays.asList(config.getIgnoreExceptions()));
        }
        if (config.getIgnoreExceptionMsgPatterns() != null)
        {
            for (StringMatch pattern : config.getIgnoreExceptionMsgPatterns())
            {
                builder.addIgnoredMessages(pattern.getMatchPattern());
            }
        }
        return builder;
    }

    /** The business transactions that ran in a process while its snapshot was taken. */
    static ProcessSnapshotBTCall[] toBtCalls(List<PHPAgentProtobufs.BTCall> btCalls)
    {
        ProcessSnapshotBTCall[] calls = new ProcessSnapshotBTCall[btCalls.size()];
        for (int i = 0; i < calls.length; i++)
        {
            PHPAgentProtobufs.BTCall btCall = btCalls.get(i);
            calls[i] = new ProcessSnapshotBTCall(btCall.getBtID(), btCall.getRequestID(), btCall.getCount());
        }
        return calls;
    }

    /** The call chain that a correlated request arrived through: one hop for each component it passed. */
    static ThreadSafeList<ExitPointEntry> toExitPoints(PHPAgentProtobufs.Correlation correlation)
    {
        ThreadSafeList<ExitPointEntry> exitPoints = new ThreadSafeList<ExitPointEntry>();
        for (Long componentId : correlation.getComponentIdsList())
        {
            exitPoints.add(new ExitPointEntry(String.valueOf(componentId), null));
        }
        return exitPoints;
    }
}
