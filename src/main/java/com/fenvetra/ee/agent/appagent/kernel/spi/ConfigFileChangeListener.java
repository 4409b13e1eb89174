package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Registered for a file of the agent's configuration folder, to be told when it changes.
 */
public interface ConfigFileChangeListener {
    /** The file was written: its new and its former modification time. */
    void onFileChanged(String path, long modified, long formerModified);

    void onFileRemoved(String path);
}
