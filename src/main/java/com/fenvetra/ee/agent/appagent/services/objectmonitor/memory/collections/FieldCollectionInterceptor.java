package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Captures the objects whose fields hold collections, in the classes that field capture binds it to.
 */
public class FieldCollectionInterceptor extends MemoryCollectionInterceptor {
    protected Object onMethodCall(Object obj, String desc, String name, Object[] args, int lineNumber) {
        if (obj != null) {
            CollectionsControl.recordField(obj);
        }
        return null;
    }
}
