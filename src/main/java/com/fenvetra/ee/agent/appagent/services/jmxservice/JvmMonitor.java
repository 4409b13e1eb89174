/*
 * Holds JVM monitoring state and hands it out through static accessors that take the monitor as an
 * argument. The per-instance state is the young and old GC beans, a threshold, an enabled flag, a
 * counter and an optional PrintStream under a base directory. The constructor passes itself to a
 * JvmMonitorTask that it schedules with intervalMs. The thread list, counters map, thread MXBean
 * and logger are static, so every instance shares them.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.JvmMonitoring;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class JvmMonitor implements JvmMonitoring
{
    private static Logger logger = Logger.getLogger(decode(toXorChars("")));
    private PrintStream outputStream;
    /**
     * 1000 * 1000 * 1000 is 1,000,000,000, which fits in an int because the int maximum is about
     * 2.1 billion.
     */
    private final static int ONE_BILLION = 1000 * 1000 * 1000;
	private final static String logFileName = decode(toXorChars(""));
    private GarbageCollectorMXBean youngGcBean; 
    private GarbageCollectorMXBean oldGcBean;     
    /**
     * Kept in an AtomicLong so that setThreshold and holders of getThreshold(monitor) share one
     * value that can be updated across threads.
     */
    private final AtomicLong threshold = new AtomicLong(0);    
    private boolean enabled;
    private int counter;
    private final String baseDir;    
    private final static List<Thread> threads = new ArrayList<Thread>(20);
    /**
     * 1000 * 60 gives 60,000 ms. The constructor passes it as both timing arguments to schedule.
     */
    private static int intervalMs = 1000 * 60;
    
    /**
     * Static, so each new monitor overwrites the value read by getThreadBean.
     */
    private static ThreadMXBean threadBean;

    /**
     * A plain HashMap shared by all instances. getCounters returns it as is.
     */
    private static Map<String, AtomicLong> counters = new HashMap<String, AtomicLong>();

    public JvmMonitor(String dir)
    {
        baseDir = dir;

        // The order matters: the thread bean is set first, the task is scheduled second, and the
        // file is opened last. If opening the file fails, the task is already scheduled and
        // outputStream stays unset. Every exception here is logged and swallowed, so construction
        // never fails.
        try
        {
            threadBean = ManagementFactory.getThreadMXBean();
            // Schedule timed task
            AgentConfiguration.getScheduler().schedule(
                new JvmMonitorTask(this), intervalMs, intervalMs, AgentTimeUnit.MILLISECONDS);
            createOutputStream();
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Opens the file only when JmxConfig.fileOutputEnabled is set; otherwise outputStream is left
     * unchanged. FileOutputStream truncates an existing file. The static
     * createOutputStream(monitor) calls this again later.
     */
    private void createOutputStream() throws FileNotFoundException
    {
        if (JmxConfig.fileOutputEnabled)
        {
            // For example, baseDir "/var/agent" on a Unix system gives "/var/agent/" followed by
            // logFileName.
            File file = new File(baseDir + File.separatorChar + logFileName);
            outputStream = new PrintStream(new FileOutputStream(file));
        }
    }

    public void setYoungGcBean(GarbageCollectorMXBean youngGcBean)
    {
        this.youngGcBean = youngGcBean;
    }


    public void setOldGcBean(GarbageCollectorMXBean oldGcBean)
    {
        this.oldGcBean = oldGcBean;
    }


    public void addThread(Thread thread)
    {
        // getThreads returns this same list, so the list's own monitor is the lock that addThread
        // and clearThreads coordinate on.
        synchronized (threads)
        {
            threads.add(thread);
        }
    }

    public void clearThreads()
    {
        synchronized (threads)
        {
            threads.clear();
        }
    }

    public void setThreshold(long threshold)
    {
        this.threshold.set(threshold);
    }

    public long getYoungGcCount()
    {
        // A result of -1 means no bean was set, which keeps it apart from a real count of zero
        // collections.
        long gcCount = -1;
        if (youngGcBean != null)
        {
        gcCount = youngGcBean.getCollectionCount();
        }
        return gcCount;
    }

    public long getOldGcCount()
    {
        long gcCount = -1;
        if (oldGcBean != null)
        {
            gcCount = oldGcBean.getCollectionCount();
        }
        return gcCount;
    }

    static List getThreads()
    {
        return threads;
    }

    static Map getCounters()
    {
        return counters;
    }

    static int getCounter(JvmMonitor monitor)
    {
        return monitor.counter;
    }

    /**
     * Returns the value it was given, so a call can be used as an expression.
     */
    static boolean setEnabled(JvmMonitor monitor, boolean enabled)
    {
        monitor.enabled = enabled;
        return enabled;
    }

    static PrintStream getOutputStream(JvmMonitor monitor)
    {
        return monitor.outputStream;
    }

    static void createOutputStream(JvmMonitor monitor) throws FileNotFoundException
    {
        monitor.createOutputStream();
    }

    static Logger getLogger()
    {
        return logger;
    }

    static boolean isEnabled(JvmMonitor monitor)
    {
        return monitor.enabled;
    }

    /**
     * Like setEnabled, returns the value just stored.
     */
    static int setCounter(JvmMonitor monitor, int counter)
    {
        monitor.counter = counter;
        return counter;
    }

    static ThreadMXBean getThreadBean()
    {
        return threadBean;
    }

    static AtomicLong getThreshold(JvmMonitor monitor)
    {
        return monitor.threshold;
    }

    static GarbageCollectorMXBean getYoungGcBean(JvmMonitor monitor)
    {
        return monitor.youngGcBean;
    }

    static GarbageCollectorMXBean getOldGcBean(JvmMonitor monitor)
    {
        return monitor.oldGcBean;
    }

    /**
     * Flips the only char with 15 when the input has exactly one char. Longer or empty input
     * passes through unchanged before decode.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 15;
        }
         return chars;
    }

    /**
     * XORs each char with a key that repeats every 5 positions, chosen by i % 5. The result is
     * interned.
     */
    private static String decode(char[] str) {
        for (int i = 0, len = str.length; i < len; ++i)
        {
            int idx = i % 5;
            int v = idx == 0 ? 78 : idx == 1 ? 45 : idx == 2 ? 109 : idx == 3 ? 36 : 15;
            str[i] ^= v;
        }
        return new String(str).intern();
    }
}
