/*
 * Handles the MongoDB command-succeeded listener callback by finishing the exit call that
 * CommandStartListenerInterceptor stored in the thread's execution context. createExitCallState
 * takes that MongoDBExitCall out and clears the slot before returning it to the base class, and
 * returns null when there is no transaction context. shouldRecordOnEnd and isCallAccepted both
 * return true. When a snapshot is taken, its detail string is the exit call's BSON text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CommandSucceededListenerInterceptor extends ExitCallInterceptor {
   private static Logger log;
   private static final int interceptorId;
   private static final String name;
   private static final String description;
   private static final String[] messages;

   @Override
   protected ExitCall createExitCallState(TransactionContext2 transactionContext, com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor exitPoint, Object invokedObject, String className, String methodName, Object[] paramValues, int operationId) {
      TransactionContext4 context = transactionContext.getTransactionContext();
      if (context == null) {
         log.debug(messages[0]);
         return null;
      } else {
         ExecutionContext executionContext = context.getExecutionContext();
         // Takes the call stored by the start callback and empties the slot straight after, so
         // each stored call is handed out once.
         MongoDBExitCall exitCall = (MongoDBExitCall)executionContext.getExitCallData();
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

   @Override
   protected boolean shouldRecordOnEnd() {
      // Returns true, the same answer as the failed interceptor and the opposite of the
      // start-listener interceptor.
      return true;
   }

   @Override
   protected boolean isCallAccepted(ExitCall exitCall) {
      return true;
   }

   @Override
   protected void addSnapshotDetail(ExitCall exitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall) {
      // Any exit call that is not a MongoDBExitCall gets no detail string, only a debug log.
      if (!(exitCall instanceof MongoDBExitCall)) {
         log.debug(messages[1]);
      } else {
         snapshotExitCall.setDetailString(((MongoDBExitCall)exitCall).getBson());
      }

   }

   static {
      // Two slots, covering the indexes 0 and 1 read above.
      String[] strings = new String[2];
      name = decode(toChars(""));
      description = decode(toChars(""));
      strings[0] = decode(toChars(""));
      strings[1] = decode(toChars(""));
      messages = strings;
      log = Logger.getLogger(decode(toChars("")));
      // The id is the entry's position in the registry enum, so moving that entry changes it.
      interceptorId = FastInterceptorClassRegistry.Id.MongoDBCommandSucceededListenerInterceptor.ordinal();
   }

   // First step of decoding an encoded string constant.
   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         // Only a one-character input gets this extra XOR before decode.
         chars[0] ^= 0x36;
      }
      return chars;
   }

   // Second step: XOR with a repeating five-value key.
   private static String decode(char[] chars) {
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 94;
               break;
            case 1:
               key = 15;
               break;
            case 2:
               key = 47;
               break;
            case 3:
               key = 30;
               break;
            default:
               key = 54;
               break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return new String(chars).intern();
   }
}
