/*
 * postEvent queues an event and schedules one send a second later. send drops stale events, hands
 * a copy of the queue to each enabled sender, and puts the batch back at the front of the queue if
 * a sender fails. The queue and the sendScheduled flag are shared by posting threads and the
 * scheduler thread and are read and written under the queue's lock.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queues the agent's events and sends them in batches, on the scheduler, soon after they are posted.
 * A batch that a sender cannot send is kept and tried again with the next one; events older than
 * the timeout are dropped. While paused, events are queued and not sent.
 */
public class EventServiceImpl implements CommonServices {
    /**
     * The wait between the first post and the send, so events posted within it go out together.
     */
    private static final long SEND_DELAY_MS = 1000;

    private final AgentLogger logger;
    private final long timeoutMillis;
    private final Scheduler scheduler;
    private final SkewHandler skewHandler;
    /**
     * Copy-on-write, so send can iterate over the senders while new ones are registered.
     */
    private final List<IEventSender> senders = new CopyOnWriteArrayList<IEventSender>();
    private final List<AgentEventData> queue = new ArrayList<AgentEventData>();
    /**
     * True from the time a send is scheduled until it starts, so at most one scheduled send is
     * pending at a time.
     */
    private boolean sendScheduled;
    private volatile boolean paused;

    public EventServiceImpl(AgentLogger logger, int timeoutMillis, Scheduler scheduler, SkewHandler skewHandler) {
        this.logger = logger;
        this.timeoutMillis = timeoutMillis;
        this.scheduler = scheduler;
        this.skewHandler = skewHandler;
    }

    public void registerEventListener(IEventSender sender) {
        senders.add(sender);
    }

    public void postEvent(AgentEventData event) {
        synchronized (queue) {
            queue.add(event);
            // A send that is already scheduled will take this event. While paused, nothing is
            // scheduled and the event waits for resume.
            if (sendScheduled || paused) {
                return;
            }
            sendScheduled = true;
        }
        // Scheduled outside the lock, so posting threads do not wait on the scheduler while
        // holding it.
        scheduler.schedule(this::send, SEND_DELAY_MS, AgentTimeUnit.MILLISECONDS);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Sends at once what was queued during the pause, since posts in that time scheduled
        // nothing.
        send();
    }

    /** Sends the queued events to each sender; keeps them when a sender fails. */
    void send() {
        List<AgentEventData> batch;
        synchronized (queue) {
            // Cleared first, so an event posted while this send runs schedules another one.
            sendScheduled = false;
            // Sets the cut-off: with a timeout of 60000 ms at time 1,000,000, events stamped
            // before 940,000 are dropped, even while paused.
            long oldest = System.currentTimeMillis() - timeoutMillis;
            for (Iterator<AgentEventData> it = queue.iterator(); it.hasNext(); ) {
                if (it.next().getTimestamp() < oldest) {
                    it.remove();
                }
            }
            // While paused the surviving events stay queued.
            if (paused || queue.isEmpty()) {
                return;
            }
            // Copies the batch and empties the queue, so the senders run without the lock and
            // posting can go on meanwhile.
            batch = new ArrayList<AgentEventData>(queue);
            queue.clear();
        }
        EventRequest request = new EventRequest(batch, countByType(batch), metadata(), new HashMap<String, String>());
        for (IEventSender sender : senders) {
            // Senders whose agent is disabled are passed over. The first failure ends the loop, so
            // later senders miss this batch while earlier ones have already received it.
            if (sender.isAgentEnabled() && !sender.sendRequest(request)) {
                logger.debug("Events kept to send again: " + batch.size());
                synchronized (queue) {
                    // Puts the batch back at the head of the queue, ahead of events posted
                    // meanwhile, to keep their order. No send is scheduled here, so the batch goes
                    // out with the next post or resume.
                    queue.addAll(0, batch);
                }
                return;
            }
        }
    }

    private static Map<String, String> countByType(List<AgentEventData> events) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (AgentEventData event : events) {
            // String.valueOf counts a null type under "null"; events of types A, A and B give
            // {A=2, B=1}.
            String type = String.valueOf(event.getType());
            Integer count = counts.get(type);
            counts.put(type, count == null ? 1 : count + 1);
        }
        Map<String, String> summary = new HashMap<String, String>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            summary.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return summary;
    }

    private Map<String, String> metadata() {
        Map<String, String> metadata = new HashMap<String, String>();
        // Sets the send time in controller time when a skew handler is set, else in local time.
        metadata.put("sentAt", String.valueOf(skewHandler == null ? System.currentTimeMillis()
                : skewHandler.toServerTime(System.currentTimeMillis())));
        return metadata;
    }

    public SkewHandler getSkewHandler() {
        return skewHandler;
    }
}
