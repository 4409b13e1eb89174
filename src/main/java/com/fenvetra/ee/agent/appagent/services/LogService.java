/*
 * Serves LOGS sessions on request. Each handleEvent call finds or creates the session's LogTailer,
 * keyed by session id, and returns its collected result wrapped in a TransientEventData that
 * repeats the request's ids and operation. The tailer map is the only state: it decides isActive,
 * and reset stops every tailer before clearing it.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.EventSink;
import com.fenvetra.ee.agent.commonservices.TransientSessionHandler;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.spi.Scheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The LOGS session handler: tails the log file that a session names (its operation) with a
 * {@link LogTailer}, one a session, and hands back what was read since the last request.
 */
public class LogService implements TransientSessionHandler {
    private final Scheduler scheduler;
    private final Map<Long, LogTailer> tailers = new ConcurrentHashMap<Long, LogTailer>();

    public LogService(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.LOGS;
    }

    public void onEvents(Set<TransientEvent> events, EventSink eventSink) {
        // no op. All events delivered on handleEvent()
    }

    public void onEvent(TransientEvent event, EventSink eventSink) {
        // no op
    }

    public TransientEventData handleEvent(TransientEvent event) {
        // The operation is taken as the log file path, and a session's first request creates its
        // tailer, named after the last path segment (/var/log/app.log gives app.log).
        LogTailer tailer = tailers.get(event.getSessionId());
        if (tailer == null) {
            String path = event.getOperation();
            tailer = new LogTailer(path, new File(path).getName(), scheduler);
            tailers.put(event.getSessionId(), tailer);
        }
        TransientEventData result = new TransientEventData();
        result.setSessionId(event.getSessionId());
        result.setOpId(event.getOpId());
        result.setSessionType(event.getSessionType());
        result.setOperation(event.getOperation());
        // The array always holds exactly one entry: what the tailer collected for this request.
        result.setData(new ITransientOperationResult[] {
                tailer.collectResult()});
        return result;
    }

    /**
     * Nothing is queued, because results go back only through handleEvent.
     */
    public List<TransientEventData> getPendingEvents() {
        return new ArrayList<TransientEventData>();
    }

    public Set<TransientEventData> getEvents(Set<TransientEvent> allEvents) {
        return null;
    }

    public boolean isActive() {
        return !tailers.isEmpty();
    }

    /**
     * The thread name is not used. After the clear, a later request starts a new tailer.
     */
    public void reset(String threadName) {
        for (LogTailer tailer : tailers.values()) {
            tailer.stop();
        }
        tailers.clear();
    }
}
