/*
 * Registers web-service interceptors with the instrumentation engine. The static register path
 * first binds EsbInterceptor and SoapIncomingInterceptor. It then turns each configured XML
 * element into a class-and-method match rule with a data gatherer and adds it to the caller's
 * session. An instance works on its own InstrumentationSession instead. Its constructor binds
 * interceptor classes by name. initialize starts that session, registers fixed rules for the Axis,
 * WasJaxRpc, JaxWsRi and SpringWs service interceptors, and then finishes it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.protocol.ConfigParser;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;

public class WebServiceInterceptorRegistrar extends AbstractInterceptorRegistrar implements ConfigurationBinder {
   private static final String[] strings;

   public static void register(
      ConfigDataSource dataSource, InstrumentationSession session
   ) {
      // Both interceptors are bound before any configured rule that names them is added.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EsbInterceptor());
      InterceptorClassRegistryBoot.bindClass(
         SoapIncomingInterceptor.class.getName(), SoapIncomingInterceptor.class
      );
      bindInterceptors(dataSource, session);
   }

   private static void bindInterceptors(
      ConfigDataSource dataSource, InstrumentationSession session
   ) {
      int bindFlag = AgentFlags.bindFlag;
      // A null data source, a missing root element, or a root without the strings[1] child adds
      // nothing. Otherwise every strings[2] child becomes a SoapIncomingInterceptor binding, and
      // then every strings[0] child an EsbInterceptor binding, in document order.
      if (dataSource != null) {
         Element interceptorsElement = null;
         Element rootElement = (Element)dataSource.getXmlElement();
         if (rootElement != null) {
            interceptorsElement = XmlUtil.getChildElement(rootElement, strings[1]);
         }

         if (interceptorsElement == null) {
            return;
         } else {
            List incomingElements = XmlUtil.getChildElements(interceptorsElement, strings[2]);
            Iterator incomingIterator = incomingElements.iterator();

            while (incomingIterator.hasNext()) {
               Element element = (Element)incomingIterator.next();
               bindElement(element, SoapIncomingInterceptor.class, session);
               if (bindFlag != 0) {
                  break;
               }
            }

            Iterator esbIterator = XmlUtil.getChildElements(interceptorsElement, strings[0]).iterator();

            while (esbIterator.hasNext()) {
               bindElement((Element)esbIterator.next(), EsbInterceptor.class, session);
               if (bindFlag != 0) {
                  break;
               }
            }
         }
      }
   }

   private static void bindElement(
      Element element, Class interceptorClass, InstrumentationSession session
   ) {
      // Each configured element must hold a strings[7] match child; without it, getAttribute is
      // called on null and throws NullPointerException. Attributes strings[3], strings[6] and
      // strings[5] give the match type, class name and method name. The strings[4] child is parsed
      // into the data-gatherer config.
      Element matchElement = XmlUtil.getChildElement(element, strings[7]);
      Element gathererElement = XmlUtil.getChildElement(element, strings[4]);
      bindMatch(
         matchElement.getAttribute(strings[3]),
         matchElement.getAttribute(strings[6]),
         matchElement.getAttribute(strings[5]),
         interceptorClass,
         ConfigParser.parseDataGathererConfig(gathererElement),
         session
      );
   }

   private static void bindMatch(
      String matchTypeName,
      String className,
      String methodName,
      Class interceptorClass,
      MethodInvocationDataGathererConfig gathererConfig,
      InstrumentationSession session
   ) {
      // The case label picks the rule type, and in each case the method name must equal the
      // configured one exactly. Example: an IMPLEMENTS_INTERFACE entry for class X and method run
      // yields a ClassMatchRule4 on X with an EQUALS match on run.
      POJOMatchType matchType = POJOMatchTypeParser.parse(matchTypeName);
      InterceptorRule rule = null;
      switch (matchType) {
         case MATCHES_CLASS:
            rule = new ClassMatchRule(
               className, new StringMatch(StringMatchType.EQUALS, methodName)
            );
            break;
         case INHERITS_FROM_CLASS:
            rule = new ClassMatchRule3(
               className, new StringMatch(StringMatchType.EQUALS, methodName)
            );
            break;
         case HAS_CLASS_ANNOTATION:
            rule = new ClassNameMatcher(className, new StringMatch(StringMatchType.EQUALS, methodName));
            break;
         case IMPLEMENTS_INTERFACE:
            rule = new ClassMatchRule4(
               className, new StringMatch(StringMatchType.EQUALS, methodName)
            );
            break;
         default:
            break;
      }

      // Each binding gets its own DataGathererAdapter over the parsed config and goes to the
      // session passed in, since these static methods have no instance session.
      InterceptorBinding binding = new InterceptorBinding(rule, interceptorClass);
      binding.addDataGatherer(new DataGathererAdapter(gathererConfig));
      session.addInterceptorBinding(binding);
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(char[] chars) {
      // Each character is XORed in place with keyAt(index % 5), so index 5 reuses the index-0 key.
      // Interning makes equal results share one String instance.
      int length = chars.length;

      for (int index = 0; length > index; ++index) {
         chars[index] = (char)(chars[index] ^ keyAt(index % 5));
      }

      return new String(chars).intern();
   }

   private static char keyAt(int position) {
      char key = switch(position) {
         case 0 -> 22;
         case 1 -> '\f';
         case 2 -> 'J';
         case 3 -> '$';
         default -> '\u001b';
      };
      return key;
   }

   static {
      // Fills a local array and assigns strings last. The static methods read strings only after
      // class initialization has run this block.
      String[] values = new String[8];
      values[0] = decode("".toCharArray());
      values[1] = decode("".toCharArray());
      values[2] = decode("".toCharArray());
      values[3] = decode("".toCharArray());
      values[4] = decode("".toCharArray());
      values[5] = decode("".toCharArray());
      values[6] = decode("".toCharArray());
      values[7] = decode("".toCharArray());
      strings = values;
   }

   /**
    * Set in the second static block below, which runs after the first because static initializers
    * run in source order. LOG is therefore ready before any constructor uses it.
    */
   private static final Logger LOG;
   /**
    * Class-name patterns for the request, SOAP-action and service rules. They are matched with
    * EQUALS, so each must be an exact name.
    */
   private static String requestUrlPattern;
   private static String soapActionPattern;
   private static String serviceNamePattern;
   private static final String DISPATCH_CLASS_NAME;
   public static final String DISPATCH_METHOD_NAME;
   private static final String REQUEST_METHOD_NAME;
   private static final String SOAP_ACTION_METHOD_NAME;
   public static final String SERVICE_METHOD_NAME;
   private static final String ALTERNATE_SERVICE_METHOD_NAME;
   /**
    * Per-instance session; the constructor creates it with LOG and the agent context, and
    * initialize drives it.
    */
   private final InstrumentationSession session;
   /**
    * Ten decoded names used as class names, method names, parameter types and a log suffix; index
    * 9 is the suffix for the instrumentation failure message.
    */
   private static final String[] names;

   public WebServiceInterceptorRegistrar(AgentContext context, SnapshotService snapshotService) {
      super(context);
      boolean flag = AgentCounters.flag;
      // The session is created first, then the interceptor classes and the
      // SpringWsServiceInterceptor instance are bound by name. This happens before initialize
      // registers the rules that point at them.
      this.session = new InstrumentationSession(LOG, context);
      InterceptorClassRegistryBoot.bindClass(AxisServiceInterceptorInfo.class.getName(), AxisServiceInterceptorInfo.class);
      InterceptorClassRegistryBoot.bindClass(JaxWsRiServiceInterceptor.class.getName(), JaxWsRiServiceInterceptor.class);
      InterceptorClassRegistryBoot.bindClass(WasJaxRpcServiceInterceptor.class.getName(), WasJaxRpcServiceInterceptor.class);
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringWsServiceInterceptor());
      if (flag) {
         int count = AgentCounters.counter;
         count++;
         AgentCounters.counter = count;
      }
   }

   public void initialize() {
      boolean flag = AgentCounters.flag;
      // The order matters: rules are registered between start and finish. An
      // InstrumentationException from any step is logged with the simple class name and names[9],
      // and it skips the remaining steps, finish included.
      try {
         this.session.start();
         this.bindRequestInterceptors();
         this.bindServiceInterceptors();
         this.session.finish();
      } catch (InstrumentationException exception) {
         exception.log(LOG, this.getClass().getSimpleName() + names[9]);
      }
      if (AgentCounters.counter != 0) {
         AgentCounters.flag = !flag;
      }

   }

   private void bindRequestInterceptors() {
      // Two rules are registered here. The first pairs the request pattern with
      // REQUEST_METHOD_NAME through ClassMatchRule4, the rule type bindMatch uses for interface
      // matches, and binds it to AxisServiceInterceptorInfo. The second pairs the SOAP-action
      // pattern with its method through ClassMatchRule, the type bindMatch uses for exact-class
      // matches, and binds it to Axis2ServiceInterceptor.
      StringMatch classMatch = new StringMatch(StringMatchType.EQUALS, requestUrlPattern);
      StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, REQUEST_METHOD_NAME);
      ClassMatchRule4 requestRule = new ClassMatchRule4(classMatch, methodMatch);
      InterceptorBinding requestBinding = new InterceptorBinding(requestRule, AxisServiceInterceptorInfo.class);
      this.session.register(requestBinding);
      StringMatch soapClassMatch = new StringMatch(StringMatchType.EQUALS, soapActionPattern);
      StringMatch soapMethodMatch = new StringMatch(StringMatchType.EQUALS, SOAP_ACTION_METHOD_NAME);
      ClassMatchRule soapRule = new ClassMatchRule(soapClassMatch, soapMethodMatch);
      InterceptorBinding soapBinding = new InterceptorBinding(soapRule, Axis2ServiceInterceptor.class);
      this.session.register(soapBinding);
   }

   private void bindServiceInterceptors() {
      // The service pattern is registered twice, once for each method name, and both rules are
      // bound to WasJaxRpcServiceInterceptor, so either method reaches the same interceptor.
      StringMatch serviceClassMatch = new StringMatch(StringMatchType.EQUALS, serviceNamePattern);
      StringMatch serviceMethodMatch = new StringMatch(StringMatchType.EQUALS, SERVICE_METHOD_NAME);
      ClassMatchRule serviceRule = new ClassMatchRule(serviceClassMatch, serviceMethodMatch);
      InterceptorBinding serviceBinding = new InterceptorBinding(serviceRule, WasJaxRpcServiceInterceptor.class);
      this.session.register(serviceBinding);
      StringMatch alternateClassMatch = new StringMatch(StringMatchType.EQUALS, serviceNamePattern);
      StringMatch alternateMethodMatch = new StringMatch(StringMatchType.EQUALS, ALTERNATE_SERVICE_METHOD_NAME);
      ClassMatchRule alternateRule = new ClassMatchRule(alternateClassMatch, alternateMethodMatch);
      InterceptorBinding alternateBinding = new InterceptorBinding(alternateRule, WasJaxRpcServiceInterceptor.class);
      this.session.register(alternateBinding);
      StringMatch dispatchClassMatch = new StringMatch(StringMatchType.EQUALS, DISPATCH_CLASS_NAME);
      // This rule matches on a signature: the method name plus three parameter types in the order
      // names[2], names[0], names[4]. That order is part of the signature.
      MethodSignature dispatchSignature = new MethodSignature(DISPATCH_METHOD_NAME, new String[]{names[2], names[0], names[4]});
      ClassMatchRule dispatchRule = new ClassMatchRule(dispatchClassMatch, dispatchSignature);
      InterceptorBinding dispatchBinding = new InterceptorBinding(dispatchRule, JaxWsRiServiceInterceptor.class);
      this.session.register(dispatchBinding);
      // Two rules, each a class name with a one-parameter method signature, both point at
      // SpringWsServiceInterceptor, whose instance the constructor binds.
      ClassMatchRule fastRule = new ClassMatchRule(names[3], new MethodSignature(names[7], new String[]{names[6]}));
      InterceptorBinding fastBinding = new InterceptorBinding(fastRule, SpringWsServiceInterceptor.class);
      this.session.register(fastBinding);
      ClassMatchRule secondFastRule = new ClassMatchRule(names[8], new MethodSignature(names[5], new String[]{names[1]}));
      InterceptorBinding secondFastBinding = new InterceptorBinding(secondFastRule, SpringWsServiceInterceptor.class);
      this.session.register(secondFastBinding);
   }

   @Override
   protected Logger getLogger() {
      return LOG;
   }

   static {
      // Sets the fixed class and method names, the ten-entry names array, LOG and the three match
      // patterns. names is assigned only after all ten entries are filled.
      String[] decoded = new String[10];
      ALTERNATE_SERVICE_METHOD_NAME = decodeName(prepare(""));
      SOAP_ACTION_METHOD_NAME = decodeName(prepare(""));
      DISPATCH_METHOD_NAME = decodeName(prepare(""));
      REQUEST_METHOD_NAME = decodeName(prepare(""));
      DISPATCH_CLASS_NAME = decodeName(prepare(""));
      SERVICE_METHOD_NAME = decodeName(prepare(""));
      decoded[0] = decodeName(prepare(""));
      decoded[1] = decodeName(prepare(""));
      decoded[2] = decodeName(prepare(""));
      decoded[3] = decodeName(prepare(""));
      decoded[4] = decodeName(prepare(""));
      decoded[5] = decodeName(prepare(""));
      decoded[6] = decodeName(prepare(""));
      decoded[7] = decodeName(prepare(""));
      decoded[8] = decodeName(prepare(""));
      decoded[9] = decodeName(prepare(""));
      names = decoded;
      LOG = Logger.getLogger(decodeName(prepare("")));
      requestUrlPattern = decodeName(prepare(""));
      soapActionPattern = decodeName(prepare(""));
      serviceNamePattern = decodeName(prepare(""));
   }

   // Single-character literals get an extra XOR before decoding.
   private static char[] prepare(String value) {
      // A one-character value therefore passes through two XORs, this one and the position-0 key
      // in decodeName; longer values are returned unchanged.
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         int first = 0;
         chars[first] = (char)(chars[0] ^ 14);
      }

      return chars;
   }

   // Decodes an XOR-obfuscated string literal in place.
   private static String decodeName(char[] chars) {
      // buffer and target alias the argument, so the caller's array is rewritten. Keys repeat
      // every five positions, so index 8 uses the index-3 key.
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
