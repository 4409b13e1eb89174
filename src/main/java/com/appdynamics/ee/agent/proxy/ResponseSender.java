/*
 * Passes requests from language agents to connection workers over one socket, and sends the
 * workers' replies back to the agent that asked. run does all socket work on one thread. Each pass
 * sends every reply the queue holds, then waits at most POLL_MILLIS for one incoming message. That
 * message is kept either as a worker or as a pending request, and pending requests are then
 * matched with workers in rotation. Announced workers stay in the list, so each one can take any
 * number of requests.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Owns a node's request socket. A language agent's request (its identity, an empty frame, the
 * request) goes on to the next connection worker in turn; a worker announces itself with its
 * identity and one empty frame. The workers' replies come back through the queue and go out to
 * the peer that asked.
 */
class ResponseSender implements CleanupHook
{
    private static final int POLL_MILLIS = 5;

    private final ZMQ.Socket socket;
    private final ArrayBlockingQueue<ProxyMessage> queue;
    private final List<byte[]> workers = new ArrayList<byte[]>();
    private final ArrayDeque<List<byte[]>> waiting = new ArrayDeque<List<byte[]>>();
    private int next;

    ResponseSender(ZMQ.Socket socket, ArrayBlockingQueue<ProxyMessage> queue)
    {
        this.socket = socket;
        this.queue = queue;
    }

    @Override
    public void run()
    {
        // The short timeout lets recv return null when nothing arrives, so a queued reply waits
        // roughly 5 ms at most before it is sent.
        socket.setReceiveTimeOut(POLL_MILLIS);
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                ProxyMessage reply;
                while ((reply = queue.poll()) != null)
                {
                    // A reply goes out as identity, empty frame, payload, the same three-part
                    // shape in which a request arrives.
                    socket.send(reply.identity, ZMQ.SNDMORE);
                    socket.send(ZmqProxyBridge.getEmptyBytes(), ZMQ.SNDMORE);
                    socket.send(reply.payload, 0);
                }
                List<byte[]> frames = receive();
                if (frames == null)
                {
                    continue;
                }
                // Two frames are a worker's identity and its empty frame; a message with any other
                // frame count is kept as a request.
                if (frames.size() == 2)
                {
                    workers.add(frames.get(0));
                }
                else
                {
                    waiting.add(frames);
                }
                while (!workers.isEmpty() && !waiting.isEmpty())
                {
                    // Round robin example: with workers A and B and next at 0, requests go to A,
                    // B, A. The modulo applied on read keeps next in range after a new worker
                    // joins.
                    forward(workers.get(next % workers.size()), waiting.poll());
                    next = (next + 1) % workers.size();
                }
            }
        }
        catch (ZMQException e)
        {
            ZmqProxyBridge.logger.info("Request socket closed: " + e);
        }
        // The socket is closed by the thread that used it, whether the loop ended through an
        // interrupt or a socket error.
        socket.close();
    }

    private List<byte[]> receive()
    {
        byte[] frame = socket.recv(0);
        if (frame == null)
        {
            return null;
        }
        List<byte[]> frames = new ArrayList<byte[]>(3);
        frames.add(frame);
        while (socket.hasReceiveMore())
        {
            frames.add(socket.recv(0));
        }
        return frames;
    }

    private void forward(byte[] worker, List<byte[]> request)
    {
        socket.send(worker, ZMQ.SNDMORE);
        for (int i = 0; i < request.size(); i++)
        {
            socket.send(request.get(i), i < request.size() - 1 ? ZMQ.SNDMORE : 0);
        }
    }
}
