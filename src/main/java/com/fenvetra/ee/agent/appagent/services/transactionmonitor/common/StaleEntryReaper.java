/*
 * Tracks pending entries keyed by string id and in-flight calls keyed by transaction context,
 * stamping each with Clock.now() when it is added. addEntry/removeEntry and addCall/removeCall
 * fill and drain the two maps. run is handed to the scheduler with a 60-second delay and a
 * 5-second period, and it reports every item older than its timeout through the
 * TransactionMonitorBridge. run removes nothing itself, so an expired item is reported again on
 * later sweeps unless something removes it. The two timeouts sit in ConfigurationChangeEvent
 * holders that servicePropertyChanged updates in place, so a new value applies on the next sweep.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class StaleEntryReaper implements CleanupHook, ServicePropertyListener, ErrorMonitor
{
    private static final String[] STRINGS;
    private static final Logger LOG;
    private static final int SCHEDULE_PERIOD = 5; //seconds
    private static final int SCHEDULE_DELAY = 60; //seconds
    public static final String REQUEST_TIMEOUT_KEY; //seconds
    public static final String CALL_TIMEOUT_KEY; //seconds
    public static final int DEFAULT_REQUEST_TIMEOUT = 300; //seconds
    public static final int DEFAULT_CALL_TIMEOUT = 300; //seconds

    /**
     * Pending entries keyed by the errorId given to addEntry, created with a capacity argument of
     * 10000.
     */
    private final BoundedMap<String, PendingEntry> entries = new BoundedCache(10000, STRINGS[3], STRINGS[4]);
    /**
     * The ComponentId here carries only the timestamp set in addCall, and run reads it back to
     * compute the call's age.
     */
    private final BoundedMap<TransactionContext4, ComponentId> callEntries = new BoundedMap<TransactionContext4, ComponentId>();
    private final TransactionMonitorBridge reporter;
    private final IConfigManager configManager;
    /**
     * Held in seconds; run multiplies by 1000 to compare against millisecond ages.
     */
    private ConfigurationChangeEvent requestTimeout;
    private ConfigurationChangeEvent callTimeout;

    /**
     * Reads both timeouts from props through StringUtils.parseInt, with 300 seconds as the
     * fallback for each.
     */
    public StaleEntryReaper(TransactionMonitorBridge reporter, IConfigManager configManager, Scheduler scheduler, Map<String, String> props)
    {
        this.reporter = reporter;
        this.configManager = configManager;
        // The timeouts are set before the timer is scheduled, so run never reads a null holder.
        loadConfig(props);

        // schedule the timer
        scheduler.schedule(this, SCHEDULE_DELAY, SCHEDULE_PERIOD, AgentTimeUnit.SECONDS);
    }

    /**
     * Takes the timeouts directly, but registers for the same two property keys as the map-based
     * constructor.
     */
    public StaleEntryReaper(TransactionMonitorBridge reporter, IConfigManager configManager, Scheduler scheduler, int requestTimeout, int callTimeout)
    {
        final boolean controlFlag = AgentFlags.controlFlag;
        this.reporter = reporter;
        this.configManager = configManager;
        this.requestTimeout = new ConfigurationChangeEvent(requestTimeout);
        this.callTimeout = new ConfigurationChangeEvent(callTimeout);
        // Registering for both keys routes later changes to servicePropertyChanged.
        this.configManager.registerConfigPropertyChangeListener(STRINGS[3], new String[]{REQUEST_TIMEOUT_KEY, CALL_TIMEOUT_KEY}, this);

        // schedule the timer
        scheduler.schedule(this, SCHEDULE_DELAY, SCHEDULE_PERIOD, AgentTimeUnit.SECONDS);
        if (controlFlag)
        {
            AgentFlags.controlCounter++;
        }
    }

    public int getRequestTimeout()
    {
        return requestTimeout.get();
    }

    public int getCallTimeout()
    {
        return callTimeout.get();
    }

    private void loadConfig(Map<String, String> props)
    {
        this.requestTimeout = new ConfigurationChangeEvent(StringUtils.parseInt(props.get(REQUEST_TIMEOUT_KEY), DEFAULT_REQUEST_TIMEOUT));
        this.callTimeout = new ConfigurationChangeEvent(StringUtils.parseInt(props.get(CALL_TIMEOUT_KEY), DEFAULT_CALL_TIMEOUT));
        configManager.registerConfigPropertyChangeListener(STRINGS[3], new String[]{REQUEST_TIMEOUT_KEY, CALL_TIMEOUT_KEY}, this);
    }

    public void clearEntries()
    {
        entries.clear();
        callEntries.clear();
    }

    public void onStop()
    {
        // nothing to do
    }

    /**
     * The age of the entry that run measures counts from this timestamp.
     */
    void addEntry(String regId, String errorId, boolean snapshot, boolean deviation)
    {
        entries.put(errorId, new PendingEntry(this, regId, snapshot, deviation, Clock.now()));
    }

    void removeEntry(String errorId)
    {
        entries.remove(errorId);
    }

    void addCall(TransactionContext4 call)
    {
        callEntries.put(call, new ComponentId(Clock.now()));
    }

    void removeCall(TransactionContext4 call)
    {
        callEntries.remove(call);
    }

    /**
     * Returns at once while the agent is not initialized and enabled, so nothing is reported or
     * logged in that state.
     */
    public void run()
    {
        final boolean controlFlag = AgentFlags.controlFlag;
        if (!configManager.getIConfigChannel().isInitializedAndAgentEnabled())
        {
            return;
        }

        try
        {
            final long now = Clock.now();
            
            if (callEntries.size() > 0)
            {
                MapIterator itr = callEntries.keyIterator();
                while (itr.hasNext())
                {
                    final TransactionContext4 call = (TransactionContext4)itr.next();
                    // get may return null if the key is gone by this point; the null check skips
                    // such keys.
                    ComponentId pe = callEntries.get(call);
                    // With callTimeout 300 the limit is 300000 ms, so a call added at t=1000 is
                    // reported once now exceeds 301000.
                    if (pe != null && now-pe.getTimestamp() > (this.callTimeout.get()*1000))
                    {
                        reporter.timeoutCall(call);
                        LOG.warn(STRINGS[1]+call.describe());
                    }
                    if (controlFlag) break;
                }
            }

            if (entries.size() > 0)
            {
                MapIterator itr = entries.keyIterator();
                while (itr.hasNext())
                {
                    String id = (String)itr.next();
                    PendingEntry pe = entries.get(id);
                    if (pe != null && (now-pe.createdAt) > (this.requestTimeout.get()*1000))
                    {
                        // Snapshot entries go to timeoutSnapshotRequest and all others to
                        // timeoutRequest, each with the error id and the entry's regId.
                        if (pe.snapshot)
                        {
                            reporter.timeoutSnapshotRequest(id, pe.regId);
                            if (controlFlag)
                            {
                                reporter.timeoutRequest(id, pe.regId);
                            }
                        }
                        else
                        {
                            reporter.timeoutRequest(id, pe.regId);
                        }
                        LOG.warn(STRINGS[0]+pe);
                    }
                    if (controlFlag) break;
                }
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable means no exception or error thrown during a sweep escapes run.
            LOG.error(STRINGS[2], e);
        }
    }

    /**
     * Values below zero are ignored. A value of zero makes any item older than 0 ms count as
     * expired on the next sweep.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue)
    {
        LOG.info(STRINGS[6]+propertyName+STRINGS[5]+propertyValue);
        int newTimeout = StringUtils.toInt(propertyValue);
        if (newTimeout >= 0)
        {
            if(propertyName.equals(REQUEST_TIMEOUT_KEY))
            {
                requestTimeout.set(newTimeout);
                if (!AgentFlags.controlFlag) return;
            }
            if(propertyName.equals(CALL_TIMEOUT_KEY))
            {
                callTimeout.set(newTimeout);
            }
        }
    }

    /**
     * Fills the two property keys, the seven message and name strings in STRINGS, and the logger
     * name through prepare and decode.
     */
    static
    {
        String[] strings = new String[7];
        REQUEST_TIMEOUT_KEY = decode(prepare(""));
        CALL_TIMEOUT_KEY = decode(prepare(""));
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        STRINGS = strings;
        LOG = Logger.getLogger(decode(prepare("")));
    }

    private static char[] prepare(String s)
    {
        // Only an array of exactly one char gets the extra XOR with 0x6b; other lengths pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    // Restores an obfuscated string constant
    private static String decode(char[] chars)
    {
        // Each char is XORed with a key picked by its index mod 5. For example, index 7 gives
        // 7%5=2, which selects key 94.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i%5)
            {
                case 0 : key = 84; break;
                case 1 : key = 88; break;
                case 2 : key = 94; break;
                case 3 : key = 125; break;
                default: key = 107; break;
            }
            chars[i] = (char)((int)chars[i]^key);
        }
        // intern returns the canonical String instance for the result.
        return new String(chars).intern();
    }
}
