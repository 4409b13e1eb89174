/*
 * Plays the agent side of the proxy protocol over ZeroMQ: one start-node exchange on the control
 * socket, then three rounds, each a BT info request and reply on the request socket followed by BT
 * details published on the reporting socket. The node is asked to use the same request and
 * reporting ports that the client then connects to, so the start reply comes before those sockets
 * are used.
 */
package com.fenvetra.example.proxy;

import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs.ASyncMessage;
import appdynamics.pb.PHPAgentProtobufs.BTDetails;
import appdynamics.pb.PHPAgentProtobufs.BTIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BTInfo;
import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;
import appdynamics.pb.PHPAgentProtobufs.StartNodeResponse;
import appdynamics.pb.PHPAgentProtobufs.SyncMessage;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredBT;

import com.google.protobuf.ByteString;

import org.zeromq.ZMQ;

/**
 * Does a language agent's part against a running proxy: asks the control socket to start a node,
 * then sends BT info requests on the node's request socket and publishes the BT details on its
 * reporting socket, printing each reply.
 *
 * Arguments: control port, request port, reporting port, controller port (all on localhost).
 */
public class ProxyClient
{
    public static void main(String[] args) throws Exception
    {
        int controlPort = args.length > 0 ? Integer.parseInt(args[0]) : 10101;
        int requestPort = args.length > 1 ? Integer.parseInt(args[1]) : 10102;
        int reportingPort = args.length > 2 ? Integer.parseInt(args[2]) : 10103;
        int controllerPort = args.length > 3 ? Integer.parseInt(args[3]) : 8090;
        ZMQ.Context context = ZMQ.context(1);

        ZMQ.Socket control = context.socket(ZMQ.REQ);
        control.connect("tcp://127.0.0.1:" + controlPort);
        StartNodeRequest start = StartNodeRequest.newBuilder().setControllerHost("127.0.0.1")
                .setControllerPort(controllerPort).setAppName("example-app").setTierName("example-tier")
                .setNodeName("example-node").setSslEnabled(false)
                .setRequestPort(requestPort).setReportingPort(reportingPort).build();
        // The start request goes out as two frames, an empty one and then the encoded request, and
        // the reply is read the same way: the first frame is dropped and only the second is
        // parsed.
        control.send(new byte[0], ZMQ.SNDMORE);
        control.send(start.toByteArray(), 0);
        control.recv(0);
        System.out.println("StartNodeResponse:\n" + StartNodeResponse.parseFrom(control.recv(0)));

        ZMQ.Socket requests = context.socket(ZMQ.REQ);
        requests.connect("tcp://127.0.0.1:" + requestPort);
        ZMQ.Socket reports = context.socket(ZMQ.PUB);
        reports.connect("tcp://127.0.0.1:" + reportingPort);
        // Connecting is asynchronous, and a PUB socket drops what it sends while no peer is
        // attached, so this pause lets both connections come up before the first round.
        Thread.sleep(500);

        for (int i = 1; i <= 3; i++)
        {
            // Request IDs run 1 to 3 while the message ID stays 1; each request names an
            // unregistered BT by entry point type and internal name.
            BTInfoRequest info = BTInfoRequest.newBuilder().setRequestID(i).setMessageID(1)
                    .setBtIdentifier(BTIdentifier.newBuilder().setType(BTIdentifier.Type.UNREGISTERED)
                            .setUnregisteredBT(UnRegisteredBT.newBuilder().setBtInfo(BTInfo.newBuilder()
                                    .setEntryPointType(EPType.EntryPointType.PYTHON_WEB)
                                    .setInternalName(ByteString.copyFromUtf8("/checkout")))))
                    .build();
            requests.send(SyncMessage.newBuilder().setType(SyncMessage.Type.BT_INFO_REQUEST)
                    .setBtInfoRequest(info).build().toByteArray(), 0);
            // A REQ socket must alternate send and receive, so each reply is read before the next
            // request; it is parsed as a bare BTInfoResponse, not a wrapper message.
            System.out.println("BTInfoResponse " + i + ":\n" + BTInfoResponse.parseFrom(requests.recv(0)));

            // The details embed the same request, which ties them to the reply just read; time
            // taken runs 100, 200, 300 over the rounds.
            BTDetails details = BTDetails.newBuilder().setBtInfoRequest(info)
                    .setBtInfoState(BTDetails.BTInfoState.RESPONSE_RECEIVED)
                    .setBtMetrics(BTMetrics.newBuilder().setTimestamp(System.currentTimeMillis())
                            .setTimeTaken(100 * i).setIsError(false))
                    .build();
            reports.send(ASyncMessage.newBuilder().setType(ASyncMessage.Type.BT_DETAILS)
                    .setBtDetails(details).build().toByteArray(), 0);
            System.out.println("BTDetails " + i + " sent");
        }
        // Gives the last published details time to leave before the sockets close.
        Thread.sleep(500);
        control.close();
        requests.close();
        reports.close();
        // Terminating the context waits for its sockets, so all three are closed first.
        context.term();
    }
}
