/*
 * Base for web-service exit-call interceptors: createExitCall wraps a CallContext built by the
 * subclass in an EUMContext, and recordExitCall later reads that context back from the agent's
 * current exit call to set the call's detail string and an optional property. Subclasses supply
 * createCallContext and a two-argument createExitCall, which getExitPointEntry feeds with the
 * current context. Snapshots are turned off and tracking is on. Entry handling and snapshot start
 * throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractExitCallInterceptor extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor {
   private static Logger logger;
   /**
    * Read once per instance, so a later change to the logger level is not seen. The static logger
    * is already set here because class initialization runs before any constructor.
    */
   private boolean debugEnabled = AbstractExitCallInterceptor.logger.isDebugEnabled();
   /**
    * Index 3 and index 1 are fallback detail texts, 4 is the property name, 5 is the
    * unsupported-operation message, and 0 and 2 are debug text.
    */
   private static final String[] strings = {decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars(""))};

   static {
      logger = Logger.getLogger(decode(toChars("")));
   }

   @Override
   protected void recordExitCall(
      MethodExecutionEnvironment environment, SnapshotExitCall call
   ) {
      int detailFlag = AgentFlags.detailFlag;
      if (this.debugEnabled) {
         logger.debug(strings[0]);
      }

      // Uses the agent's current exit call, not the call argument. A current exit call of another
      // type fails the cast with ClassCastException, and a null context leaves the call unchanged.
      CallContext callContext = ((EUMContext)TransactionMonitorAgentService.getInstance().getCurrentExitCall()).getCallContext();
      if (callContext == null) {
         return;
      }

      String serviceName = callContext.getServiceName();
      // While AgentFlags.detailFlag is zero, each branch leaves the block after setting the
      // detail, so the first case that fits wins. No service name and no endpoint gives
      // strings[3]. No service name but an operation gives the endpoint followed by the operation.
      // An endpoint alone gives the endpoint followed by strings[1]. Otherwise the detail is the
      // service name followed by the operation.
      detail: {
         if (StringUtils.isEmpty(serviceName)) {
            if (StringUtils.isEmpty(callContext.getEndpoint())) {
               call.setDetailString(strings[3]);
               if (detailFlag == 0) {
                  break detail;
               }
            }

            if (!StringUtils.isEmpty(callContext.getOperationName())) {
               call.setDetailString(callContext.getEndpoint() + "" + callContext.getOperationName());
               if (detailFlag == 0) {
                  break detail;
               }
            }

            call.setDetailString(callContext.getEndpoint() + "" + strings[1]);
            if (detailFlag == 0) {
               break detail;
            }
         }

         call.setDetailString(serviceName + "" + callContext.getOperationName());
      }

      String propertyValue = callContext.getPropertyValue();
      // An empty value adds nothing; otherwise the properties become a one-element array under the
      // name in strings[4].
      if (!StringUtils.isEmpty(propertyValue)) {
         call.setProperties(new NameValuePair[]{new NameValuePair(
            strings[4], propertyValue)});
      }

      if (this.debugEnabled) {
         logger.debug(strings[2] + call.getDetailString() + "");
      }
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.WEB_SERVICE;
   }

   @Override
   protected boolean isSnapshotEligible() {
      return false;
   }

   @Override
   protected boolean shouldResolveEntry() {
      return true;
   }

   @Override
   protected boolean isTrackingEnabled() {
      return true;
   }

   protected void handleEntry(MethodExecutionEnvironment environment, TransactionContext4 transactionContext) {
      throw new UnsupportedOperationException(strings[5]);
   }

   @Override
   protected void startSnapshot(MethodExecutionEnvironment environment, TransactionContext4 transactionContext) {
      throw new UnsupportedOperationException(strings[5]);
   }

   @Override
   protected ExitCall createExitCall(MethodExecutionEnvironment environment) {
      EUMContext exitCall = new EUMContext(this);
      exitCall.setCallContext(this.createCallContext(environment));
      return exitCall;
   }

   @Override
   protected ExitCallMatch getExitPointEntry(
      MethodExecutionEnvironment environment,
      ExecutionContext executionContext
   ) {
      // Assumes the current exit call is an EUMContext made by createExitCall; its context is then
      // handed to the subclass hook.
      return this.createExitCall(environment, ((EUMContext)TransactionMonitorAgentService.getInstance().getCurrentExitCall()).getCallContext());
   }

   protected abstract ExitCallMatch createExitCall(
      MethodExecutionEnvironment environment,
      CallContext callContext
   );

   protected abstract CallContext createCallContext(MethodExecutionEnvironment environment);

   /**
    * A one-character value gets this XOR and then decode's, so it passes through two keys in all.
    */
   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 'P');
      }

      return chars;
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(char[] chars) {
      int length = chars.length;

      for (int index = 0; length > index; ++index) {
         int key;
         switch (index % 5) {
            case 0:
               key = 75;
               break;
            case 1:
               key = 35;
               break;
            case 2:
               key = 77;
               break;
            case 3:
               key = 65;
               break;
            default:
               key = 80;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return new String(chars).intern();
   }
}
