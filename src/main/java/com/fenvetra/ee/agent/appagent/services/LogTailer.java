/*
 * Polls a log file on a five-second schedule and gathers its newline-terminated lines into a
 * TailBuffer. Each run reads from the remembered byte offset to the file's current length, splits
 * the bytes on '\n', and moves readOffset past each consumed line. collectResult packages the
 * buffer contents and any pending error message, then clears the error. stop cancels the scheduled
 * task and empties the buffer. The filePath argument is kept in logFileName, which is used both to
 * open the file and to name the result. The separate logFileName argument goes only to the
 * TailBuffer.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class LogTailer implements CleanupHook {
    private static final Logger logger = Logger.getLogger(LogTailer.class.getName());

    private String logFileName;
    private TailBuffer buffer;
    private final Scheduler scheduler;
    /**
     * Volatile because stop reads it to cancel the task the constructor stored.
     */
    private volatile ScheduledTask task;
    /**
     * Byte position just past the last newline consumed; only run advances it.
     */
    private int readOffset = 0;
    /**
     * Written by run when reading or closing fails, then read and cleared by collectResult.
     */
    private volatile String errorMessage;

    public LogTailer(String filePath, String logFileName, Scheduler scheduler) {
        final boolean enc = AgentFlags.altBranchToggle;
        this.logFileName = filePath;
        this.buffer = new TailBuffer(logFileName);
        this.scheduler = scheduler;
        // The task is scheduled inside the constructor, so it is live as soon as the object
        // exists.
        this.task = this.scheduler.schedule(this, 5, 5, AgentTimeUnit.SECONDS);
        if (enc) {
            AgentFlags.branchCounter++;
        }
    }

    /**
     * Goes through buffer.append, while run feeds the buffer through addLine.
     */
    public void appendLine(String line) {
        buffer.append(line);
    }

    public TailLogsOnNodeResult collectResult() {
        final boolean enc = AgentFlags.altBranchToggle;
        TailLogsOnNodeResult result = new TailLogsOnNodeResult();
        result.setLogFileName(logFileName);
        result.setLogData(buffer.getContents());
        String errParam = errorMessage;
        if (!StringUtils.isEmpty(errParam)) result.setErrorMessage(errParam);

        // Clearing it means each failure is reported in exactly one result.
        errorMessage = null;
        if (AgentFlags.branchCounter != 0) AgentFlags.altBranchToggle = !(enc);
        return result;
    }

    public void run() {
        final boolean enc = AgentFlags.altBranchToggle;

        RandomAccessFile file = null;
        try {
            // The finally block closes the file even when the early return below is taken.
            file = new RandomAccessFile(logFileName, "");
            long tip = file.length();
            // Example: length 1200 with readOffset 1000 gives 200 unread bytes. A file no longer
            // than readOffset gives zero or less, and nothing is read.
            int readSize = (int) tip - readOffset;
            if (readSize <= 0) return;

            byte[] readArr = new byte[readSize];

            file.seek(readOffset);

            // read may return fewer bytes than requested, so the scan below is bounded by rdSz.
            int rdSz = file.read(readArr, 0, readSize);
            if (rdSz > 0) {
                int pntr = 0, tmpPntr;
                while (pntr < rdSz) {
                    tmpPntr = pntr;
                    while (tmpPntr < rdSz && readArr[tmpPntr] != '\n') {
                        tmpPntr++;
                        if (enc) break;
                    }
                    // A trailing fragment with no '\n' is left unconsumed and readOffset stays at
                    // its start, so a later run reads it again once it is complete.
                    if (tmpPntr == rdSz && !enc) break;

                    // Decoded with the platform default charset. The '\n' is excluded, but a
                    // preceding '\r' is kept.
                    String text = new String(readArr, pntr, tmpPntr - pntr, Charset.defaultCharset().name());
                    buffer.addLine(text);
                    // The +1 skips the newline. For the bytes "ab\ncd", "ab" is added, readOffset
                    // grows by 3, and "cd" waits for its newline.
                    readOffset += (tmpPntr - pntr + 1);
                    pntr = tmpPntr + 1;
                    if (enc) break;
                }
            }
        } catch (Exception e) {
            String errParam = strings[3] + e.getMessage() + strings[0] + " " + logFileName;
            logger.warn(errParam, e);
            errorMessage = errParam;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    String errParam = strings[3] + e.getMessage() + strings[2] + strings[1];
                    logger.warn(errParam, e);
                    errorMessage = errParam;
                }
            }
        }
    }

    /**
     * cancel(true) may interrupt a run in progress; the buffer is emptied afterwards.
     */
    public void stop() {
        task.cancel(true);
        buffer.clear();
    }
    static private final String[] strings = {"", "", "", ""};

    static {
        // Each entry is replaced at class load, before run can use it.
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode(strings[i]);
        }
    }

    static private String decode(String str) {
        char[] strArray = str.toCharArray();
        for (int i = 0, len = strArray.length; i < len; i++) {
            // XOR each character with a five-character rotating key
            switch (i % 5) {
                case 0:
                    strArray[i] = (char) (strArray[i] ^ 'U');
                    break;
                case 1:
                    strArray[i] = (char) (strArray[i] ^ '.');
                    break;
                case 2:
                    strArray[i] = (char) (strArray[i] ^ '\"');
                    break;
                case 3:
                    strArray[i] = (char) (strArray[i] ^ '\u001D');
                    break;
                default: //case 4
                    strArray[i] = (char) (strArray[i] ^ 'f');
                    break;
            }
        }
        return (new String(strArray)).intern();
    }
}
