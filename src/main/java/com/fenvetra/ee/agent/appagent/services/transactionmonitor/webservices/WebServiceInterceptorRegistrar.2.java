package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceInterceptorRegistrar extends AbstractInterceptorRegistrar {
   private static final Logger LOG;
   private static String requestUrlPattern;
   private static String soapActionPattern;
   private static String serviceNamePattern;
   private static final String DISPATCH_CLASS_NAME;
   public static final String DISPATCH_METHOD_NAME;
   private static final String REQUEST_METHOD_NAME;
   private static final String SOAP_ACTION_METHOD_NAME;
   public static final String SERVICE_METHOD_NAME;
   private static final String ALTERNATE_SERVICE_METHOD_NAME;
   private final InstrumentationSession session;
   private static final String[] strings;

   public WebServiceInterceptorRegistrar(AgentContext context, SnapshotService snapshotService) {
      super(context);
      boolean flag = AgentCounters.flag;
      this.session = new InstrumentationSession(LOG, context);
      InterceptorClassRegistryBoot.bindClass(RequestInterceptor.class.getName(), RequestInterceptor.class);
      InterceptorClassRegistryBoot.bindClass(DispatchInterceptor.class.getName(), DispatchInterceptor.class);
      InterceptorClassRegistryBoot.bindClass(ServiceInterceptor.class.getName(), ServiceInterceptor.class);
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FastDispatchInterceptor());
      if (flag) {
         int count = AgentCounters.counter;
         count++;
         AgentCounters.counter = count;
      }
   }

   public void initialize() {
      boolean flag = AgentCounters.flag;
      try {
         this.session.start();
         this.bindRequestInterceptors();
         this.bindServiceInterceptors();
         this.session.finish();
      } catch (InstrumentationException exception) {
         exception.log(LOG, this.getClass().getSimpleName() + strings[9]);
      }
      if (AgentCounters.counter != 0) {
         AgentCounters.flag = !flag;
      }

   }

   private void bindRequestInterceptors() {
      StringMatch classMatch = new StringMatch(StringMatchType.EQUALS, requestUrlPattern);
      StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, REQUEST_METHOD_NAME);
      ClassMatchRule4 requestRule = new ClassMatchRule4(classMatch, methodMatch);
      InterceptorBinding requestBinding = new InterceptorBinding(requestRule, RequestInterceptor.class);
      this.session.register(requestBinding);
      StringMatch soapClassMatch = new StringMatch(StringMatchType.EQUALS, soapActionPattern);
      StringMatch soapMethodMatch = new StringMatch(StringMatchType.EQUALS, SOAP_ACTION_METHOD_NAME);
      ClassMatchRule soapRule = new ClassMatchRule(soapClassMatch, soapMethodMatch);
      InterceptorBinding soapBinding = new InterceptorBinding(soapRule, SoapActionInterceptor.class);
      this.session.register(soapBinding);
   }

   private void bindServiceInterceptors() {
      StringMatch serviceClassMatch = new StringMatch(StringMatchType.EQUALS, serviceNamePattern);
      StringMatch serviceMethodMatch = new StringMatch(StringMatchType.EQUALS, SERVICE_METHOD_NAME);
      ClassMatchRule serviceRule = new ClassMatchRule(serviceClassMatch, serviceMethodMatch);
      InterceptorBinding serviceBinding = new InterceptorBinding(serviceRule, ServiceInterceptor.class);
      this.session.register(serviceBinding);
      StringMatch alternateClassMatch = new StringMatch(StringMatchType.EQUALS, serviceNamePattern);
      StringMatch alternateMethodMatch = new StringMatch(StringMatchType.EQUALS, ALTERNATE_SERVICE_METHOD_NAME);
      ClassMatchRule alternateRule = new ClassMatchRule(alternateClassMatch, alternateMethodMatch);
      InterceptorBinding alternateBinding = new InterceptorBinding(alternateRule, ServiceInterceptor.class);
      this.session.register(alternateBinding);
      StringMatch dispatchClassMatch = new StringMatch(StringMatchType.EQUALS, DISPATCH_CLASS_NAME);
      MethodSignature dispatchSignature = new MethodSignature(DISPATCH_METHOD_NAME, new String[]{strings[2], strings[0], strings[4]});
      ClassMatchRule dispatchRule = new ClassMatchRule(dispatchClassMatch, dispatchSignature);
      InterceptorBinding dispatchBinding = new InterceptorBinding(dispatchRule, DispatchInterceptor.class);
      this.session.register(dispatchBinding);
      ClassMatchRule fastRule = new ClassMatchRule(strings[3], new MethodSignature(strings[7], new String[]{strings[6]}));
      InterceptorBinding fastBinding = new InterceptorBinding(fastRule, FastDispatchInterceptor.class);
      this.session.register(fastBinding);
      ClassMatchRule secondFastRule = new ClassMatchRule(strings[8], new MethodSignature(strings[5], new String[]{strings[1]}));
      InterceptorBinding secondFastBinding = new InterceptorBinding(secondFastRule, FastDispatchInterceptor.class);
      this.session.register(secondFastBinding);
   }

   @Override
   protected Logger getLogger() {
      return LOG;
   }

   static {
      String[] decoded = new String[10];
      ALTERNATE_SERVICE_METHOD_NAME = decode(prepare(""));
      SOAP_ACTION_METHOD_NAME = decode(prepare(""));
      DISPATCH_METHOD_NAME = decode(prepare(""));
      REQUEST_METHOD_NAME = decode(prepare(""));
      DISPATCH_CLASS_NAME = decode(prepare(""));
      SERVICE_METHOD_NAME = decode(prepare(""));
      decoded[0] = decode(prepare(""));
      decoded[1] = decode(prepare(""));
      decoded[2] = decode(prepare(""));
      decoded[3] = decode(prepare(""));
      decoded[4] = decode(prepare(""));
      decoded[5] = decode(prepare(""));
      decoded[6] = decode(prepare(""));
      decoded[7] = decode(prepare(""));
      decoded[8] = decode(prepare(""));
      decoded[9] = decode(prepare(""));
      strings = decoded;
      LOG = Logger.getLogger(decode(prepare("")));
      requestUrlPattern = decode(prepare(""));
      soapActionPattern = decode(prepare(""));
      serviceNamePattern = decode(prepare(""));
   }

   // Single-character literals get an extra XOR before decoding.
   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         int first = 0;
         chars[first] = (char)(chars[0] ^ 14);
      }

      return chars;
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
         switch(index % 5) {
         case 0:
            key = 48;
            break;
         case 1:
            key = 11;
            break;
         case 2:
            key = 2;
            break;
         case 3:
            key = 104;
            break;
         default:
            key = 14;
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(buffer)).intern();
   }
}
