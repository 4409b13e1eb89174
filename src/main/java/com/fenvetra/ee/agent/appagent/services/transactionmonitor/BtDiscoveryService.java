package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.commonservices.EventSink;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.TransientSessionHandler;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshot;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshotConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLDataItem;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BT_DISCOVERY session handler: while the controller keeps a live discovery session open, it
 * collects the business transactions that the entry points report (with their load), the URLs and
 * the request snapshots, and hands what was found since the last time on as one pending event per
 * session, stamped with the controller's time.
 */
public class BtDiscoveryService implements TransientSessionHandler {

    private final SkewHandler skewHandler;
    private final Map<Long, TransientEvent> sessions = new ConcurrentHashMap<Long, TransientEvent>();
    private final Map<String, TransientBusinessTransaction> discovered = new LinkedHashMap<String, TransientBusinessTransaction>();
    private final List<TransientBTURLDataItem> urlItems = new ArrayList<TransientBTURLDataItem>();
    private final List<TransientBTSnapshot> snapshots = new ArrayList<TransientBTSnapshot>();
    private volatile TransientBTSnapshotConfig snapshotConfig;
    private volatile TransientBTURLConfig urlConfig;
    private volatile TransientBTDiscoveryConfig discoveryConfig;

    public BtDiscoveryService(SkewHandler skewHandler) {
        this.skewHandler = skewHandler;
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY;
    }

    public void onEvents(Set<TransientEvent> events, EventSink eventSink) {
        // no op. All events delivered on handleEvent()
    }

    public void onEvent(TransientEvent event, EventSink eventSink) {
        // no op
    }

    /** Opens the event's discovery session; what it finds comes back through {@link #getPendingEvents()}. */
    public TransientEventData handleEvent(TransientEvent event) {
        sessions.put(event.getSessionId(), event);
        return null;
    }

    /** The request of the discovery session that its snapshots are taken of, if the session asked for one. */
    public TransientBTSnapshotConfig getSnapshotConfig() {
        return snapshotConfig;
    }

    /** The match-point configurations, by entry-point type, that the discovery session discovers with, if any. */
    public TransientBTDiscoveryConfig getTransientBTDiscoveryConfig() {
        return discoveryConfig;
    }

    /** The discovery session's URL collection, if the session asked for one. */
    public TransientBTURLConfig getURLConfig() {
        return urlConfig;
    }

    /** A business transaction that an entry point saw while a session is open: its load counts up. */
    public synchronized void reportBT(String name, String type, long btId) {
        if (!isActive()) {
            return;
        }
        TransientBusinessTransaction bt = discovered.get(type + ':' + name);
        if (bt == null) {
            discovered.put(type + ':' + name, new TransientBusinessTransaction(name, btId, 1, type,
                    skewHandler.toServerTime(System.currentTimeMillis())));
        } else {
            bt.incrementLoad();
        }
    }

    public synchronized void addURLDataItem(TransientBTURLDataItem item) {
        if (isActive()) {
            urlItems.add(item);
        }
    }

    public synchronized void addSnapshot(TransientBTSnapshot snapshot) {
        if (isActive()) {
            snapshots.add(snapshot);
        }
    }

    /** What each open session found since the last call, one event per session; nothing when nothing was found. */
    public synchronized List<TransientEventData> getPendingEvents() {
        List<TransientEventData> events = new ArrayList<TransientEventData>();
        if (discovered.isEmpty() && urlItems.isEmpty() && snapshots.isEmpty()) {
            return events;
        }
        List<TransientBTInfo> bts = new ArrayList<TransientBTInfo>();
        for (TransientBusinessTransaction bt : discovered.values()) {
            bts.add(bt.toTransientBTInfo());
        }
        DiscoveryResult result = new DiscoveryResult(skewHandler.toServerTime(System.currentTimeMillis()), bts,
                new ArrayList<TransientBTURLDataItem>(urlItems), new ArrayList<TransientBTSnapshot>(snapshots));
        for (TransientEvent session : sessions.values()) {
            TransientEventData data = new TransientEventData();
            data.setSessionId(session.getSessionId());
            data.setOpId(session.getOpId());
            data.setSessionType(session.getSessionType());
            data.setOperation(session.getOperation());
            data.setData(new ITransientOperationResult[] {result});
            events.add(data);
        }
        discovered.clear();
        urlItems.clear();
        snapshots.clear();
        return events;
    }

    public Set<TransientEventData> getEvents(Set<TransientEvent> allEvents) {
        return null;
    }

    public boolean isActive() {
        return !sessions.isEmpty();
    }

    public synchronized void reset(String threadName) {
        sessions.clear();
        discovered.clear();
        urlItems.clear();
        snapshots.clear();
    }

    /** What a discovery session found in one period, at the controller's time. */
    public static class DiscoveryResult implements ITransientOperationResult {
        private final long timestamp;
        private final List<TransientBTInfo> businessTransactions;
        private final List<TransientBTURLDataItem> urls;
        private final List<TransientBTSnapshot> snapshots;

        DiscoveryResult(long timestamp, List<TransientBTInfo> businessTransactions, List<TransientBTURLDataItem> urls,
                        List<TransientBTSnapshot> snapshots) {
            this.timestamp = timestamp;
            this.businessTransactions = businessTransactions;
            this.urls = urls;
            this.snapshots = snapshots;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<TransientBTInfo> getBusinessTransactions() {
            return businessTransactions;
        }

        public List<TransientBTURLDataItem> getUrls() {
            return urls;
        }

        public List<TransientBTSnapshot> getSnapshots() {
            return snapshots;
        }
    }
}
