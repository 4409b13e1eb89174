package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;

/**
 * Writes the hot methods that were defined, by class, and the transformation ids still pending, into the
 * hotspot persistence file of the node, so that they can be found again after a restart.
 */
class DefinitionRecorder {
    private static final Logger logger = Logger.getLogger(DefinitionRecorder.class);

    private final HotspotManager manager;
    private StringBuilder definitions;

    DefinitionRecorder(HotspotManager manager) {
        this.manager = manager;
    }

    /** @return false while the node has no hotspot directory (the agent is not registered yet) */
    synchronized boolean begin() {
        if (manager.getHotspotDirectory() == null || manager.getPersistenceFileName() == null) {
            return false;
        }
        definitions = new StringBuilder();
        return true;
    }

    synchronized void addMethods(String className, String[] methodNames) {
        if (definitions != null) {
            definitions.append(className).append('=').append(join(Arrays.asList(methodNames))).append('\n');
        }
    }

    /** Ends the record with the pending transformation ids and writes it. */
    synchronized void addIds(Collection<?> ids) {
        if (definitions == null) {
            return;
        }
        definitions.append("ids=").append(join(ids)).append('\n');
        File file = new File(manager.getHotspotDirectory(), new File(manager.getPersistenceFileName()).getName());
        file.getParentFile().mkdirs();
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(file));
            out.print(definitions);
        } catch (IOException e) {
            logger.warn(file.getPath(), e);
        } finally {
            if (out != null) {
                out.close();
            }
            definitions = null;
        }
    }

    private static String join(Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
