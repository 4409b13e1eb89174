package com.fenvetra.ee.util.spi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A task handed to the {@link Scheduler}: it can be paused, cancelled and waited for.
 */
public class ScheduledTask {

    private volatile Future<?> future;
    private volatile boolean active = true;
    private volatile boolean running;
    private final Object task;

    ScheduledTask(Object task) {
        this.task = task;
    }

    void setFuture(Future<?> future) {
        this.future = future;
    }

    Object getTask() {
        return task;
    }

    /** Whether the runs of a periodic task are carried out; a paused task skips them. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnabled(boolean enabled) {
        setActive(enabled);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Cancels the task and waits up to the timeout for a run in progress to end.
     *
     * @return whether the task is no longer running
     */
    public boolean cancel(int timeoutMillis) {
        future.cancel(false);
        long end = System.currentTimeMillis() + timeoutMillis;
        while (running && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return !running;
    }

    public boolean isDone() {
        return future.isDone();
    }

    /** Waits up to the timeout for the task's result. */
    public Object get(long timeoutMillis) throws TimeoutException {
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    void setRunning(boolean running) {
        this.running = running;
    }
}
