package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends one line for each measurement (time, name, id, bytes, objects, milliseconds taken,
 * whether a limit stopped it) to memory-stats.log in the logs directory.
 */
public class MemoryStatsWriter {

    static final String FILE_NAME = "memory-stats.log";

    private final AgentLogger logger;
    private final File file;

    public MemoryStatsWriter(AgentLogger logger, String logsDir) {
        this.logger = logger;
        this.file = new File(logsDir, FILE_NAME);
    }

    public synchronized void write(String name, long id, long bytes, int objects, long millis, boolean truncated) {
        try (Writer w = new FileWriter(file, true)) {
            w.write(Clock.timestamp() + " " + name + " id=" + id + " bytes=" + bytes + " objects=" + objects
                    + " ms=" + millis + (truncated ? " truncated" : "") + System.lineSeparator());
        } catch (IOException e) {
            logger.warn("Cannot write memory statistics to " + file + ": " + e);
        }
    }
}
