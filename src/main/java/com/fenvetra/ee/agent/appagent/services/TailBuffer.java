package com.fenvetra.ee.agent.appagent.services;

import java.util.ArrayDeque;

/**
 * The lines of a log file read since the last collection, the newest {@link #MAX_LINES} at most.
 */
class TailBuffer {

    static final int MAX_LINES = 1000;

    private final ArrayDeque<String> lines = new ArrayDeque<String>();

    /** @param name the log file that the lines come from */
    TailBuffer(String name) {
    }

    synchronized void addLine(String line) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(line);
    }

    void append(String line) {
        addLine(line);
    }

    /** @return the lines, one a line, and empties the buffer */
    synchronized String getContents() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        lines.clear();
        return sb.toString();
    }

    synchronized void clear() {
        lines.clear();
    }
}
