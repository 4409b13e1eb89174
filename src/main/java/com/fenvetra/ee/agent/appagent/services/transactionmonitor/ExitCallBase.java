/*
 * Interceptor that sets the transaction monitor's receive marker while an intercepted method runs.
 * onMethodBeginTracked sets the marker only if it is not already set, and returns a non-null state
 * token in that case. onMethodEndTracked clears the marker only when it gets that token back. As a
 * result, nested intercepted calls leave the outermost call in charge of clearing it. Name,
 * description, debug messages and logger are all fixed in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitCallBase extends AbstractInterceptor {
   /**
    * Fetched from the agent service when the instance is created and reused for every begin and
    * end callback.
    */
   private final TransactionMonitor agentContext = TransactionMonitorAgentService.getTransactionMonitor();
   private static final Logger LOGGER;
   private static final String name;
   private static final String description;
   private static final String[] strings;

   public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int interceptionId) {
      // Only the call that finds the marker unset claims it. Boolean.TRUE records that claim,
      // while a nested call returns null so its end callback does nothing.
      if(!this.agentContext.getReceiveMarker().isInsideReceive()) {
         this.agentContext.getReceiveMarker().setInsideReceive(true);
         if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[0] + this.agentContext.describeCurrentContext());
         }

         return Boolean.TRUE;
      } else {
         return null;
      }
   }

   public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrownException, Object state, int interceptionId) {
      // A null state means the matching begin call found the marker already set, so this end must
      // leave it set for the outer call.
      if(state != null) {
         this.agentContext.getReceiveMarker().setInsideReceive(false);
         if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[1] + this.agentContext.describeCurrentContext());
         }

      }
   }

   /**
    * Must stay true, because the marker set in onMethodBeginTracked is only ever cleared in
    * onMethodEndTracked.
    */
   public boolean shouldCallOnMethodEnd() {
      return true;
   }

   public int getInterceptorId() {
      // The id is the ordinal of the matching constant in the fast interceptor registry's enum.
      return FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryEnclosingMarkerInterceptor.ordinal();
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   static {
      // LOGGER is assigned last, after description, name and both debug message prefixes are
      // filled in.
      String[] decoded = new String[2];
      description = decodeString(toXorChars(""));
      name = decodeString(toXorChars(""));
      decoded[0] = decodeString(toXorChars(""));
      decoded[1] = decodeString(toXorChars(""));
      strings = decoded;
      LOGGER = Logger.getLogger(decodeString(toXorChars("")));
   }

   /**
    * Leaves the characters unchanged unless there is exactly one, which is then XORed with 86.
    */
   private static char[] toXorChars(String text) {
      char[] chars = text.toCharArray();
      if(chars.length != 1) {
         return chars;
      } else {
         chars[0] ^= 86;
         return chars;
      }
   }

   /**
    * XORs each character in place with 107, 122, 57, 18 or 86, chosen by index modulo 5. For
    * example, index 6 gives 6 % 5 = 1 and key 122. The result is interned.
    */
   private static String decodeString(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char[] target = buffer;
         int position = index;
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 107;
            break;
         case 1:
            key = 122;
            break;
         case 2:
            key = 57;
            break;
         case 3:
            key = 18;
            break;
         default:
            key = 86;
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(buffer)).intern();
   }
}
