/*
 * Finds the newest matching log file and then reads it chunk by chunk. init resolves the
 * configured name through LogLevelNames and lists the context's logs directory through a Profile
 * filter. It keeps the entry that sorts last and opens a LogFileTailer on it with the stored
 * directory, buffer and size limits. readLog returns the text of the next chunk from that tailer.
 * init must succeed before readLog is called: if it fails, the error is only logged and logFile
 * remains null.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.LogFileTailer;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Reads from the newest file in the agent's logs directory whose name matches the
 * resolved log file name.
 */

public class LogFileReader {

	private static final Logger LOG = Logger.getLogger("".intern());

    private String logFileName;
    private long maxAge;
    private String directoryName;
    private int bufferSize;
    private int maxSize;
    private LogFileTailer logFile;

    /**
     * The default max age is 10 * 1000 = 10000 and the default max size is 100 * 1024 = 102400.
     */
    private static final long DEFAULT_MAX_AGE = 10 * 1000;
    private static final String DEFAULT_DIRECTORY = null;
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final int DEFAULT_MAX_SIZE = 100 * 1024;

    private static final String[] messages = new String[] { "".intern(), "".intern(), "".intern() };

    /**
     * Uses the defaults: max age 10000, a null directory, a buffer of 1024 and a max size of
     * 102400.
     */
    public LogFileReader(String logFileName) {
        this(logFileName, DEFAULT_MAX_AGE, DEFAULT_DIRECTORY, DEFAULT_BUFFER_SIZE, DEFAULT_MAX_SIZE);
    }

    public LogFileReader(String logFileName, long maxAge, String directoryName,
                                      int bufferSize, int maxSize) {
        this.logFileName = logFileName;
        this.maxAge = maxAge;
        this.directoryName = directoryName;
        this.bufferSize = bufferSize;
        this.maxSize = maxSize;
    }

    /**
     * Catches every Exception, including a logs path that is not a directory and a directory with
     * no matching file, so init itself never throws these.
     */
    public void init(AgentContext context) {
        try {
            String fileName = findLatestLogFile(context, logFileName);
            logFile = new LogFileTailer(fileName, directoryName, bufferSize, maxSize);
        } catch (Exception e) {
            LOG.error(messages[2], e);
        }
    }

    /**
     * If init failed, logFile is null and this call throws a NullPointerException.
     */
    public String readLog() throws IOException {
        return logFile.readChunk().getText();
    }

    /**
     * This method can throw IllegalStateException when the logs path is not a directory, and
     * IllegalArgumentException when no entry matches.
     */
    private String findLatestLogFile(AgentContext context, String logFileName) throws IllegalStateException {
        int mode = AgentFlags.flowMode;
        String logsDir = context.getEnvironment().getLogsDir();
        // A name that has no mapping resolves to itself.
        logFileName = LogLevelNames.resolveLevel(logFileName);
        Profile finder = null;

        // filter by the resolved file name
        File dir = null;
        dir = new File(logsDir);
        finder = new Profile(logFileName);

        // return the matching file whose name sorts last
        if (dir.isDirectory()) {
            // File.list returns null on an I/O error, and that case is handled the same way as
            // finding no matches.
            String list[] = dir.list(finder);

            if (list != null && list.length > 0) {
                // The loop keeps the greatest name by String.compareTo, which compares character
                // by character. For example, "a.log.2" beats "a.log.10" because '2' > '1'.
                String oldest = list[0];
                for (int i = 1; i < list.length; i++) {
                    String file = list[i];
                    if (file.compareTo(oldest) > 0) {
                        oldest = file;
                    }

                    if (mode != 0)
                        break;
                }
                // Returns the logs directory joined to the chosen file name, not just the bare
                // name.
                return logsDir + File.separator + oldest;
            } else {
                throw new IllegalArgumentException(messages[1]);
            }

        } else {
            throw new IllegalStateException(messages[0]);
        }
    }

}
