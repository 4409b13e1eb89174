/*
 * Wraps a JmxTask so that run() calls its collect() only when JmxService.canReportDataOf(owner)
 * returns false. Any Throwable thrown by collect is logged as a warning that includes the task
 * name, and it does not escape run.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

class GuardedTask implements CleanupHook {
    private GuardedTask(JmxService owner, JmxTask r, String msg)
    {
        this.owner = owner;
        task = r;
        taskName = msg;
    }

    public void run()
    {
        // A true result skips collection entirely for this run. Collection only happens when the
        // check returns false.
        if (JmxService.canReportDataOf(owner))
        {
            return;
        }
        try
        {
            task.collect();
        }
        catch (Throwable t)
        {
            JmxService.getLog(owner).warn(strings[0] + taskName + strings[1], t);
        }
    }

    JmxTask task;

    String taskName;

    final JmxService owner;
    static {
        String values[] = new String[2];
        char first[] = "".toCharArray();

        for (int i = 0; i < first.length; ++i)
        {
            int idx = i % 5;
            first[i] ^= (char) (idx == 0 ? 103 : idx == 1 ? 98 : idx == 2 ? 123 : idx == 3 ? 33 : 126);
        }

        values[0] = (new String(first)).intern();
        char second[] = "".toCharArray();

        for (int i = 0; i < second.length; ++i)
        {
            int idx = i % 5;
            second[i] ^= (char) (idx == 0 ? 103 : idx == 1 ? 98 : idx == 2 ? 123 : idx == 3 ? 33 : 126);
        }

        values[1] = (new String(second)).intern();
        strings = values;
    }

    /**
     * The AccessMarker argument is never read. It only selects this package-visible overload,
     * which forwards to the private constructor.
     */
    GuardedTask(JmxService owner, JmxTask r, String msg, AccessMarker marker)
    {
        this(owner, r, msg);
    }
    private static final String strings[];
}
