/*
 * Creates one instance when the class loads, and that instance creates one publisher, so every
 * caller gets the same publisher.
 */
package com.fenvetra.ee.events;

/**
 * Holds the agent's event publisher.
 */
public final class EventManager {

    private static final EventManager INSTANCE = new EventManager();

    private final EventPublisher eventPublisher = new EventPublisher();

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }
}
