package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Thread ids, names and stack traces, captured and formatted for logs and snapshots.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static Thread getCurrentThread() {
        return Thread.currentThread();
    }

    public static long getThreadId(Thread thread) {
        return thread.getId();
    }

    public static String getThreadName(Thread thread) {
        return thread.getName();
    }

    /** The name and id of the thread. */
    public static String describe(Thread thread) {
        return thread.getName() + " (" + thread.getId() + ")";
    }

    public static String format(Thread thread) {
        return describe(thread);
    }

    /** The name, id, state and priority of the thread. */
    public static String getThreadInfo(Thread thread) {
        return describe(thread) + " " + thread.getState() + " priority " + thread.getPriority();
    }

    public static StackTraceElement[] getStackTrace(Thread thread) {
        return thread.getStackTrace();
    }

    public static StackTraceElement[] getStackTrace(Throwable throwable) {
        return throwable.getStackTrace();
    }

    public static StackTraceElement[] captureStackTrace(Thread thread) {
        return thread.getStackTrace();
    }

    /** The first maxFrames frames of the throwable's stack; the log is told how many were left out. */
    public static StackTraceElement[] captureStackTrace(Throwable throwable, int maxFrames, AgentLogger log) {
        StackTraceElement[] frames = throwable.getStackTrace();
        if (maxFrames < 0 || frames.length <= maxFrames) {
            return frames;
        }
        if (log.isDebugEnabled()) {
            log.debug(throwable.getClass().getName() + ": " + (frames.length - maxFrames) + " frames left out");
        }
        StackTraceElement[] kept = new StackTraceElement[maxFrames];
        System.arraycopy(frames, 0, kept, 0, maxFrames);
        return kept;
    }

    /** One frame a line. */
    public static String format(StackTraceElement[] frames) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement frame : frames) {
            sb.append("\tat ").append(frame).append('\n');
        }
        return sb.toString();
    }

    public static String formatStackTrace(StackTraceElement[] frames) {
        return format(frames);
    }

    /** The thread and its current stack. */
    public static String getStackDump(Thread thread) {
        return getThreadInfo(thread) + '\n' + format(thread.getStackTrace());
    }

    public static String describeStack(Thread thread) {
        return getStackDump(thread);
    }
}
