package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A queue of data that one thread offers and another polls.
 */
public interface DataQueue<E> {
    /** @return false when the element was not queued */
    boolean offer(E element);

    /** @return the oldest element, or null when the queue is empty */
    E poll();
}
