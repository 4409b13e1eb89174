/*
 * Intercepts Spring bean method calls as transaction entry points, plugging into
 * AbstractTransactionInterceptor through its overridden hooks. An entry point is the
 * MethodInvocationContext held in the transaction context, refilled with the current target, class
 * name, method name and arguments. The interceptor counts as explicitly enabled only while a
 * correlation context is present, and it leaves snapshot state unchanged. Its id is the ordinal of
 * the SpringBeanInterceptor slot in FastInterceptorClassRegistry, and its name and description are
 * constants decoded when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContextHolder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class SpringBeanEntryInterceptor extends AbstractTransactionInterceptor {
   /**
    * Fixed by the ordinal of the enum constant, so reordering that enum changes this id.
    */
   private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringBeanInterceptor.ordinal();
   private static final String interceptorName = decryptString("".toCharArray());
   private static final String interceptorDescription = decryptString("".toCharArray());

   /**
    * Reuses the invocation object stored in the context under its class key instead of allocating
    * a new one, overwriting its previous call data; the id argument is not passed on.
    */
   @Override
   protected TransactionContext4 createEntryPoint(TransactionContext2 context, Object target, String className, String methodName, Object[] args, int id) {
      MethodInvocationContext invocation = (MethodInvocationContext)context.get(MethodInvocationContext.class);
      invocation.setInvocation(target, className, methodName, args);
      return invocation;
   }

   public int getInterceptorId() {
      return interceptorId;
   }

   /**
    * Has an empty body, so no snapshot state is carried from the context to the invocation for
    * this entry type.
    */
   @Override
   protected void propagateSnapshotState(TransactionContext2 context, String name, TransactionContext4 invocation) {
   }

   /**
    * The decision depends only on CorrelationContextHolder; the target, names and arguments do not
    * affect it.
    */
   @Override
   protected boolean isExplicitlyEnabled(Object target, String className, String methodName, Object[] args) {
      return CorrelationContextHolder.getInstance().getContext() != null;
   }

   /**
    * Reports SPRING_BEAN as the entry point type of transactions started here.
    */
   @Override
   public TransactionEntryPointType getEntryPointType() {
      return TransactionEntryPointType.SPRING_BEAN;
   }

   public String getName() {
      return interceptorName;
   }

   public String getDescription() {
      return interceptorDescription;
   }

   /**
    * Each character is XORed with a key chosen by its index modulo 5, so index 9 uses 9 % 5 = 4
    * and the default key 38; the input array is overwritten in place and the result is interned.
    */
   private static String decryptString(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         chars = result;
         int position = index;
         char current = result[index];
         short key;
         switch(index % 5) {
         case 0:
            key = 123;
            break;
         case 1:
            key = 104;
            break;
         case 2:
            key = 65;
            break;
         case 3:
            key = 63;
            break;
         default:
            key = 38;
         }

         chars[position] = (char)(current ^ key);
      }

      return (new String(result)).intern();
   }
}
