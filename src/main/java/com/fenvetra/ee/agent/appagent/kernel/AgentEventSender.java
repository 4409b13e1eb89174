package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelEvent;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Sends one agent event to the controller: off the caller's thread, on the given scheduler, the
 * event goes to the event service of the kernel's event reporter, which the service context holds.
 */
public class AgentEventSender implements KernelEvent, Runnable {
    private static final Logger logger = Logger.getLogger(AgentEventSender.class);

    private final AgentEventData event;
    private final AgentBinding binding;
    private final ConfigSource scheduler;

    public AgentEventSender(AgentEventData event, AgentBinding binding, ConfigSource scheduler) {
        this.event = event;
        this.binding = binding;
        this.scheduler = scheduler;
    }

    /** The event with the given severity (the ordinal of its {@link NotificationSeverity}) and time. */
    public AgentEventSender(int severity, long timestamp, AgentEventData event, AgentBinding binding, ConfigSource scheduler) {
        this(event, binding, scheduler);
        event.setNotificationSeverity(NotificationSeverity.values()[severity]);
        event.setTimestamp(timestamp);
    }

    public void send() {
        if (scheduler == null) {
            run();
        } else {
            scheduler.schedule(this, 0, AgentTimeUnit.MILLISECONDS);
        }
    }

    public void run() {
        EventReporter reporter = binding == null ? null : binding.getCommonServicesProvider();
        if (reporter == null) {
            logger.warn("No event reporter in the service context, event dropped: " + event);
            return;
        }
        reporter.getEventService().postEvent(event);
    }
}
