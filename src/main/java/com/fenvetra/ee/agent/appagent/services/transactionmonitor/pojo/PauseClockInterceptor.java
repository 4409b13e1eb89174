/*
 * Pauses the current transaction's thread timer when an instrumented method begins and resumes it
 * when the method ends. onMethodBeginTracked finds the current transaction and its ThreadTimer
 * through the transaction monitor, calls pause, and returns that result as the saved state.
 * onMethodEndTracked expects that value back as savedState, casts it to Long and passes it to
 * resume. The name and description strings and the interceptor id are fixed once, in the static
 * initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimer;

public class PauseClockInterceptor extends AbstractInterceptor {
   private static final String description;
   private static final String name;
   private static final int interceptorId;

   /**
    * Returns null when there is no current transaction or that transaction has no timer. The end
    * hook then sees a null savedState and resumes nothing.
    */
   public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int matchPointTrackerId) {
      TransactionContext4 transactionContext = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
      if(transactionContext != null) {
         ThreadTimer threadTimer = TransactionMonitorAgentService.getTransactionMonitor().getThreadTimer(transactionContext);
         if(threadTimer != null) {
            return threadTimer.pause();
         }
      }

      return null;
   }

   /**
    * Resumes only when the begin hook produced a non-null pause value. The cast requires pause to
    * have returned a Long. The transaction and timer are looked up again because savedState
    * carries only the pause value.
    */
   public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable exception, Object savedState, int matchPointTrackerId) {
      if(savedState != null) {
         TransactionContext4 transactionContext = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
         if(transactionContext != null) {
            ThreadTimer threadTimer = TransactionMonitorAgentService.getTransactionMonitor().getThreadTimer(transactionContext);
            if(threadTimer != null) {
               threadTimer.resume((Long)savedState);
            }
         }
      }

   }

   public int getInterceptorId() {
      return interceptorId;
   }

   /**
    * Returns true so that the end hook is requested. Without it a paused timer would have no
    * matching resume.
    */
   public boolean shouldCallOnMethodEnd() {
      return true;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   // Decodes the obfuscated string constants.
   static {
      // Each char is XORed with one of five keys, chosen by its position modulo 5, so positions 0,
      // 5 and 10 share one key. The result is interned. The second loop below repeats this for
      // name.
      char[] chars = "".toCharArray();
      int count = chars.length;

      for(int index = 0; count > index; ++index) {
         char current = chars[index];
         char key;
         switch(index % 5) {
         case 0:
            key = 72;
            break;
         case 1:
            key = 91;
            break;
         case 2:
            key = 63;
            break;
         case 3:
            key = 115;
            break;
         default:
            key = 103;
         }

         chars[index] = (char)(current ^ key);
      }

      description = new String(chars).intern();
      chars = "".toCharArray();
      count = chars.length;

      for(int index = 0; count > index; ++index) {
         char current = chars[index];
         char key;
         switch(index % 5) {
         case 0:
            key = 72;
            break;
         case 1:
            key = 91;
            break;
         case 2:
            key = 63;
            break;
         case 3:
            key = 115;
            break;
         default:
            key = 103;
         }

         chars[index] = (char)(current ^ key);
      }

      name = new String(chars).intern();
      // The id is the ordinal of this interceptor's constant in the registry enum, so reordering
      // that enum changes it.
      interceptorId = FastInterceptorClassRegistry.Id.PauseClockInterceptor.ordinal();
   }
}
