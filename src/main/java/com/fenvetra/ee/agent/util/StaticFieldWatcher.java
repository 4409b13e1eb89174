/*
 * Parses a comma-separated spec of class#field pairs into an array that each scheduled pass reads.
 * Every pass asks the agent context for the loaded classes of each name and reads the static field
 * of that name reflectively. The recorder receives a value only when the shared bag of seen values
 * accepts it as new, so an unchanged value is not reported again. Nothing is read until start
 * schedules the pass, and stop cancels it.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.util.collections.ObjectBag;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Watches static fields, given as "class#field" entries separated by commas: once a minute it
 * reads each field of every loaded class of that name and hands each new value to the recorder.
 */
public class StaticFieldWatcher implements Runnable {

    private static final Logger LOG = Logger.getLogger(StaticFieldWatcher.class);
    private static final long PERIOD_SECONDS = 60;

    private final AgentContext context;
    private final Scheduler scheduler;
    private final ObjectRecorder recorder;
    /**
     * Replaced as a whole by setStaticFields and never changed in place, so a pass that is running
     * keeps reading one consistent array.
     */
    private volatile String[][] fields = new String[0][];
    private final ObjectBag<Object> seen = new ObjectBag<Object>();
    private ScheduledTask task;

    public StaticFieldWatcher(AgentContext context, Scheduler scheduler, ObjectRecorder recorder) {
        this.context = context;
        this.scheduler = scheduler;
        this.recorder = recorder;
    }

    public void setStaticFields(String spec) {
        String[] entries = spec == null ? new String[0] : spec.split(",");
        String[][] parsed = new String[entries.length][];
        int n = 0;
        for (String entry : entries) {
            int hash = entry.indexOf('#');
            // Needs text on both sides of the '#': "A#x" is kept, while "#x", "A#" and entries
            // without '#' are dropped.
            if (hash > 0 && hash < entry.length() - 1) {
                parsed[n++] = new String[] { entry.substring(0, hash).trim(), entry.substring(hash + 1).trim() };
            }
        }
        // Shrinks the array to the valid entries; for example, "A#x,bad,B#y" fills 2 of its 3
        // slots.
        String[][] result = new String[n][];
        System.arraycopy(parsed, 0, result, 0, n);
        fields = result;
    }

    public synchronized void start() {
        // Repeated calls schedule only one task, and the first pass runs without delay.
        if (task == null) {
            task = scheduler.schedule(this, 0, PERIOD_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            // Clearing the task lets a later start schedule it again.
            task = null;
        }
    }

    public void run() {
        for (String[] f : fields) {
            for (Class<?> c : context.getMatchingClasses(f[0])) {
                try {
                    Field field = c.getDeclaredField(f[1]);
                    // An instance field of that name is skipped, because get(null) can read only a
                    // static one.
                    if (!Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value != null && seen.add(value)) {
                        recorder.recordObject(value, f[0], f[1]);
                    }
                } catch (Exception e) {
                    LOG.debug("Cannot read static field " + f[0] + "#" + f[1], e);
                }
            }
        }
    }
}
