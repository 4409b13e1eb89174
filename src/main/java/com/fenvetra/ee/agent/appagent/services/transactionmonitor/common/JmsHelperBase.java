/*
 * Implements CleanupHook so that run() can flush one reporter's pending service calls. It may
 * report an event, moves pending calls into the batch list, turns each call into a request,
 * registers the requests through the reporter's client and stores the returned results. The batch
 * call and batch request collections are scratch space reached through the reporter's static
 * accessors, and they are emptied at the end of every run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Moves the pending service calls into a batch, sends it and keeps the returned results.
 */
class JmsHelperBase
      implements CleanupHook {
   final TransactionReporter outer;
   private final TransactionReporter target;

   public JmsHelperBase(TransactionReporter outer, TransactionReporter trh) {
      this.outer = outer;
      target = trh; //immutable
   }

   public void run() {
      // When this flag is set, each loop below stops after its first entry, so at most one call is
      // moved, converted and stored per run.
      boolean toc = AgentFlags.controlFlag;
      try {
         if (TransactionReporter.isStopped(target)) {
            return;
         }
         if (target.eventsEnabled) {
            EventType eventType = target.getEventType();
            if (target.service.getEventService().shouldReport(eventType, target.eventKey)) {
               target.service.getEventService().report(eventType, strings[0] + target.componentName + strings[3]);
            }
         }

         if (TransactionReporter.getPendingCalls(target).isEmpty()) {
            return;
         }
         for (String key : (Collection<String>) (Collection) TransactionReporter.getPendingCalls(target).keys()) {

            ServiceCallRecord value = TransactionReporter.getPendingCalls(target).remove(key);
            TransactionReporter.getBatchCalls(target).add(value);
            if (toc) {
               break;
            }
         }
         for (ServiceCallRecord value : TransactionReporter.getBatchCalls(target)) {
            TransactionReporter.getBatchRequests(target).add(target.createRequest(target.client, value.getName(), value.getType(), value.getAttributes(), value.getId()));
            if (toc) {
               break;
            }
         }

         if (TransactionReporter.getBatchRequests(target).size() > 0) {
            Map results = target.client.register(TransactionReporter.getBatchRequests(target), target.logger).getFirst();


            if (null != results && !results.isEmpty()) {
               target.logger.info(strings[1]+ results + "");
               for (String s : (Set<String>) results.keySet()){
                  // putIfAbsent keeps the first result stored for a key, and a later result for
                  // the same key is ignored.
                  TransactionReporter.getRegisteredResults(target).putIfAbsent(s, results.get(s));

                  if (toc) {
                     break;
                  }
               }
               // With results and the flag clear, the method returns here, so the error log below
               // is reached when the register call gave a null or empty map, or when the flag is
               // set.
               if (!toc) {
                  return;
               }
            }
            target.logger.error(strings[4]);
         }
      }
      catch (Throwable t) {
         target.logger.error(strings[2], t);
      }
      finally {
         // Runs on every exit, including the early returns and a caught throwable, so each run
         // starts with empty batch collections.
         TransactionReporter.getBatchCalls(target).clear();
         TransactionReporter.getBatchRequests(target).clear();
      }
   }

   // Private String catalog

   private static final String[] strings = {
/* 0 */
      "",
/* 1 */
      "",
/* 2 */
      "",
/* 3 */
      "",
/* 4 */
      ""
   };
}
