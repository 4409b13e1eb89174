package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A single permit that guards a task against running twice at once.
 */
public class AgentSemaphore {

    private final Semaphore permit = new Semaphore(1);

    /** Takes the permit if it is free; does not wait. */
    public boolean acquire() {
        return permit.tryAcquire();
    }

    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        return permit.tryAcquire(timeout, unit);
    }

    public void release() {
        permit.release();
    }
}
