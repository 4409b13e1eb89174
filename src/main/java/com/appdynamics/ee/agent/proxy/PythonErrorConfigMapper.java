package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;
import appdynamics.pb.PHPAgentProtobufs.BackendIdentifier;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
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
}
