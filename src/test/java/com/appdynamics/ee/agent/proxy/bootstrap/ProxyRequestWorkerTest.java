/*
 * Checks that a ProxyRequestWorker serving a ZeroMQ REP socket still answers a StartNodeRequest it
 * cannot act on. The worker is bound over inproc and run on its own thread, and the test talks to
 * it through a REQ socket from the same context. It sends an empty first frame and then the
 * serialized request, and expects the reply in the same two-frame shape.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import static org.junit.Assert.assertEquals;

import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;
import appdynamics.pb.PHPAgentProtobufs.StartNodeResponse;

import org.junit.Test;
import org.zeromq.ZMQ;

public class ProxyRequestWorkerTest
{
    @Test
    public void aStartNodeRequestThatStartsNoNodeIsStillAnswered() throws Exception
    {
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket control = context.socket(ZMQ.REP);
        control.bind("inproc://proxy-control");
        Thread worker = new Thread(new ProxyRequestWorker(control));
        // Daemon, because the test never stops or joins the worker, so its thread cannot keep the
        // JVM alive.
        worker.setDaemon(true);
        worker.start();

        ZMQ.Socket agent = context.socket(ZMQ.REQ);
        // With a five-second receive timeout, a worker that never replies fails the test instead
        // of hanging it.
        agent.setReceiveTimeOut(5000);
        agent.connect("inproc://proxy-control");
        StartNodeRequest start = StartNodeRequest.newBuilder().setControllerHost("localhost").setControllerPort(8090)
                .setAppName("app").setTierName("tier").setNodeName("node").setSslEnabled(false)
                .setHttpProxyPort(0).setRequestPort(10102).setReportingPort(10103).build();
        agent.send(new byte[0], ZMQ.SNDMORE);
        agent.send(start.toByteArray(), 0);

        // no proxy environment was created, so the node cannot start: the reply is the fallback one
        assertEquals(0, agent.recv(0).length);
        StartNodeResponse response = StartNodeResponse.parseFrom(agent.recv(0));
        assertEquals(false, response.hasConfigResponse());
        assertEquals(true, response.hasDataSocketDirPath());
    }
}
