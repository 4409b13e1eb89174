/*
 * Sends a correlation header with an HTTP exit call intercepted by the agent. In correlation-only
 * mode, onMethodBegin calls startSnapshot with no transaction context, so CorrelationHelper's
 * disabled header is used. It then either returns or bumps a shared counter before handing over to
 * the base interceptor. startSnapshot reaches an object through reflection from the invoked object
 * and passes it a fixed name and the header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpExitCallProbe extends AbstractExitCallInterceptor {
   static Logger LOG;
   private static final String NAME;
   private static final String DESCRIPTION;
   private static final String[] strings;

   @Override
   public void onMethodBegin(MethodExecutionEnvironment environment) {
      // state is read once, before startSnapshot runs, and decides the branch below.
      int state = AgentCounters.state;
      if (TransactionMonitorAgentService.getInstance().isCorrelationOnlyMode()) {
         this.startSnapshot(environment, (TransactionContext4) null);
         // A state of zero skips the base interceptor. Any other value counts the call in
         // AgentCounters.counter and continues to super.onMethodBegin.
         if (state == 0) {
            return;
         }
         int count = AgentCounters.counter;
         count++;
         AgentCounters.counter = count;
      }
      super.onMethodBegin(environment);
   }

   @Override
   protected void recordExitCall(MethodExecutionEnvironment environment, SnapshotExitCall call) {
      // Always throws, with strings[0] as the message, so this probe records no exit call of its
      // own.
      throw new UnsupportedOperationException(strings[0]);
   }

   @Override
   protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment environment, ExecutionContext state) {
      throw new UnsupportedOperationException(strings[0]);
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.HTTP;
   }

   @Override
   public String getName() {
      return NAME;
   }

   public String getDescription() {
      return DESCRIPTION;
   }

   @Override
   protected boolean isSnapshotEligible() {
      return true;
   }

   @Override
   protected boolean isTrackingEnabled() {
      return false;
   }

   @Override
   protected boolean shouldResolveEntry() {
      return false;
   }

   @Override
   protected void startSnapshot(MethodExecutionEnvironment environment, TransactionContext4 context) {
      // A null context, as passed from onMethodBegin, yields the disabled header. Otherwise the
      // header is built from the context and its exit call.
      String header = context != null
            ? CorrelationHelper.buildCorrelationHeader(context, context.getExitCall())
            : CorrelationHelper.getDisabledHeader();

      try {
         // Reads field strings[7] from the invoked object, calls the no-argument method strings[6]
         // on it, then calls strings[3] with the STRING_PAIR_TYPES parameter types, passing
         // strings[5] and the header.
         ReflectionUtil.invokeWithTypes(ReflectionUtil.invoke(ReflectionUtil.getFieldValue(environment.getInvokedObject(),
               strings[7], true), strings[6]), strings[3], ReflectionFlags.STRING_PAIR_TYPES, new Object[]{strings[5], header});
         if(LOG.isDebugEnabled()) {
            LOG.debug(strings[1] + header);
         }
      } catch (ReflectionException exception) {
         // The failure is logged, not rethrown, so the intercepted call goes on without the
         // header. Suppressed exceptions are dropped silently.
         if(!exception.isSuppressed()) {
            LOG.error(strings[2] + header + strings[4], exception);
         }
      }

   }

   static {
      String[] decoded = new String[8];
      DESCRIPTION = decode("".toCharArray());
      NAME = decode("".toCharArray());
      decoded[0] = decode("".toCharArray());
      decoded[1] = decode("".toCharArray());
      decoded[2] = decode("".toCharArray());
      decoded[3] = decode("".toCharArray());
      decoded[4] = decode("".toCharArray());
      decoded[5] = decode("".toCharArray());
      decoded[6] = decode("".toCharArray());
      decoded[7] = decode("".toCharArray());
      strings = decoded;
      // The logger is created after NAME is assigned because it is named by NAME.
      LOG = Logger.getLogger(NAME);
   }

   // Decodes an XOR-obfuscated string literal in place.
   private static String decode(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char[] target = buffer;
         int position = index;
         char current = buffer[index];
         byte key;
         // The key cycles through five values by position and repeats every fifth character.
         switch(index % 5) {
         case 0:
            key = 106;
            break;
         case 1:
            key = 5;
            break;
         case 2:
            key = 27;
            break;
         case 3:
            key = 70;
            break;
         default:
            key = 17;
         }

         target[position] = (char)(current ^ key);
      }

      // The input array is overwritten in place, and the result is interned.
      return (new String(buffer)).intern();
   }
}
