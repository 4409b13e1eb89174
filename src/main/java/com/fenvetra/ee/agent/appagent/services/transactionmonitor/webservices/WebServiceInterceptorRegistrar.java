package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import org.w3c.dom.Element;
import com.fenvetra.protocol.ConfigParser;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;
import com.fenvetra.ee.util.XmlUtil;

import java.util.Iterator;
import java.util.List;

public class WebServiceInterceptorRegistrar implements ConfigurationBinder {
   private static final String[] strings;

   public static void register(
      ConfigDataSource dataSource, InstrumentationSession session
   ) {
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
      POJOMatchType matchType = POJOMatchTypeParser.parse(matchTypeName);
      InterceptorRule rule = null;
      switch (MatchTypeSwitchMap.matchTypeIndex[matchType.ordinal()]) {
         case 1:
            rule = new ClassMatchRule(
               className, new StringMatch(StringMatchType.EQUALS, methodName)
            );
            break;
         case 2:
            rule = new ClassMatchRule3(
               className, new StringMatch(StringMatchType.EQUALS, methodName)
            );
            break;
         case 3:
            rule = new ClassNameMatcher(className, new StringMatch(StringMatchType.EQUALS, methodName));
            break;
         case 4:
            rule = new ClassMatchRule4(
               className, new StringMatch(StringMatchType.EQUALS, methodName)
            );
            break;
         default:
            break;
      }

      InterceptorBinding binding = new InterceptorBinding(rule, interceptorClass);
      binding.addDataGatherer(new DataGathererAdapter(gathererConfig));
      session.addInterceptorBinding(binding);
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(char[] chars) {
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
}
