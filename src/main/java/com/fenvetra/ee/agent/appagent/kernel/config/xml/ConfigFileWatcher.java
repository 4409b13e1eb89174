/*
 * Polls files on each run. It reads the manager's timestamp and listener maps, compares each
 * listened-for file's last-modified time with the recorded one, records the new time, and then
 * calls that file's listeners, all under the manager's lock.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigFileChangeListener;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks, each time it runs, the files registered with the config manager, and tells their
 * listeners of each file that was written or removed since the last check.
 */
class ConfigFileWatcher implements Runnable {
    private static final Logger logger = Logger.getLogger(ConfigFileWatcher.class);

    private final AgentConfigManager manager;

    ConfigFileWatcher(AgentConfigManager manager) {
        this.manager = manager;
    }

    public void run() {
        Map<String, Long> timestamps = AgentConfigManager.getFileTimestamps(manager);
        Map<String, List<ConfigFileChangeListener>> listeners = AgentConfigManager.getFileChangeListeners(manager);
        // The manager's lock is held for the whole pass, listener calls included.
        synchronized (manager) {
            // Entries and listener lists are copied, so a listener that adds or removes
            // registrations does not break the loop.
            for (Map.Entry<String, List<ConfigFileChangeListener>> e : new ArrayList<>(listeners.entrySet())) {
                String file = e.getKey();
                // File.lastModified gives 0 for a file that is missing or unreadable, which is the
                // removal case below.
                long modified = new File(file).lastModified();
                Long former = timestamps.get(file);
                // A file with no recorded time counts as changed. With former null and modified
                // 5000, listeners get onFileChanged(file, 5000, 0); with former 5000 and modified
                // 5000, the file is skipped.
                if (former != null && modified == former) {
                    continue;
                }
                // The time is recorded before any listener runs, so a failing listener does not
                // cause the same change to be reported again. A recorded 0 also reports a removal
                // only once.
                timestamps.put(file, modified);
                for (ConfigFileChangeListener listener : new ArrayList<>(e.getValue())) {
                    try {
                        if (modified == 0) {
                            listener.onFileRemoved(file);
                        } else {
                            listener.onFileChanged(file, modified, former == null ? 0 : former);
                        }
                    } catch (RuntimeException ex) {
                        logger.warn("Config file listener failed for " + file, ex);
                    }
                }
            }
        }
    }
}
