package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.BTDetails;
import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;
import appdynamics.pb.PHPAgentProtobufs.CustomMetric;
import appdynamics.pb.PHPAgentProtobufs.ExceptionInfo;
import appdynamics.pb.PHPAgentProtobufs.InstanceTrackingInfo;
import appdynamics.pb.PHPAgentProtobufs.ProcessSnapshot;
import appdynamics.pb.PHPAgentProtobufs.SelfReResolution;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

/**
 * The calls that a node's sockets hand to the agent-proxy service: the synchronous requests
 * answered by the connection workers and the asynchronous reports taken by the message processors.
 * The kernel starts it as a service of the node.
 */
public interface ProxyServiceHandle extends Service
{
    BTInfoResponse processBTInfoRequest(BTInfoRequest btInfoReq);

    byte[] getConfig(ConfigRequest configRequest);

    void processBTDetails(BTDetails btDetails);

    void processSelfBackendReResolution(SelfReResolution selfBackendReResolution);

    void processProcSnapshot(ProcessSnapshot procSnapshot);

    void processAppException(ExceptionInfo appException);

    void processInstanceTrackingData(InstanceTrackingInfo instanceData);

    void processCustomMetric(CustomMetric customMetric);
}
