/*
 * Collects ThreadInfoWrapper entries keyed by thread id and prints them as a lock report. For each
 * thread it shows the name, the lock it waits on if any, and the lock owner's name when that owner
 * was also recorded. Entries print in insertion order. Recording an id again replaces its wrapper
 * but keeps its original position. clear empties the collection so it can be reused.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadInfoWrapper;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThreadDumpCollector
{
    private Map<Long, ThreadInfoWrapper> threads = new LinkedHashMap<Long, ThreadInfoWrapper>();

    private static final String[] decodedStrings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    public void recordThread(ThreadInfoWrapper thread)
    {
        this.threads.put(thread.getThreadInfo().getThreadId(), thread);
    }

    public void clear()
    {
        this.threads.clear();
    }

    public void dump(PrintWriter printWriter)
    {
        // Read once on entry; when set, the loop below prints only the first thread, bumps the
        // shared counter and stops.
        boolean dumpFlag = AgentFlags.dumpFlag;
        printWriter.println();
        printWriter.println((decodedStrings[3]));
        printWriter.print((decodedStrings[1]));
        
        for (Map.Entry<Long, ThreadInfoWrapper> entry : this.threads.entrySet()) {
            ThreadInfoWrapper info = entry.getValue();
            printWriter.println();
            printWriter.append("").append(info.getThreadInfo().getThreadName()).append((decodedStrings[2]));
            printWriter.println();
            String string2 = decodedStrings[4];
            // Threads that are not blocked or waiting have a null LockInfo and get no lock line.
            if (info.getThreadInfo().getLockInfo() != null) {
                printWriter.print((decodedStrings[0]+info.getThreadInfo().getLockInfo()));
            }
            // The owner is looked up by getLockOwnerId. If the owner was not recorded here, or
            // there is no owner (ThreadInfo reports -1), nothing is printed.
            ThreadInfoWrapper threadInfo = this.threads.get(info.getThreadInfo().getLockOwnerId());
            if (threadInfo != null) {
                printWriter.print((string2+" " + threadInfo.getThreadInfo().getThreadName()));
            }

            if (dumpFlag) {
                ++AgentFlags.counter;
                break;
            }
        }
        printWriter.println();
        printWriter.println();
    }

    private static char[] decodeChars(String s)
    {
        char[] c = s.toCharArray();
        int len = c.length;
        int i = 0;
        while (len > i) {
            // Each char is XORed with a key chosen by its index modulo 5.
            c[i] = (char)(c[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 117 : 20) : 86) : 8) : 20));
            i++;
        }
        return c;
    }

    private static String decodeString(char[] c)
    {
        String str = new String(c).intern();
        return str;
    }
}
