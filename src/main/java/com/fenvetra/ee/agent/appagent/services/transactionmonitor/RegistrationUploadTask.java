/*
 * Cleanup-hook task that registers pending thread-task names and records the component ids
 * returned for them. Each run works on state held by the collector CorrelationCache through its
 * static accessors. It stops early if the cache is stopped, and reports an event when the
 * registration limit is reached. It then drains the pending queue into a scratch list, turns each
 * name into diagnostic data, and sends the batch to the registration service. Returned ids go into
 * the registered-task map, and the finally block empties both scratch collections so the next run
 * starts clean.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.Map;
import java.util.Set;

class RegistrationUploadTask implements CleanupHook {
   private final CorrelationCache collector;
   final CorrelationCache dispatcher;
   private static final String[] strings;

   public RegistrationUploadTask(CorrelationCache dispatcher, CorrelationCache collector) {
      this.dispatcher = dispatcher;
      this.collector = collector;
   }

   public void run() {
      // Captured once per run. When the flag is set, each loop stops after its first entry, and a
      // successful registration still falls through to the error log.
      int breakFlag = AgentFlags.breakFlag ? 1 : 0;

      try {
         if(CorrelationCache.isStopped(this.collector)) {
            return;
         }

         // Reaching the limit only triggers a report; the run continues, and queued names are
         // still drained and sent.
         if(CorrelationCache.isRegistrationLimitReached(this.collector)) {
            EventType eventType = EventType.AGENT_ASYNC_ADD_REG_LIMIT_REACHED;
            // The event service's shouldReport check, given the interval 900000, decides whether
            // this run reports; the message includes the current registration limit.
            if(CorrelationCache.getServiceContext(this.collector).getEventService().shouldReport(eventType, 900000)) {
               CorrelationCache.getServiceContext(this.collector).getEventService().report(eventType, strings[2] + CorrelationCache.getRegistrationLimit(this.collector) + strings[4]);
            }
         }

         // Returning here still runs the finally block, which clears the scratch collections.
         if(CorrelationCache.getPendingTaskQueue(this.collector).isEmpty()) {
            return;
         }

         // Moves the queued names into the drained-task list, which is cleared in finally whether
         // or not registration succeeds.
         CorrelationCache.getPendingTaskQueue(this.collector).drainTo(CorrelationCache.getDrainedTasks(this.collector));
         for(String taskName : CorrelationCache.getDrainedTasks(this.collector)) {
            // The task name fills all three string arguments of the diagnostic entry.
            CorrelationCache.getDiagnosticData(this.collector).add(DiagnosticDataFactory.create(taskName, taskName, taskName, ApplicationDiagnosticDataType.THREAD_TASK));
            if(breakFlag != 0) {
               break;
            }
         }

         if(CorrelationCache.getDiagnosticData(this.collector).size() > 0) {
            // Only the first element of the register result is used. It maps each task name to a
            // Long component id.
            Map registered = CorrelationCache.getRegistrationService(this.collector).register(CorrelationCache.getDiagnosticData(this.collector), CorrelationCache.getLogger()).getFirst();
            if(null != registered && !registered.isEmpty()) {
               CorrelationCache.getLogger().info(strings[1] + registered + "");
               for(String taskName : (Set<String>) registered.keySet()) {
                  ComponentId componentId = new ComponentId((Long)registered.get(taskName));
                  // putIfAbsent keeps any id already stored for a name, so registering the same
                  // name again does not replace it.
                  CorrelationCache.getRegisteredTasks(this.collector).putIfAbsent(taskName, componentId);
                  if(breakFlag != 0) {
                     break;
                  }
               }

               // The normal success path exits here. Falling through to the error log means
               // register returned null or an empty map, or the break flag is set.
               if(breakFlag == 0) {
                  return;
               }
            }

            // Logged when diagnostic data was built but no ids came back.
            CorrelationCache.getLogger().error(strings[3]);
         }
      } catch (Throwable e) {
         // Any Throwable, including errors, is logged and swallowed, so the run ends without
         // propagating it.
         CorrelationCache.getLogger().error(strings[0], e);
      } finally {
         // Drained names and their diagnostic data are discarded even after a failed registration;
         // they are not put back on the pending queue.
         CorrelationCache.getDrainedTasks(this.collector).clear();
         CorrelationCache.getDiagnosticData(this.collector).clear();
      }

   }

   static {
      // Builds the five message strings in turn. For each, every character is XORed with 10, 34,
      // 10, 14 or 77, chosen by index modulo 5, and the result is interned into the next slot of
      // decoded.
      String[] decoded = new String[5];
      char[] chars = "".toCharArray();
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char[] target = buffer;
         int position = index;
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 10;
            break;
         case 1:
            key = 34;
            break;
         case 2:
            key = 10;
            break;
         case 3:
            key = 14;
            break;
         default:
            key = 77;
         }

         target[position] = (char)(current ^ key);
      }

      String value = (new String(buffer)).intern();
      int decodedLength = length;
      decoded[0] = value;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char[] target = buffer;
         int position = index;
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 10;
            break;
         case 1:
            key = 34;
            break;
         case 2:
            key = 10;
            break;
         case 3:
            key = 14;
            break;
         default:
            key = 77;
         }

         target[position] = (char)(current ^ key);
      }

      value = (new String(buffer)).intern();
      decodedLength = length;
      decoded[1] = value;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char[] target = buffer;
         int position = index;
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 10;
            break;
         case 1:
            key = 34;
            break;
         case 2:
            key = 10;
            break;
         case 3:
            key = 14;
            break;
         default:
            key = 77;
         }

         target[position] = (char)(current ^ key);
      }

      value = (new String(buffer)).intern();
      decodedLength = length;
      decoded[2] = value;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char[] target = buffer;
         int position = index;
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 10;
            break;
         case 1:
            key = 34;
            break;
         case 2:
            key = 10;
            break;
         case 3:
            key = 14;
            break;
         default:
            key = 77;
         }

         target[position] = (char)(current ^ key);
      }

      value = (new String(buffer)).intern();
      decodedLength = length;
      decoded[3] = value;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char[] target = buffer;
         int position = index;
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 10;
            break;
         case 1:
            key = 34;
            break;
         case 2:
            key = 10;
            break;
         case 3:
            key = 14;
            break;
         default:
            key = 77;
         }

         target[position] = (char)(current ^ key);
      }

      value = (new String(buffer)).intern();
      decodedLength = length;
      decoded[4] = value;
      // strings is assigned only after all five slots are filled, so run always reads complete
      // entries.
      strings = decoded;
   }
}
