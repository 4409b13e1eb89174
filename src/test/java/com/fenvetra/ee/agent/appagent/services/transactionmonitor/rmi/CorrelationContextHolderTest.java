/*
 * Checks that a correlation string set on one thread is not seen by another, and stays readable on
 * its own thread until clear is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CorrelationContextHolderTest {

    @Test
    public void correlationIdStaysOnItsThreadUntilCleared() throws Exception {
        CorrelationContextHolder holder = CorrelationContextHolder.getInstance();
        holder.setCorrelationString("ctx-1");
        AtomicReference<String> other = new AtomicReference<String>("unset");
        // A fresh thread reads the id; the starting value "unset" proves the read happened,
        // because it must be overwritten by null.
        Thread t = new Thread(() -> other.set(CorrelationContextHolder.getInstance().getCorrelationId()));
        t.start();
        t.join();

        assertNull(other.get());
        assertEquals("ctx-1", holder.getCurrent());
        holder.clear();
        assertNull(holder.getContext());
    }
}
