package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * POJO entry-point interceptor that names and starts a business transaction from the custom
 * match-point handler bound at the probe site. findPojoHandler returns the first MatchPointDetails
 * bound to a tracker id, and isEnabledFor, resolveEntryPoint and isTransactionEnabled all depend
 * on it. isTransactionEnabled takes the transaction name from the handler, or else from the
 * handler's data gatherer applied to the invocation. It then starts a registered transaction of
 * that name or records the name as newly discovered. Backend handling is reported as disabled.
 */
public class TurboPojoIdentifierInterceptor extends AbstractPojoEntryPoint {
   static final Logger logger;
   /**
    * A single shared context returned for every skipped entry point.
    */
   private static final TransactionContext4 skipResult;
   /**
    * Field initializers run before the static block, so these strings exist before logger is set.
    * Index 0 is the name, 9 the description, and the rest are debug messages.
    */
   private static final String[] strings = {decryptString(toCharArray2("")),
           decryptString(toCharArray2("")),
           decryptString(toCharArray2("")),
           decryptString(toCharArray2("")),
           decryptString(toCharArray2("")),
           decryptString(toCharArray2("")),
           decryptString(toCharArray2("")),
           decryptString(toCharArray2("")),
           decryptString(toCharArray2("")),
           decryptString(toCharArray2(""))};

   public int getInterceptorId() {
      // Computed on each call from the enum ordinal, so it depends on constant order in the
      // registry.
      return FastInterceptorClassRegistry.Id.TurboPOJOIdentifier.ordinal();
   }

   @Override
   protected boolean isBackendDisabled() {
      return true;
   }

   @Override
   public TransactionContext4 resolveEntryPoint(TransactionContext2 parentCtxParent, Object invokedObject, String className, String methodName, Object[] paramValues, boolean startNewTransaction, int incomingMatchVectorIndex) {
      MatchPointDetails handler = this.findPojoHandler(incomingMatchVectorIndex);
      // When the handler asks to skip, the shared skipResult is returned without calling the
      // superclass.
      return handler.shouldSkip()?skipResult:super.resolveEntryPoint(parentCtxParent, invokedObject, className, methodName, paramValues, startNewTransaction, incomingMatchVectorIndex);
   }

   @Override
   protected boolean isEnabledFor(int matchPointTrackerId) {
      MatchPointDetails handler = this.findPojoHandler(matchPointTrackerId);
      // Returns false when no MatchPointDetails is bound at the site.
      return handler != null && handler.isEnabled();
   }

   /**
    * Returns the first MatchPointDetails in binding order, or null if there is none. With
    * stopSearch set, only the first binding is checked.
    */
   private MatchPointDetails findPojoHandler(int matchPointTrackerId) {
      boolean stopSearch = AgentFlags.stopSearch;
      InterceptorBinding[] bindings = TransactionMonitorAgentService.getTransactionMonitor().getInstrumentationSite().getProbeSet(matchPointTrackerId).getBindings();

      for(int index = 0; index < bindings.length; ++index) {
         InterceptorBinding b = bindings[index];
         Interceptor i = b.getInterceptor();
         if(i instanceof MatchPointDetails) {
            return (MatchPointDetails)i;
         }

         if(stopSearch) {
            break;
         }
      }

      return null;
   }

   @Override
   protected boolean isTransactionEnabled(TransactionContext4 entryCtx4, int incomingMatchVectorIndex, boolean startNewTransaction) {
      boolean stopSearch = AgentFlags.stopSearch;
      boolean isDebugEnabled = logger.isDebugEnabled();
      MatchPointDetails handler = this.findPojoHandler(incomingMatchVectorIndex);
      if(isDebugEnabled) {
         logger.debug(strings[4] + handler);
      }

      if(handler != null) {
         TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
         String transactionName = null;
         TransactionContext tx;
         // A configured transaction name takes precedence over the data gatherer.
         if(StringUtils.isNotEmpty(handler.getTransactionName())) {
            transactionName = handler.getTransactionName();
         } else {
            nameLookup: {
               if(handler.getDataGatherer() != null) {
                  // Only a MethodInvocationContext exposes the invoked object, parameters and
                  // return value the gatherer needs. Other context types leave the name null.
                  if(entryCtx4 instanceof MethodInvocationContext) {
                     MethodInvocationContext mCtx = (MethodInvocationContext)entryCtx4;
                     if(isDebugEnabled) {
                        logger.debug(strings[1] + mCtx + "");
                     }

                     MethodExecutionEnvironment meeBean = mCtx.getExecutionEnvironment();
                     transactionName = DataGatherFilter.extractValue(meeBean.getInvokedObject(), meeBean.getClassName(), meeBean.getMethodName(), meeBean.getParamValues(), meeBean.getReturnValue(), handler.getDataGatherer());
                     break nameLookup;
                  }

                  if(!isDebugEnabled) {
                     break nameLookup;
                  }

                  logger.debug(strings[5]);
                  if(!stopSearch) {
                     break nameLookup;
                  }
               }

               if(isDebugEnabled) {
                  logger.debug(strings[3], new Throwable());
               }
            }
         }

         if(isDebugEnabled) {
            logger.debug(strings[2] + transactionName + "");
         }

         // A null or empty name skips the registry and falls through to the final false.
         if(StringUtils.isNotEmpty(transactionName)) {
            BusinessTransactionRegistry registry = transactionMonitor.getBusinessTransactionRegistry();
            tx = registry.findTransaction(transactionName, TransactionEntryPointType.POJO);
            // A registry hit is marked as not newly discovered, counted as matched and started.
            if(tx != null) {
               tx.setNewlyDiscovered(false);
               if(isDebugEnabled) {
                  logger.debug(strings[8] + tx);
               }

               transactionMonitor.onTransactionMatched();
               transactionMonitor.startTransaction(tx);
               return true;
            }

            if(isDebugEnabled) {
               logger.debug(strings[7] + transactionName);
            }

            // An unknown name is registered as a discovered POJO transaction and counted as
            // unmatched. Under stopSearch, execution continues to the debug trace and the final
            // false.
            registry.discoverNamedTransaction(transactionName, null, TransactionEntryPointType.POJO, BusinessTransactionType.POJO, TransactionMonitorAgentService.getTransactionMonitor().getMetricsCollector(), TransactionMonitorAgentService.getComponentId());
            transactionMonitor.onTransactionUnmatched();
            if(!stopSearch) {
               return false;
            }
         }

         if(isDebugEnabled) {
            logger.debug(strings[6], new Throwable());
         }
      }

      return false;
   }

   public String getName() {
      return strings[0];
   }

   public String getDescription() {
      return strings[9];
   }

   // Decodes an obfuscated string constant.
   private static char[] toCharArray2(String string) {
      char[] ca = string.toCharArray();
      if(ca.length == 1) {
         // A one-char input gets an extra XOR on that char before decryptString is applied.
         ca[0] = (char)(ca[0] ^ 11);
      }

      return ca;
   }

   /**
    * Overwrites the array, XORing each char with a key chosen by its index modulo 5, then interns
    * the result.
    */
   private static String decryptString(char[] ca) {
      int count = ca.length;
      char[] chars = ca;

      for(int index = 0; count > index; ++index) {
         char current = chars[index];
         char key;
         switch(index % 5) {
         case 0:
            key = 17;
            break;
         case 1:
            key = 2;
            break;
         case 2:
            key = 66;
            break;
         case 3:
            key = 105;
            break;
         default:
            key = 11;
         }

         chars[index] = (char)(current ^ key);
      }

      return new String(chars).intern();
   }

   static {
      logger = Logger.getLogger(decryptString(toCharArray2("")));
      skipResult = new SkippedEntryPointContext();
   }
}
