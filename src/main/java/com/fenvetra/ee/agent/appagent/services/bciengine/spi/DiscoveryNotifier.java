package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the listeners of a discovery key of each class that a binding set under that key
 * ({@link InterceptorBinding#setDiscoveryKey(String)}) selects as the class loads, once a class.
 */
public class DiscoveryNotifier {

    /** Takes the names of the classes discovered under a key. */
    public interface Listener {
        void onEndpointsChanged(String key, Set<String> classNames);
    }

    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<String, List<Listener>>();
    private final Set<String> discovered = ConcurrentHashMap.newKeySet();

    public void addListener(String key, Listener listener) {
        List<Listener> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            listeners.putIfAbsent(key, new CopyOnWriteArrayList<Listener>());
            keyListeners = listeners.get(key);
        }
        keyListeners.add(listener);
    }

    /** Tells the key's listeners of the class, when the key has any and the class is new to the key. */
    public void classDiscovered(String key, String className) {
        List<Listener> keyListeners = key == null ? null : listeners.get(key);
        if (keyListeners == null || !discovered.add(key + ' ' + className)) {
            return;
        }
        for (Listener listener : keyListeners) {
            listener.onEndpointsChanged(key, Collections.singleton(className));
        }
    }
}
