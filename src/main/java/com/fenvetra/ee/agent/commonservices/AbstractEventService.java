/*
 * Drives the agent's transient sessions in two ways. process dispatches each session to the
 * handler whose type matches it and sends the non-null results. run is called by the scheduler
 * every ten seconds unless the interval is changed; it fetches pending sessions, processes them,
 * then gathers the pending events of active handlers into one further send. Subclasses supply the
 * actual fetching and sending.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.AgentEvent;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs transient sessions through the handler of each session's type and sends their results back;
 * on the scheduler, fetches the sessions that are pending at the controller and runs them the same way.
 */
public abstract class AbstractEventService implements TransientSessionProcessor, Runnable {
    /**
     * Both the delay before the first fetch and the period between fetches.
     */
    private static final long FETCH_INTERVAL_SECONDS = 10;

    protected final AgentLogger logger;
    protected final SkewHandler serviceContext;
    private final Map<TransientOperationConstants.SESSION_TYPE, TransientSessionHandler> handlers;
    private final Scheduler scheduler;
    private ScheduledTask fetchTask;

    protected AbstractEventService(AgentLogger logger, SkewHandler serviceContext,
                                   Map<TransientOperationConstants.SESSION_TYPE, TransientSessionHandler> handlers,
                                   Scheduler scheduler) {
        this.logger = logger;
        this.serviceContext = serviceContext;
        this.handlers = handlers;
        this.scheduler = scheduler;
        // Scheduling starts in the constructor, so fetching begins without a separate start call.
        fetchTask = scheduler.schedule(this, FETCH_INTERVAL_SECONDS, FETCH_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
    }

    /** Fetches the pending sessions at this interval from now on. */
    public synchronized void setPollIntervalMillis(long intervalMillis) {
        // cancel(false) lets a fetch that is already running finish; the new schedule waits one
        // full interval before its first run.
        fetchTask.cancel(false);
        fetchTask = scheduler.schedule(this, intervalMillis, intervalMillis, AgentTimeUnit.MILLISECONDS);
    }

    protected abstract List<AgentEvent> fetchEvents(AgentLogger log) throws Exception;

    protected abstract List<AgentEvent> sendEvents(List<TransientEventData> sessionData, AgentLogger log) throws Exception;

    public void run() {
        try {
            // Fetched sessions are processed, and their results sent, before any handler backlog
            // is gathered. If the fetch throws, the rest of this run is skipped.
            process(fetchEvents(logger));
            List<TransientEventData> pending = new ArrayList<TransientEventData>();
            for (TransientSessionHandler handler : handlers.values()) {
                // Inactive handlers are not asked, and a null list from an active one means
                // nothing is pending.
                List<TransientEventData> events = handler.isActive() ? handler.getPendingEvents() : null;
                if (events != null) {
                    pending.addAll(events);
                }
            }
            // Pending events of all handlers go out in one send, and no send is made when none has
            // any.
            if (!pending.isEmpty()) {
                sendEvents(pending, logger);
            }
        } catch (Exception e) {
            // Any failure in fetching, processing or sending is only logged, so run returns
            // normally.
            logger.warn(e.toString(), e);
        }
    }

    public void process(List sessions) {
        List<TransientEventData> results = new ArrayList<TransientEventData>();
        for (Object session : sessions) {
            // Entries that are not a TransientEvent are skipped without a log.
            if (!(session instanceof TransientEvent)) {
                continue;
            }
            TransientEvent event = (TransientEvent) session;
            TransientSessionHandler handler = handlerOf(event.getSessionType());
            // A session with no matching handler is logged by its type and skipped, and the
            // remaining sessions still run.
            if (handler == null) {
                logger.warn(String.valueOf(event.getSessionType()));
                continue;
            }
            TransientEventData result = handler.handleEvent(event);
            // A null result means the handler has nothing to send back.
            if (result != null) {
                results.add(result);
            }
        }
        if (results.isEmpty()) {
            return;
        }
        // A send failure is logged, and these results are not kept for a later send.
        try {
            sendEvents(results, logger);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
        }
    }

    /**
     * Scans the map linearly. A key matches when its enum name equals the session type ignoring
     * case, so type text that differs only in case still finds its handler, and a null type
     * matches nothing.
     */
    private TransientSessionHandler handlerOf(String sessionType) {
        for (Map.Entry<TransientOperationConstants.SESSION_TYPE, TransientSessionHandler> entry : handlers.entrySet()) {
            if (entry.getKey().name().equalsIgnoreCase(sessionType)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
