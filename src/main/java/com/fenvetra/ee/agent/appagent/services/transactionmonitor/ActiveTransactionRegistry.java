/*
 * Keeps a bounded map from in-flight transaction contexts to their thread timers and runs two
 * scheduled jobs over that map: a stall detector on a fixed schedule in seconds and a
 * slow-transaction checker whose period is set in milliseconds. Callers add and remove entries
 * through register and unregister, which act only when the context's settings are enabled.
 * setPollIntervalMs reschedules the checker with a floor of MIN_INTERVAL_MS, or cancels it when
 * given a non-positive value. stop reports each still-pending transaction to the transaction
 * monitor while the kernel is enabled, then empties the map and resets the safety checker.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.SafetyChecker;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ActiveTransactionRegistry implements ErrorMonitor
{
    private static final Logger LOG = Logger.getLogger(xorDecode(decodeChars("")));

    public static final int DEFAULT_TIMEOUT_SECONDS = 60;

    public static final int DEFAULT_SAMPLE_SECONDS = 10;

    public static final int MIN_SAMPLE_SECONDS = 5;

    /**
     * The same map instance is passed to both scheduled tasks and is bounded at 2000 entries, with
     * the safety checker called when the bound is exceeded.
     */
    private final BoundedMap<TransactionContext4, ThreadTimer> activeTransactions;

    private final Scheduler scheduler;

    private final ScheduledTask timerTask;

    private final StallDetector snapshotTask;

    private final SlowTransactionChecker pollTask;

    /**
     * Null means polling is off; isSampling reports this, and setPollIntervalMs checks it to
     * decide whether an existing schedule must be cancelled first.
     */
    private ScheduledTask pollHandle;

    /**
     * Holds the last requested interval before the minimum is applied, starting at 0;
     * setPollIntervalMs compares new requests against it to skip rescheduling at an unchanged
     * interval.
     */
    private final ConfigurationChangeEvent pollIntervalSetting;

    private final SafetyChecker safetyChecker;

    public ActiveTransactionRegistry(Scheduler scheduler, int pollIntervalMillis, StallThresholdProvider transactionTrackingDisabledListener, IConfigManager icm, 
    		SnapshotService snapshotManager, CommonServices commonServices)
    {
    	int flowLevel = AgentFlags.flowGuardLevel;
    	this.pollIntervalSetting = new ConfigurationChangeEvent(0);
        

        TransactionMonitor rc = TransactionMonitorAgentService.getTransactionMonitor();

        this.safetyChecker = new SafetyChecker(rc, scheduler, 
        		commonServices, icm );
                
        this.activeTransactions = new BoundedCache<TransactionContext4, ThreadTimer>(2000, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, this.safetyChecker, strings[2], strings[3]);                        
        this.scheduler = scheduler;
        IConfigurationChannel ca = icm.getIConfigChannel();
        this.snapshotTask = new StallDetector(activeTransactions, ca, transactionTrackingDisabledListener,  snapshotManager);
        this.pollTask = new SlowTransactionChecker(this.activeTransactions, ca, snapshotManager);
        // Passes DEFAULT_TIMEOUT_SECONDS (60) and MIN_SAMPLE_SECONDS (5) as the two timing
        // arguments, in seconds, and keeps the handle so enableSampling can cancel it.
        this.timerTask = this.scheduler.schedule(this.snapshotTask, DEFAULT_TIMEOUT_SECONDS, MIN_SAMPLE_SECONDS, AgentTimeUnit.SECONDS);

        LOG.info(strings[1]);
        // Runs after pollTask and scheduler are assigned, because it schedules pollTask; a
        // non-positive value leaves polling off, since pollHandle is still null.
        this.setPollIntervalMs(pollIntervalMillis);
        if (flowLevel != 0) {
            AgentFlags.flowCounter++;
        }
    }

    public StallDetector getSnapshotTask()
    {
        return this.snapshotTask;
    }

    public void stop()
    {
    	int flowLevel = AgentFlags.flowGuardLevel;
    	// Pending transactions are reported only while the kernel is enabled, but the map is
    	// cleared and the checker reset in either case.
    	if (AgentKernel.getInstance().isEnabled()) {
            // report the transactions that are still pending
            MapIterator iter = this.activeTransactions.mapIterator();

            while (iter.hasNext())
            {
                TransactionContext4 ctx = (TransactionContext4)iter.next();
                ThreadTimer threadTimer = this.activeTransactions.get(ctx);
                TransactionMonitor rc = TransactionMonitorAgentService.getTransactionMonitor();
                // Each leftover transaction is recorded with the start time kept by its timer,
                // which is looked up by key during iteration.
                rc.recordTransaction(ctx, threadTimer.getStartTime());
                if (flowLevel != 0) {
                	break;
                }
            }
        }
        this.activeTransactions.clear();        
        safetyChecker.reset();
    }

    public void start()
    {
    }

    public void register(TransactionContext4 ctx, ThreadTimer timer)
    {
        // Contexts whose settings are disabled are never stored; unregister applies the same check
        // before removing.
        if (ctx.getSettings().isEnabled())
        {
            this.activeTransactions.put(ctx, timer);
        }
    }

    public void unregister(TransactionContext4 ctx)
    {
        if (ctx.getSettings().isEnabled())
        {
            this.activeTransactions.remove(ctx);
        }
    }

    public void enableSampling()
    {
        if (this.pollHandle != null)
        {
            // Both cancels pass true; pollHandle itself is left unchanged.
            this.pollHandle.cancel(true);
        }
        this.timerTask.cancel(true);
    }

    public boolean isSampling()
    {
        return (this.pollHandle != null);
    }

    public void setPollIntervalMs(int millis)
    {
        // A non-positive value stops polling: the handle is cancelled without interruption and
        // nulled, and the stored setting keeps its old value.
        if (millis <= 0)
        {
            if (this.pollHandle != null)
            {
                LOG.info(strings[6]);
                this.pollHandle.cancel(false);
                this.pollHandle = null;
            }
        }
        else
        {
            // Returns early only when polling is already running at the same requested value.
            // Example: two calls with 50 schedule once, because the second finds 50 stored and a
            // live handle.
            if (this.pollHandle != null && millis == this.pollIntervalSetting.getValue())
            {
                return;
            }
            this.pollIntervalSetting.setValue(millis);
            // enforce a minimum polling interval
            int freq = this.pollIntervalSetting.getValue();
            // The floor is applied to the scheduled period, not to the stored setting. Example:
            // millis 50 stores 50, freq becomes 100, and the task runs every 100 ms with the log
            // showing both numbers.
            if (millis < MIN_INTERVAL_MS)
            {
                freq = MIN_INTERVAL_MS;
            }
            if (this.pollHandle != null)
            {
                // The old schedule is cancelled without interruption so that a run already in
                // progress can finish before the new one starts.
                this.pollHandle.cancel(false);
            }
            this.pollHandle = this.scheduler.schedule(this.pollTask, freq, freq, AgentTimeUnit.MILLISECONDS);

            LOG.info(strings[7] + this.pollIntervalSetting.getValue() + strings[5] + freq + strings[4]);
        }
    }

    public ThreadTimer getTransaction(TransactionContext4 ctx)
    {
        return this.activeTransactions.get(ctx);
    }

    public int size()
    {
        return this.activeTransactions.count();
    }

    /**
     * Builds one formatted line per active transaction from its name, its formatted start time and
     * its thread's name; an empty map gives an empty array.
     */
    public String[] describeTransactions()
    {
    	int flowLevel = AgentFlags.flowGuardLevel;
    	List transactions = new ArrayList();
        Collection keys = this.activeTransactions.keys();
       
        for (Iterator it = keys.iterator(); it.hasNext();)
        {
            TransactionContext4 key = (TransactionContext4)it.next();
            ThreadTimer timer = this.activeTransactions.get(key);
            String time_ = DateFormatter.formatTime(timer.getStartTime());
            String ti = key.getTransactionName();
            String msg = String.format(strings[0], new Object[] {
                ti, time_, ThreadUtils.getThreadName(key.getThread()) });
            transactions.add(msg);        
            if (flowLevel != 0) {
            	break;
            }                
        }
        return CollectionUtil.toArray(transactions, new String[transactions.size()]);
    }
    
    
        /**
     * Decodes an obfuscated string constant.
     */
    private static char[] decodeChars(String s)
    {
        // A one-character input gets an extra XOR with 0x20 before the main pass; longer inputs
        // are copied unchanged.
        char[] result = s.toCharArray();
        if (result.length == 1)
        {
            result[0] ^= 0x20;
        }
        return result;
    }

    private static String xorDecode(char[] c)
    {
        // Each char is XORed in place with one of five keys chosen by index modulo 5. Example:
        // index 7 gives 7 % 5 = 2, so key 122. The result is interned.
        for (int i = 0, l = c.length; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 32;
                    break;
            }
            c[i] = (char)(c[i] ^ key);
        }
        return (new String(c)).intern();
    }

    /**
     * Filled once in the static block; index 0 is the describeTransactions format, 1 the startup
     * log, 2 and 3 go to the BoundedCache, 6 is the poll-stop log, and 4, 5 and 7 build the
     * poll-schedule log.
     */
    private static final String[] strings;
    static
    {
        
    	strings = new String[] {
    	              xorDecode(decodeChars("")),
    	              xorDecode(decodeChars("")),
    	              xorDecode(decodeChars("")),
    	              xorDecode(decodeChars("")),
    	              xorDecode(decodeChars("")),
    	              xorDecode(decodeChars("")),
    	              xorDecode(decodeChars("")),
    	              xorDecode(decodeChars("")) };
    }

    /**
     * The shortest poll period used. Any request below 100 ms runs every 100 ms.
     */
    private static final int MIN_INTERVAL_MS = 100;
}
