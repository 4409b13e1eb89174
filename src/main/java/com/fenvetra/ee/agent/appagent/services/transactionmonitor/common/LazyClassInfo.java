/*
 * Extends the invocation context with the invoked class and name, each worked out from the
 * inherited invocation target by InvokedClassResolver, which logs through the adapter-wrapped
 * logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvokedClassResolver;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Resolves the invoked class and its name on first use and caches them until reset.
 */
public class LazyClassInfo
      extends MethodInvocationContext
{
   private static final Logger logger = Logger.getLogger("".intern());
   private static final AgentLogger logAdapter = new Log4jAdapter(logger);
   protected String resolvedName;
   protected Class resolvedClass;

   public LazyClassInfo() {
   }

   public Class getResolvedClass() {
      // Null doubles as "not yet resolved", so a null result from the resolver is tried again on
      // the next call.
      if (null == resolvedClass) {
         resolvedClass = InvokedClassResolver.getInvokedClass(invocationTarget, logAdapter);
      }
      return resolvedClass;
   }


   public String getResolvedName() {
      if (null == resolvedName) {
         resolvedName = InvokedClassResolver.getInvokedName(invocationTarget, logAdapter);
      }
      return resolvedName;
   }


   @Override
   public void reset() {
      // Clearing both caches after the base reset makes the next getter calls resolve again
      // against whatever target is set afterwards.
      super.reset();
      resolvedClass = null;
      resolvedName = null;
   }


}
