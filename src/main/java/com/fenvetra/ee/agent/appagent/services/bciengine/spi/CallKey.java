/*
 * Pairs a call site with the listener on it, so that BindingRegistry.addCallKey, which adds only
 * absent keys, keeps one registration per site and listener.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A listener with the site it listens to; equal keys stand for one registration.
 */
public class CallKey {
    private final CallSite site;
    private final CallListener listener;

    public CallKey(CallSite site, CallListener listener) {
        this.site = site;
        this.listener = listener;
    }

    public CallSite getSite() {
        return site;
    }

    public CallListener getListener() {
        return listener;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CallKey)) {
            return false;
        }
        CallKey other = (CallKey) o;
        // Equality rests on each part's own equals; ClassSpec compares class and name, so two
        // ClassSpec keys for one class and one listener are equal.
        return site.equals(other.site) && listener.equals(other.listener);
    }

    public int hashCode() {
        // Hash is built from both parts, consistent with equals.
        return 31 * site.hashCode() + listener.hashCode();
    }
}
