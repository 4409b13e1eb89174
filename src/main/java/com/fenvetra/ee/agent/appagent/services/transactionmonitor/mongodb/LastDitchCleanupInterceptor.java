/*
 * Clears MongoDB exit call data still held in the current thread's execution context when an
 * instrumented method ends. Nothing happens at method begin and no state is passed on. At method
 * end, if the slot is still filled, it is set to null. This happens, for example, when a start
 * callback stored a call and neither the succeeded nor the failed interceptor took it out. Each
 * outcome is only logged: no context, an empty slot, or a slot that had to be cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LastDitchCleanupInterceptor extends AbstractInterceptor implements ExitPointListener {
   private static Logger log;
   private static final int interceptorId;
   private static final String name;
   private static final String description;
   private static final String[] messages;

   /**
    * No per-call state is needed, so the end hook receives null as its state.
    */
   public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int operationId) {
      return null;
   }

   public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrownException, Object state, int operationId) {
      TransactionMonitor registry = TransactionMonitorAgentService.getTransactionMonitor();
      TransactionContext4 context = registry.getCurrentContext();
      // Without a current context there is nothing to clear, so this case is only traced.
      if (context == null) {
         log.trace(messages[0]);
      } else {
         if (context.getExecutionContext().getExitCallData() == null) {
            log.trace(messages[2]);
         } else {
            // Drop exit call data left behind on this thread.
            log.debug(messages[1]);
            // Stale data from an unfinished command would otherwise still be in the slot when a
            // later command starts on this thread.
            context.getExecutionContext().setExitCallData((ExitCallData)null);
         }
      }
   }

   /**
    * Returning true asks for onMethodEndTracked to run even though the begin hook does nothing.
    */
   public boolean shouldCallOnMethodEnd() {
      return true;
   }

   public int getInterceptorId() {
      return interceptorId;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   static {
      // Three slots for the three messages logged at method end.
      String[] strings = new String[3];
      description = decode(toChars(""));
      name = decode(toChars(""));
      strings[0] = decode(toChars(""));
      strings[1] = decode(toChars(""));
      strings[2] = decode(toChars(""));
      messages = strings;
      log = Logger.getLogger(decode(toChars("")));
      // The id is the entry's position in the registry enum, so moving that entry changes it.
      interceptorId = FastInterceptorClassRegistry.Id.MongoDBLastDitchCleanupInterceptor.ordinal();
   }

   // First step of decoding an encoded string constant.
   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         // Only a one-character input gets this extra XOR. Other lengths go to decode unchanged.
         chars[0] ^= 0xc;
      }
      return chars;
   }

   // Second step: XOR with a repeating five-value key.
   private static String decode(char[] chars) {
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 88;
               break;
            case 1:
               key = 71;
               break;
            case 2:
               key = 53;
               break;
            case 3:
               key = 105;
               break;
            default:
               key = 12;
               break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return new String(chars).intern();
   }
}
