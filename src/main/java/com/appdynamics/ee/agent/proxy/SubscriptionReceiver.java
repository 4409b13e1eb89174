package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Reads the asynchronous messages that language agents publish on a node's event socket and
 * queues each one for the message processors. The last frame of a message carries it.
 */
class SubscriptionReceiver implements CleanupHook
{
    private final ZMQ.Socket socket;
    private final ArrayBlockingQueue<byte[]> queue;

    SubscriptionReceiver(ZMQ.Socket socket, ArrayBlockingQueue<byte[]> queue)
    {
        this.socket = socket;
        this.queue = queue;
    }

    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                byte[] message = socket.recv(0);
                if (message == null)
                {
                    break;
                }
                while (socket.hasReceiveMore())
                {
                    message = socket.recv(0);
                }
                if (!queue.offer(message))
                {
                    ZmqProxyBridge.logger.warn("Event queue full, message dropped");
                }
            }
        }
        catch (ZMQException e)
        {
            ZmqProxyBridge.logger.info("Event socket closed: " + e);
        }
        socket.close();
    }
}
