/*
 * POJO entry-point interceptor whose exclusion checks defer to the custom match-point handlers
 * bound at the same probe site. findHandlers reads the interceptor bindings for a tracker id from
 * the transaction monitor's instrumentation site and keeps only those that are MatchPointDetails.
 * isExcludedByIndex and isExcludedByCount AND together what those handlers report. Both checks
 * read the shared AgentFlags fields, and the count check can also flip one of them, so results
 * depend on that process-wide state. The name, description and logger are set when the class
 * loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PojoEntryPointInterceptor extends AbstractPojoEntryPoint {
   private static final int interceptorId;
   private static final String name;
   /**
    * This runs as a field initializer, before the static block sets name and logger, and uses the
    * same two decoding helpers.
    */
   private static final String description = decryptString(toCharArray2(""));
   private static final Logger logger;

   public int getInterceptorId() {
      return interceptorId;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   /**
    * A site with no handlers is never excluded. Otherwise the result is true only if every
    * examined handler reports exclusion. With shortCircuit set, only the first handler is
    * examined. For example, handlers answering [true, false] give false normally but true under
    * shortCircuit.
    */
   @Override
   protected boolean isExcludedByIndex(int matchPointTrackerId) {
      boolean shortCircuit = AgentFlags.shortCircuit;
      boolean result = true;
      List handlers = this.findHandlers(matchPointTrackerId);
      if(handlers.isEmpty()) {
         return false;
      } else {
         Iterator handlerIterator = handlers.iterator();

         while(handlerIterator.hasNext()) {
            MatchPointDetails h = (MatchPointDetails)handlerIterator.next();
            result &= h.isExcludedByIndex();
            if(shortCircuit) {
               break;
            }
         }

         return result;
      }
   }

   /**
    * Follows the same rule as isExcludedByIndex but asks each handler about exclusion by count.
    */
   @Override
   protected boolean isExcludedByCount(int matchPointTrackerId) {
      boolean shortCircuit = AgentFlags.shortCircuit;
      boolean result = true;
      List handlers = this.findHandlers(matchPointTrackerId);
      if(handlers.isEmpty()) {
         return false;
      } else {
         Iterator handlerIterator = handlers.iterator();

         while(handlerIterator.hasNext()) {
            MatchPointDetails h = (MatchPointDetails)handlerIterator.next();
            result &= h.isExcludedByCount();
            if(shortCircuit) {
               break;
            }
         }

         boolean outcome = result;
         // After the result is fixed, a non-zero controlCounter inverts the shared shortCircuit
         // flag. That changes how later calls on any thread iterate.
         if(AgentFlags.controlCounter != 0) {
            AgentFlags.shortCircuit = !shortCircuit;
         }

         return outcome;
      }
   }

   /**
    * Scans the bindings in order and skips any that are not MatchPointDetails. When shortCircuit
    * is set, the loop stops after the first binding, whatever its type, and increments
    * controlCounter, so the list has at most one entry.
    */
   protected List<MatchPointDetails> findHandlers(int matchPointTrackerId) {
      boolean shortCircuit = AgentFlags.shortCircuit;
      List<MatchPointDetails> handlers = new ArrayList<>();
      InterceptorBinding[] binds = TransactionMonitorAgentService.getTransactionMonitor().getInstrumentationSite().getProbeSet(matchPointTrackerId).getBindings();
      int count = binds.length;

      for(int index = 0; index < count; ++index) {
         InterceptorBinding b = binds[index];
         Interceptor i = b.getInterceptor();
         if(i instanceof MatchPointDetails) {
            handlers.add((MatchPointDetails)i);
         }

         if(shortCircuit) {
            int counter = AgentFlags.controlCounter;
            AgentFlags.controlCounter = counter + 1;
            break;
         }
      }

      return handlers;
   }

   // Decodes an obfuscated string constant.
   private static char[] toCharArray2(String string) {
      // Only a one-char input gets an extra XOR on that char before decryptString is applied.
      // Longer inputs pass through unchanged.
      char[] ca = string.toCharArray();
      if(ca.length == 1) {
         ca[0] = (char)(ca[0] ^ 105);
      }

      return ca;
   }

   /**
    * Works in place: the caller's array is overwritten and reused for the result. Each char is
    * XORed with a key chosen by its index modulo 5, then the string is interned.
    */
   private static String decryptString(char[] ca) {
      int count = ca.length;
      char[] chars = ca;

      for(int index = 0; count > index; ++index) {
         char current = chars[index];
         char key;
         switch(index % 5) {
         case 0:
            key = 24;
            break;
         case 1:
            key = 37;
            break;
         case 2:
            key = 33;
            break;
         case 3:
            key = 100;
            break;
         default:
            key = 105;
         }

         chars[index] = (char)(current ^ key);
      }

      return new String(chars).intern();
   }

   static {
      name = decryptString(toCharArray2(""));
      // Taken from the enum ordinal, so it depends on constant order in the registry.
      interceptorId = FastInterceptorClassRegistry.Id.POJOEntryPointInterceptor.ordinal();
      logger = Logger.getLogger(decryptString(toCharArray2("")));
   }
}
