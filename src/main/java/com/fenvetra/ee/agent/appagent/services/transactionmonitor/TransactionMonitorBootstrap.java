/*
 * Registers a single interceptor, BootstrapInterceptor, with the bytecode engine. The constructor
 * binds the interceptor class by name. install then adds an exact class-name matcher for
 * TARGET_CLASS and a binding for one method on that class, whose three-parameter signature comes
 * from buildRule. registerAuxMatchers builds two further one-parameter bindings on the HANDLER_KEY
 * class without adding a class matcher. All names and types come from the constants set in the
 * static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

@Deprecated
public class TransactionMonitorBootstrap {
   /**
    * Assigned once in the static block; the code uses them as class names, method names and type
    * names in the matching rules.
    */
   public static final String TARGET_CLASS;
   public static final String TARGET_METHOD;
   public static final String HANDLER_KEY;
   public static final String RULE_FLAG;
   public static final String RULE_SUFFIX;
   public static final String RULE_NAME;
   public static final String RULE_RETURN_TYPE;
   public static final String ALT_HANDLER_KEY;
   public static final String ALT_TARGET_METHOD;
   public static final String ALT_TARGET_CLASS;
   public static final String ALT_RULE_NAME;
   /**
    * The source of the instrumentation site that receives every matcher and binding.
    */
   private BciEngineContext engineConfig;

   static {
      ALT_TARGET_METHOD = "";
      ALT_TARGET_CLASS = "";
      ALT_HANDLER_KEY = "";
      RULE_SUFFIX = "";
      HANDLER_KEY = "";
      TARGET_CLASS = "";
      ALT_RULE_NAME = "";
      RULE_RETURN_TYPE = "";
      RULE_NAME = "";
      TARGET_METHOD = "";
      RULE_FLAG = "";
   }

   /**
    * Binds BootstrapInterceptor under its own class name before install creates bindings that
    * refer to that class.
    */
   public TransactionMonitorBootstrap(BciEngineContext engineConfig) {
      // Reads initGuard rather than the loopGuard flag the exit-point manager uses.
      int guard = AgentFlags.initGuard;
      this.engineConfig = engineConfig;
      InterceptorClassRegistryBoot.bindClass(BootstrapInterceptor.class.getName(), BootstrapInterceptor.class);
      // guard counter bump, only taken when the global flag is set
      if (guard != 0) {
         int count = AgentFlags.guardCount;
         ++count;
         AgentFlags.guardCount = count;
      }

   }

   /**
    * Must be called after construction; nothing is registered with the engine until then.
    */
   public void install() {
      this.registerMatchers();
   }

   private void registerMatchers() {
      // buildRule takes a method name and a return type, so ALT_TARGET_METHOD is used here as the
      // return type.
      MethodSignature signature = this.buildRule(TARGET_METHOD, ALT_TARGET_METHOD);
      ClassMatchRule classRule = new ClassMatchRule(TARGET_CLASS, signature);
      InterceptorBinding binding = new InterceptorBinding(classRule, BootstrapInterceptor.class);
      // The matcher needs the class name to equal TARGET_CLASS exactly, the same class the rule
      // targets.
      ClassNameMatcher matcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, TARGET_CLASS));
      // The class matcher is added before the binding that relies on it.
      this.engineConfig.getInstrumentationSite().addClassMatcher(matcher);
      this.engineConfig.getInstrumentationSite().addInterceptorBinding(binding);
   }

   /**
    * Both rules target the HANDLER_KEY class, each with a one-parameter signature and the same
    * interceptor.
    */
   private void registerAuxMatchers() {
      MethodSignature firstSignature = new MethodSignature(ALT_TARGET_CLASS, RULE_RETURN_TYPE);
      firstSignature.addParameterType(RULE_SUFFIX);
      ClassMatchRule firstRule = new ClassMatchRule(HANDLER_KEY, firstSignature);
      InterceptorBinding firstBinding = new InterceptorBinding(firstRule, BootstrapInterceptor.class);
      this.engineConfig.getInstrumentationSite().addInterceptorBinding(firstBinding);
      MethodSignature secondSignature = new MethodSignature(ALT_RULE_NAME, ALT_HANDLER_KEY);
      secondSignature.addParameterType(RULE_NAME);
      ClassMatchRule secondRule = new ClassMatchRule(HANDLER_KEY, secondSignature);
      InterceptorBinding secondBinding = new InterceptorBinding(secondRule, BootstrapInterceptor.class);
      this.engineConfig.getInstrumentationSite().addInterceptorBinding(secondBinding);
   }

   /**
    * The parameters are added in this order, so the signature lists RULE_FLAG first and then
    * RULE_RETURN_TYPE twice.
    */
   private MethodSignature buildRule(String methodName, String returnType) {
      MethodSignature signature = new MethodSignature(methodName, returnType);
      signature.addParameterType(RULE_FLAG);
      signature.addParameterType(RULE_RETURN_TYPE);
      signature.addParameterType(RULE_RETURN_TYPE);
      return signature;
   }
}
