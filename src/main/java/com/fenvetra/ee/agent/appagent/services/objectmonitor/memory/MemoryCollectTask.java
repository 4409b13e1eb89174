/*
 * Takes one measuring pass over every object the monitor tracks and reports memory or
 * collection-size figures for those already registered under an id. The pass uses the channel
 * helper's counter modulo the monitor's mode to decide whether it samples; passes that do not
 * sample report only counts. Each object maps to a name, the name to a ComponentId, and the id to
 * a MemoryObjectInfo. shouldCollect consults configuration and memory thresholds before anything
 * is measured. A pass that gets past the enable check always ends with reportMemory.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdLookup;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Cleanup hook whose run performs one collection pass; every step reads the monitor's state
 * through MemoryObjectMonitor's static accessors.
 */
class MemoryCollectTask implements CleanupHook {
    private final MemoryObjectMonitor monitor;
    final MemoryObjectMonitor owner;

    /**
     * Log texts for run and collect, indexed 0 to 8, built once at class load.
     */
    private static final String[] MESSAGES = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    public MemoryCollectTask(final MemoryObjectMonitor owner, final MemoryObjectMonitor monitor) {
        this.owner = owner;
        this.monitor = monitor;
    }

    // Strings are stored XOR-encoded
    private static String decode(final String value) {
        // Each character is XORed with one of five keys chosen by its position, so running the
        // result through again restores the input.
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys cycle every five characters; for example, index 7 uses the same key as index 2.
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded texts share one instance.
        return new String(chars).intern();
    }

    /**
     * Catching Throwable keeps a failed pass, including a runtime error inside collect, from
     * escaping run; the failure is logged with the first message.
     */
    public void run() {
        try {
            collect();
        } catch (final Throwable t) {
            MemoryObjectMonitor.logger().error(MESSAGES[0], t);
        }
    }

    // CHECKSTYLE:OFF
    public void collect() {
        // The flag is read once, so the whole pass sees one value; when set, the loop below takes
        // its alternate branches.
        final boolean controlFlag = AgentFlags.controlFlag;
        // Stops the task if the agent is not enabled or monitoring is disabled
        if (!MemoryObjectMonitor.getChannel(monitor).isInitializedAndAgentEnabled()
                || MemoryObjectMonitor.isDisabled(monitor)) {
            return;
        }

        // boolean to indicate if objects would be sampled for memory in this run
        final int sample = MemoryObjectMonitor.getChannelHelper(monitor).getCount()
                % monitor.getMode();
        boolean sMode = false;
        if (sample == 0) {
            sMode = true;
            // The counter is set back to 1 once a sampling pass has started.
            MemoryObjectMonitor.getChannelHelper(monitor).setCount(1);
        }

        final MemoryCalculator memcalc = MemoryObjectMonitor.getMemoryCalculator(monitor);
        // Keys are objects and values are names; the name is looked up again for each object. An
        // object whose name has no ComponentId falls through to the warning at the end of the loop
        // body.
        for (Object object : MemoryObjectMonitor.getTrackedObjects(monitor).keySet()) {
            final String vname = MemoryObjectMonitor.getTrackedObjects(monitor).get(object);
            final ComponentId id = MemoryObjectMonitor.getRecordKeysByName(monitor).get(vname);
            if (null != id) {
                final MemoryObjectInfo info = MemoryObjectMonitor.getRecordsById(monitor).get(id.getId());
                // A registered name without an id record is logged and skipped when the flag is
                // off.
                if (null == info) {
                    MemoryObjectMonitor.logger().info(MESSAGES[4]);
                    if (!controlFlag)
                        continue;
                }

                // Objects that fail this gate are skipped silently when the flag is off.
                if (shouldCollect(id.getId(), info.getDataType())) {
                    if (sMode) {
                        if (info.getDataType() == ApplicationDiagnosticDataType.MEMORY) {
                            // beginMemoryCheck and endMemoryCheck bracket the calculation with the
                            // same id and calculator.
                            MemoryObjectMonitor.getOperations(monitor).beginMemoryCheck(id.getId(), memcalc);
                            final long value = memcalc.calculate(object, vname, id.getId());

                            MemoryObjectMonitor.getOperations(monitor).endMemoryCheck(id.getId(), value, memcalc);

                            // A zero result is not reported and moves straight to the next object.
                            if (value != 0 || controlFlag) {
                                monitor.reportAggregate(info.getDataType(), id.getId(), value);
                            } else
                                continue;
                        }
                        if (info.getDataType() == ApplicationDiagnosticDataType.COLLECTIONS) {
                            int collectionDepth = -1;
                            // The labeled block lets a Collection skip the Map check. If the
                            // object is neither, the depth stays -1 and the else branch below logs
                            // a warning.
                            sized: {
                                if (info.isCollection()) {
                                    collectionDepth = ((Collection<?>) object).size();
                                    if (!controlFlag)
                                        break sized;
                                }
                                if (info.isMap()) {
                                    collectionDepth = ((Map<?, ?>) object).size();
                                }
                            }

                            if (collectionDepth > -1) {
                                // Inform to collect memory metrics also
                                if (MemoryObjectMonitor.getOperations(monitor).checkCollectionSize(id.getId(), collectionDepth, memcalc)) {
                                    final long val = memcalc.calculate(object, vname, id.getId());
                                    MemoryObjectMonitor.logger()
                                        .info(MESSAGES[8]
                                                + vname + "" + id
                                                + MESSAGES[1]
                                                + StringUtils.formatSize(val) + "");
                                }
                                // The collection check is closed whether or not the size check
                                // asked for memory.
                                MemoryObjectMonitor.getOperations(monitor).endCollectionCheck(id.getId(), memcalc);

                                MemoryObjectMonitor.getMetrics(monitor).recordCollectionSize(
                                    info.getDataType(), id.getId(), collectionDepth);
                                if (MemoryObjectMonitor.logger().isDebugEnabled()) {
                                    MemoryObjectMonitor.logger()
                                        .debug(MESSAGES[3]
                                                + id + MESSAGES[2]
                                                +
                                                collectionDepth + "");
                                }
                                // The size is recorded in metrics, optionally debug-logged, and
                                // then reported as a COLLECTIONS value.
                                monitor.reportCollection(ApplicationDiagnosticDataType.COLLECTIONS, id.getId(), collectionDepth);
                                if (controlFlag) {
                                    MemoryObjectMonitor.logger().warn(MESSAGES[7]);
                                }
                            } else {
                                MemoryObjectMonitor.logger().warn(MESSAGES[7]);
                            }

                            if (controlFlag)
                                monitor.reportCount(info.getDataType(), id.getId());
                        }
                    } else {
                        // On a pass that does not sample, each collectable object contributes only
                        // a count.
                        monitor.reportCount(info.getDataType(), id.getId());
                    }
                    // With the flag set, the loop stops after the first collectable object;
                    // otherwise it moves to the next one.
                    if (controlFlag)
                        break;
                    continue;
                }
                if (!controlFlag)
                    continue;
            }
            // Reached when the name has no ComponentId, or when the flag is set and the object
            // failed shouldCollect.
            MemoryObjectMonitor.logger().warn(MESSAGES[5] + id + MESSAGES[6]);
        }
        // Runs once per pass, even when no object was collected.
        monitor.reportMemory();
    }

    /**
     * COLLECTIONS depends only on the global setting. MEMORY needs a memory key for the id, a
     * threshold entry for that key's id, an enabled threshold and the global memory setting. When
     * the threshold entry is missing, the MEMORY record for the id is removed and the method
     * returns false. Every other type returns false.
     */
    boolean shouldCollect(final long id, final ApplicationDiagnosticDataType type) {
        if (type == ApplicationDiagnosticDataType.COLLECTIONS) {
            return ObjectMonitorConfig.isCollectionsEnabled();
        } else if (type == ApplicationDiagnosticDataType.MEMORY) {
            // First find component id and then threshold
            ComponentId computedId = MemoryObjectMonitor.getMemoryKeysById(monitor).get(id);
            if (null != computedId) {
                ConfigurationEntry th = ThresholdLookup.find(computedId.getId());
                if (null != th) {
                    return th.isEnabled() && ObjectMonitorConfig.isMemoryEnabled();
                } else {
                    MemoryObjectMonitor.removeByTypeFor(monitor, ApplicationDiagnosticDataType.MEMORY, id);
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
