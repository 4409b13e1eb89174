package com.fenvetra.ee.util.spi;

/**
 * The scheduling service that the agent's components are handed; {@link Scheduler} implements it.
 */
public interface ConfigSource {

    ScheduledTask schedule(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    ScheduledTask scheduleRepeating(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit);

    boolean unschedule(Runnable task);

    boolean remove(Runnable task);
}
