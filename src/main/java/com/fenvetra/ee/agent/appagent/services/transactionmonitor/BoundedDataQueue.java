/*
 * Offers elements to a bounded queue without ever blocking. When the queue is full, the element
 * goes straight to the overflow sink together with a message, and offer returns false so the
 * caller knows it was not queued.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A data queue of a fixed capacity: what it cannot hold goes to its sink, which handles it at once.
 */
public class BoundedDataQueue<E> implements DataQueue<E> {
    private final LinkedBlockingQueue<E> elements;
    private final AgentLogger logger;
    private final StatsSink overflowSink;

    public BoundedDataQueue(int capacity, AgentLogger logger, StatsSink overflowSink) {
        // LinkedBlockingQueue throws IllegalArgumentException for a capacity below one.
        this.elements = new LinkedBlockingQueue<E>(capacity);
        this.logger = logger;
        this.overflowSink = overflowSink;
    }

    public boolean offer(E element) {
        if (elements.offer(element)) {
            return true;
        }
        String message = "Data queue full at " + elements.size() + " elements; element handled at once";
        if (logger.isDebugEnabled()) {
            logger.debug(message);
        }
        overflowSink.submitData(element, message);
        return false;
    }

    /**
     * Returns null when the queue is empty, and never waits.
     */
    public E poll() {
        return elements.poll();
    }
}
