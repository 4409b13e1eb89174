package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * The setting that suspends the capture of collections, named in the capture rules' log.
 */
public final class CollectionCaptureConfig {
    public static final String settingName = CollectionCaptureConfig.class.getName();

    private CollectionCaptureConfig() {
    }
}
