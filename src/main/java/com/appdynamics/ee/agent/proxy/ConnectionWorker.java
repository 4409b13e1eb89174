package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.SyncMessage;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Answers the synchronous requests of language agents. It connects to the node's request
 * socket under its own name, announces itself with an empty frame, and then takes the requests
 * that the response sender routes to it: the asking peer's identity, an empty frame and a
 * {@link SyncMessage}. Each reply is queued for the response sender.
 */
class ConnectionWorker implements CleanupHook
{
    private final ZMQ.Context context;
    private final String url;
    private final String name;

    ConnectionWorker(ZMQ.Context context, String url, String name)
    {
        this.context = context;
        this.url = url;
        this.name = name;
    }

    @Override
    public void run()
    {
        ZMQ.Socket socket = context.socket(ZMQ.DEALER);
        try
        {
            socket.setIdentity(name.getBytes());
            socket.connect(url);
            socket.send(ZmqProxyBridge.getEmptyBytes(), 0);
            while (true)
            {
                byte[] peer = socket.recv(0);
                if (peer == null)
                {
                    break;
                }
                socket.recv(0);
                byte[] request = socket.recv(0);
                try
                {
                    ZmqProxyBridge.getEventQueue().put(new ProxyMessage(peer, answer(ZmqProxyBridge.service, request)));
                }
                catch (InterruptedException e)
                {
                    break;
                }
                catch (Exception e)
                {
                    ZmqProxyBridge.logger.error("Request failed in " + name, e);
                }
            }
        }
        catch (ZMQException e)
        {
            ZmqProxyBridge.logger.info("Request socket closed: " + e);
        }
        socket.close();
    }

    /** The serialized reply to one request; an empty reply where the service answers nothing. */
    static byte[] answer(ProxyServiceHandle service, byte[] request) throws Exception
    {
        SyncMessage message = SyncMessage.parseFrom(request);
        if (message.getType() == SyncMessage.Type.CONFIG_REQUEST)
        {
            return service.getConfig(message.getConfigRequest());
        }
        BTInfoResponse response = service.processBTInfoRequest(message.getBtInfoRequest());
        return response == null ? ZmqProxyBridge.getEmptyBytes() : response.toByteArray();
    }
}
