/*
 * Batches purge notices into one warning event per minute. record() counts every purge but keeps
 * at most 50 message texts, and the first record of a window sets a deadline 60 seconds out and
 * schedules this hook on the agent scheduler. run() flushes once the deadline has passed, sending
 * a WARN agent event whose properties are the numbered messages and whose description carries the
 * total count, then resets the window. All methods synchronize on the instance, so records from
 * many threads and the scheduled run do not interleave.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Purger implements CleanupHook
  {
    private static final int MAX_MESSAGES = 50; 
    private final AgentBinding binding;
    private final List<String> messages = new ArrayList<String>();
    private int count;
    private long deadline;
    private boolean scheduled;


    Purger()
      {
        binding = (AgentBinding) TransactionMonitorAgentService.getTransactionMonitor().getAgentBinding();
      } 

    synchronized void record(TransactionContext txC, PurgeContext cC, CurrentRequestContext.PurgeReason reason)
      {
        count += 1;
        if (messages.size() < MAX_MESSAGES)
          { 
            // When cC is null the text falls back to txC.toString(), so callers must pass a
            // transaction context in that case.
            messages.add(strings[4] + ConstantKeys.stringOf(reason, reason) + strings[3] + ((cC != null ? cC.describe() : txC.toString())));
          } 
        // Only the first record of a window sets the deadline; later records do not push it out.
        if (deadline == 0)
          { 
            deadline = Clock.currentTimeMillis() + 60000L;
          } 
        schedule();
      } 

    private synchronized void schedule()
      {
        if (!scheduled)
          { 
            if (deadline > 0)
              { 
                Scheduler scheduler = AgentConfiguration.getScheduler();
                // Without a scheduler nothing is submitted and scheduled stays false, so the next
                // record() tries again.
                if (scheduler != null)
                  { 
                    long millisFromNow = deadline - Clock.currentTimeMillis();
                    // A deadline already passed is scheduled immediately rather than with a
                    // negative delay.
                    if (millisFromNow < 0)
                      { 
                        millisFromNow = 0;
                      } 
                    scheduler.schedule(this, millisFromNow, AgentTimeUnit.MILLISECONDS); 
                    // Prevents a second submission while one run is pending.
                    scheduled = true;
                  } 
              }
          } 
      } 

    public synchronized void run()
      {

        // Cleared first so the schedule() call below can resubmit for a deadline not yet reached.
        scheduled = false;

        // A run before the deadline falls through to schedule() for the remaining time; after a
        // flush the method returns, or with the flag set calls schedule(), which sees the zero
        // deadline and submits nothing.
        if ((deadline != 0) && (deadline <= Clock.currentTimeMillis()))
          { 
            flush();
            if (!AgentFlags.ALTERNATE_PATH)
              { 
                return;
              }
          } 

        schedule();
      } 

    private synchronized void flush()
      {
        

        final boolean log = AgentFlags.ALTERNATE_PATH;

        // Keys are numbered from 1 with a fixed prefix; with the flag set only the first message
        // is kept, but the list is cleared either way.
        Map<String, String> props = new HashMap<String, String>(messages.size());
        {
          int n = 0;
          for (String m : messages)
            {
              props.put(strings[1] + Integer.toString(++n), m);
              if (log) break;
            }
          messages.clear();
        }

        AgentEventData data = new AgentEventData(
            Clock.currentTimeMillis(),
            NotificationSeverity.WARN,
            EventType.AGENT_EVENT,
            props,
            Integer.toString(count) + strings[0]);
        data.setSubType(strings[2]);
        ConfigSource config = AgentConfiguration.getConfigSource();
        new AgentEventSender(data, binding, config).send();
        // Resetting both fields lets the next record() open a fresh window and a fresh count.
        deadline = 0;
        count = 0;
      } 



   private static final String[] strings;
   static
      {
      String[] strings_1 = new String[5];
      strings_1[0] = ""; 
      strings_1[1] = ""; 
      strings_1[2] = ""; 
      strings_1[3] = ""; 
      strings_1[4] = ""; 
      strings = strings_1;
      }

  }
