package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hot methods of a hotspot manager by transformation id and by class and method name.
 */
public class TransformationIdMap implements Iterable<HotspotEntry> {

    private final HotspotManager manager;

    private final Map<Integer, HotspotEntry> byId = new ConcurrentHashMap<Integer, HotspotEntry>();

    private final Map<String, HotspotEntry> byName = new ConcurrentHashMap<String, HotspotEntry>();

    public TransformationIdMap(HotspotManager manager) {
        this.manager = manager;
    }

    private static String key(String className, String methodName) {
        return className + '.' + methodName;
    }

    /**
     * Binds the id to the method unless the method is bound already.
     * @return true when the method is bound to this id
     */
    public synchronized boolean bind(int transformationId, String className, String methodName) {
        HotspotEntry entry = byName.get(key(className, methodName));
        if (entry == null) {
            entry = new HotspotEntry(transformationId, className, methodName);
            byName.put(key(className, methodName), entry);
            byId.put(transformationId, entry);
        }
        return entry.transformationId == transformationId;
    }

    public HotspotEntry getById(int transformationId) {
        return byId.get(transformationId);
    }

    public HotspotEntry find(String className, String methodName) {
        return byName.get(key(className, methodName));
    }

    public int size() {
        return byId.size();
    }

    public Iterator<HotspotEntry> iterator() {
        List<HotspotEntry> entries = new ArrayList<HotspotEntry>(byId.values());
        return entries.iterator();
    }

    @Override
    public String toString() {
        return manager + " " + byId.values();
    }
}
