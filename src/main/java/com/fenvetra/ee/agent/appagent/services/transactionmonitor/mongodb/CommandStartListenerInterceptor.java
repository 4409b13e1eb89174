/*
 * Handles the MongoDB command-started listener callback by building a MongoDBExitCall for the
 * command and storing it in the current thread's execution context. The first argument is the
 * event; the command name is read from it reflectively, and so is the command text unless that
 * read is skipped. The stored exit call is what the succeeded and failed interceptors later take
 * out and clear, and LastDitchCleanupInterceptor drops any call left over. This class returns
 * false from shouldRecordOnEnd and isCallAccepted and adds no snapshot detail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CommandStartListenerInterceptor extends ExitCallInterceptor implements ExitPointListener {
   private static Logger log;
   private static final int interceptorId;
   private static final String name;
   private static final String description;
   /**
    * Looked up from the service's named components under messages[11] each time an instance is
    * built. Class initialisation has already filled messages by then. The result is cast to
    * MongoDBExitPointDelegate.
    */
   private final MongoDBExitPointDelegate exitPointDelegate = (MongoDBExitPointDelegate)TransactionMonitorAgentService.namedComponents.get(messages[11]);
   private static final String[] messages;

   @Override
   protected ExitCall createExitCallState(TransactionContext2 transactionContext, com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor exitPoint, Object invokedObject, String className, String methodName, Object[] paramValues, int operationId) {
      // Needs at least one argument; only the first is used as the event, and any extra arguments
      // are ignored.
      if (paramValues != null && paramValues.length >= 1) {
         Object event = paramValues[0];
         if (event == null) {
            log.debug(messages[5]);
            return null;
         }

         TransactionMonitor registry = TransactionMonitorAgentService.getTransactionMonitor();
         // The context comes from the monitor's current thread state, not from transactionContext,
         // and the new exit call is stored on that context.
         TransactionContext4 context = registry.getCurrentContext();
         if (context == null) {
            log.debug(messages[2]);
            return null;
         } else {
            String commandName = null;

            try {
               // Reads the command name through the accessor named by messages[3]. If this fails,
               // the name stays null and no exit call is made.
               commandName = (String)ReflectionUtil.readAccessorValue(event, messages[3], true);
            } catch (ReflectionException2 ex) {
               if (!ex.isSilent()) {
                  log.error(messages[6], ex);
               }
            }

            if (commandName == null) {
               log.debug(messages[1]);
               return null;
            } else {
               ExitCallConfiguration configuration = this.exitPointDelegate.getConfiguration();
               String details = null;
               // For the one command name held in messages[7], the command body is skipped unless
               // the delegate's configuration enables detail capture. Every other command always
               // has its body read.
               if (commandName.equals(messages[7]) && !configuration.isDetailCaptureEnabled()) {
                  details = null;
               } else {
                  Object command = null;

                  try {
                     command = ReflectionUtil.readValue(event, messages[0]);
                  } catch (ReflectionException2 ex) {
                     if (!ex.isSilent()) {
                        log.error(messages[9], ex);
                     }
                  }

                  if (command != null) {
                     details = command.toString();
                     // For example, a 350-character command text keeps its first 200 characters
                     // and gets the messages[8] suffix. Text of 200 characters or fewer is kept
                     // whole.
                     if (details.length() > 200) {
                        details = details.substring(0, 200);
                        details = details + messages[8];
                     }
                  } else {
                     // A missing command still produces an exit call, just with null details.
                     log.debug(messages[4]);
                  }
               }

               MongoDBExitCall exitCall = MongoDBExitCallFactory.create(log, this, event, details);
               // Storing the call here is what lets the end callbacks find it. Any exit call data
               // already in the slot is overwritten.
               context.getExecutionContext().setExitCallData((ExitCallData)exitCall);
               return exitCall;
            }
         }
      } else {
         // Reached when the argument array is null or empty.
         log.debug(messages[10]);
         return null;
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
      return false;
   }

   @Override
   protected boolean isCallAccepted(ExitCall exitCall) {
      return false;
   }

   @Override
   protected void addSnapshotDetail(ExitCall exitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall) {
   }

   static {
      String[] strings = new String[12];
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
      strings[8] = decode(toChars(""));
      strings[9] = decode(toChars(""));
      strings[10] = decode(toChars(""));
      strings[11] = decode(toChars(""));
      messages = strings;
      log = Logger.getLogger(decode(toChars("")));
      interceptorId = FastInterceptorClassRegistry.Id.MongoDBCommandStartListenerInterceptor.ordinal();
   }

   // First step of decoding an encoded string constant.
   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x17;
      }
      return chars;
   }

   // Second step: XOR with a repeating five-value key.
   private static String decode(char[] chars) {
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 104;
               break;
            case 1:
               key = 106;
               break;
            case 2:
               key = 121;
               break;
            case 3:
               key = 21;
               break;
            default:
               key = 23;
               break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return new String(chars).intern();
   }
}
