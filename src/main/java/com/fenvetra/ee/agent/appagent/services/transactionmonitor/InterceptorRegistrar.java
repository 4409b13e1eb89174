/*
 * Registers two bytecode interceptors with an agent context: DocumentParseNamingInterceptor on one
 * method of a target class, and ServletXPathEntryInterceptor on a named method of an entry class.
 * Construction binds both interceptor classes by class name in InterceptorClassRegistryBoot;
 * register then adds class match rules to the context's rule registry and interceptor bindings to
 * its binding registry. Every class name, method name, descriptor and annotation used here is a
 * constant decoded once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class InterceptorRegistrar {
   /**
    * Class bound to the document-parse interceptor through a method signature; it is also added on
    * its own as an exact class rule.
    */
   public static final String targetClassName = decryptString("".toCharArray());
   /**
    * Added to the rule registry as an exact class match only, with no interceptor binding of its
    * own in this class.
    */
   public static final String altClassName = decryptString("".toCharArray());
   public static final String methodName = decryptString("".toCharArray());
   public static final String methodDescriptor = decryptString("".toCharArray());
   public static final String methodAnnotation = decryptString("".toCharArray());
   public static final String entryClassName = decryptString("".toCharArray());
   public static final String entryMethodName = decryptString("".toCharArray());
   /**
    * Context supplied by the caller; both registration steps read its rule and binding registries
    * from it.
    */
   private AgentContext registry;

   public InterceptorRegistrar(AgentContext registry) {
      int featureFlag = AgentFlags.featureFlag;
      this.registry = registry;
      // Each interceptor class is keyed by its fully qualified name from getName().
      InterceptorClassRegistryBoot.bindClass(DocumentParseNamingInterceptor.class.getName(), DocumentParseNamingInterceptor.class);
      InterceptorClassRegistryBoot.bindClass(ServletXPathEntryInterceptor.class.getName(), ServletXPathEntryInterceptor.class);
      // When AgentFlags.featureFlag is nonzero, construction increments AgentFlags.enabledFlag,
      // which SlowTransactionChecker's constructor tests for nonzero.
      if (featureFlag != 0) {
         int enabledFlag = AgentFlags.enabledFlag;
         ++enabledFlag;
         AgentFlags.enabledFlag = enabledFlag;
      }

   }

   /**
    * Adds the document-parse rules and binding first, then the servlet entry binding.
    */
   public void register() {
      this.registerDocumentParseInterceptor();
      this.registerServletXPathInterceptor();
   }

   private void registerDocumentParseInterceptor() {
      ClassMatchRule4 rule = new ClassMatchRule4(targetClassName, this.createMethodMatcher());
      InterceptorBinding binding = new InterceptorBinding(rule, DocumentParseNamingInterceptor.class);
      // Besides the method-level binding, both class names are added as EQUALS string matches, so
      // the rule registry holds each class by exact name independent of any method signature.
      this.registry.getRuleRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, targetClassName)));
      this.registry.getRuleRegistry().addRule(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, altClassName)));
      this.registry.getBindingRegistry().addBinding(binding);
   }

   /**
    * Builds a signature from the method name and descriptor and attaches the annotation name, so
    * matching carries all three values.
    */
   private MethodSignature createMethodMatcher() {
      MethodSignature signature = new MethodSignature(methodName, methodDescriptor);
      signature.setAnnotation(methodAnnotation);
      return signature;
   }

   private void registerServletXPathInterceptor() {
      // The entry class is given by name and the method by exact equality on its name only; no
      // descriptor is supplied here, unlike the document-parse signature.
      ClassMatchRule rule = new ClassMatchRule(entryClassName, new StringMatch(StringMatchType.EQUALS, entryMethodName));
      InterceptorBinding binding = new InterceptorBinding(rule, ServletXPathEntryInterceptor.class);
      this.registry.getBindingRegistry().addBinding(binding);
   }

   /**
    * Each character is XORed with a key chosen by its index modulo 5, so index 6 uses 6 % 5 = 1
    * and key 31; the input array is overwritten in place and the result is interned.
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
            key = 99;
            break;
         case 1:
            key = 31;
            break;
         case 2:
            key = 15;
            break;
         case 3:
            key = 64;
            break;
         default:
            key = 40;
         }

         chars[position] = (char)(current ^ key);
      }

      return (new String(result)).intern();
   }
}
