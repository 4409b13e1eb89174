/*
 * Handles the MongoDB command-failed listener callback. It pulls the failure out of the single
 * event argument and reports it to the transaction monitor's error handler, then hands off to the
 * shared exit-call end handling. The exit call it finishes is not built here: createExitCallState
 * takes the MongoDBExitCall that CommandStartListenerInterceptor stored in the thread's execution
 * context and clears that slot, so the start callback must run first on the same context. Snapshot
 * detail for the call is the BSON text that the exit call carries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CommandFailedInterceptor extends ExitCallInterceptor {
   private static Logger log;
   /**
    * Holds the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id and is set
    * once in the static block. Reordering that enum changes the value.
    */
   private static final int interceptorId;
   private static final String name;
   private static final String description;
   /**
    * Holds the log texts and a reflective member name at indexes 0 to 7. Only the static block
    * fills it, so every index used below must stay under 8.
    */
   private static final String[] messages;

   @Override
   public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrownException, Object state, int operationId) {
      // The error is reported before the base end handling runs and does not depend on it. A null
      // failure adds no error, but the base call still happens.
      Throwable failure = this.extractThrowable(paramValues);
      TransactionMonitor registry = TransactionMonitorAgentService.getTransactionMonitor();
      if (failure != null) {
         registry.getErrorHandler().addError(ErrorFactory.create(failure, null));
      }

      super.onMethodEndTracked(invokedObject, returnValue, className, methodName, paramValues, thrownException, state, operationId);
   }

   /**
    * Returns the Throwable held by the only listener argument, or null when the arguments are
    * null, the count is not exactly one (for example, a length of 2 logs the count and gives
    * null), the event is null, reflection fails, or the member is null. A ReflectionException2 is
    * logged at error level only when it is not marked silent, and it is never rethrown.
    */
   private Throwable extractThrowable(Object[] paramValues) {
      if (paramValues == null) {
         log.debug(messages[1]);
         return null;
      } else if (paramValues.length != 1) {
         if (log.isDebugEnabled()) {
            log.debug(messages[4] + paramValues.length);
         }

         return null;
      } else {
         Object event = paramValues[0];
         if (event == null) {
            log.debug(messages[0]);
            return null;
         } else {
            Throwable failure = null;

            try {
               // The member name comes from messages[3], and the value read is cast to Throwable.
               failure = (Throwable)ReflectionUtil.readValue(event, messages[3]);
            } catch (ReflectionException2 ex) {
               if (!ex.isSilent()) {
                  log.error(messages[2], ex);
               }
            }

            if (failure == null) {
               log.debug(messages[5]);
               return null;
            } else {
               return failure;
            }
         }
      }
   }

   @Override
   protected ExitCall createExitCallState(TransactionContext2 transactionContext, com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor exitPoint, Object invokedObject, String className, String methodName, Object[] paramValues, int operationId) {
      // Without a transaction context there is no stored exit call to take, so no exit call state
      // is produced.
      TransactionContext4 context = transactionContext.getTransactionContext();
      if (context == null) {
         log.debug(messages[7]);
         return null;
      } else {
         ExecutionContext executionContext = context.getExecutionContext();
         MongoDBExitCall exitCall = (MongoDBExitCall)executionContext.getExitCallData();
         // Clearing the slot right after taking the call means it is handed out once, and
         // LastDitchCleanupInterceptor finds nothing left behind for this command.
         executionContext.setExitCallData((ExitCallData)null);
         return exitCall;
      }
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   /**
    * Returns true here, as the succeeded interceptor does, while the start-listener interceptor
    * returns false.
    */
   @Override
   protected boolean shouldRecordOnEnd() {
      return true;
   }

   @Override
   protected boolean isCallAccepted(ExitCall exitCall) {
      return true;
   }

   @Override
   protected void addSnapshotDetail(ExitCall exitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall) {
      // An exit call of any other type gets no detail string, only a debug log.
      if (!(exitCall instanceof MongoDBExitCall)) {
         log.debug(messages[6]);
      } else {
         snapshotExitCall.setDetailString(((MongoDBExitCall)exitCall).getBson());
      }

   }

   static {
      // Eight slots, which matches the highest index read above (7).
      String[] strings = new String[8];
      name = decode(toChars(""));
      description = decode(toChars(""));
      strings[0] = decode(toChars(""));
      strings[1] = decode(toChars(""));
      strings[2] = decode(toChars(""));
      strings[3] = decode(toChars(""));
      strings[4] = decode(toChars(""));
      strings[5] = decode(toChars(""));
      strings[6] = decode(toChars(""));
      strings[7] = decode(toChars(""));
      messages = strings;
      log = Logger.getLogger(decode(toChars("")));
      // Ties this class to its fixed entry in the registry enum through that entry's position.
      interceptorId = FastInterceptorClassRegistry.Id.MongoDBCommandFailedListenerInterceptor.ordinal();
   }

   // First step of decoding an encoded string constant.
   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      // Only a one-character input gets this extra XOR. Empty or longer inputs reach decode
      // unchanged.
      if (chars.length == 1) {
         chars[0] ^= 0x3c;
      }
      return chars;
   }

   // Second step: XOR with a repeating five-value key.
   private static String decode(char[] chars) {
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 86;
               break;
            case 1:
               key = 62;
               break;
            case 2:
               key = 115;
               break;
            case 3:
               key = 49;
               break;
            default:
               key = 60;
               break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      // The result is interned, so equal decoded texts share one String instance.
      return new String(chars).intern();
   }
}
