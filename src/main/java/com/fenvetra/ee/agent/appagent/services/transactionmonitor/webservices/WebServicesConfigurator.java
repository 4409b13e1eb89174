/*
 * Registers the bytecode instrumentation rules for web service endpoints, ESB mediation and
 * servlet-side correlation. The constructor registers two servlet entry points with the snapshot
 * service and binds the interceptor classes by name, so the rules created later can refer to them.
 * install then opens an InstrumentationSession, adds each rule as an exact class-name and
 * method-name match, and finishes the session. All class and method names come from the static
 * block, so an instance holds only the session and the agent context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseWebServiceInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class WebServicesConfigurator extends AbstractInterceptorRegistrar {

    private static final Logger LOGGER;
    private static final String servletRuleA;
    private static final String servletRuleB;
    private static final String endpointRuleName;
    /**
     * Lists the endpoint classes that receive the SpringWsExitCallDefinition bindings. As a
     * HashSet it drops repeated names and gives no fixed iteration order, so their rules are added
     * in an unspecified order.
     */
    private static Set<String> endpointClassNames;
    /**
     * Lists the classes whose servletMatchName method gets the AbstractCorrelationInterceptor
     * binding.
     */
    private static Set<String> correlationClassNames;

    private InstrumentationSession bciHelper;
    private static final String esbServiceName;
    private static final String esbEndpointName;
    /**
     * Method name matched on every endpoint class and on both ESB classes; it is public, so other
     * code can read it.
     */
    public static final String targetMethodName;
    private static final String servletMatchName;
    private AgentContext instrumentationService;
    /**
     * Index 0 is the second endpoint method name, indexes 1 and 2 are the entry-point texts for
     * the two servlet rules, and index 3 is the suffix of the install failure message.
     */
    private static final String[] xorStrings;

    static {
        String arr[] = new String[4];
        endpointRuleName = decodeString(xorChars(""));
        esbServiceName = decodeString(xorChars(""));
        servletRuleB = decodeString(xorChars(""));
        esbEndpointName = decodeString(xorChars(""));
        targetMethodName = decodeString(xorChars(""));
        servletRuleA = decodeString(xorChars(""));
        servletMatchName = decodeString(xorChars(""));

        arr[0] = decodeString(xorChars(""));
        arr[1] = decodeString(xorChars(""));
        arr[2] = decodeString(xorChars(""));
        arr[3] = decodeString(xorChars(""));
        xorStrings = arr;
        LOGGER = Logger.getLogger(decodeString(xorChars("")));
        endpointClassNames = new HashSet<String>();
        correlationClassNames = new HashSet<String>();
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        endpointClassNames.add(decodeString(xorChars("")));
        correlationClassNames.add(decodeString(xorChars("")));
        correlationClassNames.add(decodeString(xorChars("")));
        correlationClassNames.add(decodeString(xorChars("")));
        correlationClassNames.add(decodeString(xorChars("")));
    }

    /**
     * Initializes Configurator.
     */
    public WebServicesConfigurator(AgentContext is, SnapshotService snapshotService) {
        super(is);
        boolean flag = AgentFlags.state != 0;

        instrumentationService = is;

        // The session collects bindings between begin and finish in install, and it logs through
        // this class's logger.
        bciHelper = new InstrumentationSession(LOGGER, instrumentationService);
        // Both servlet rule names are registered as SERVLET entry points; servletRuleB is also
        // passed to registerRule in install.
        snapshotService.registerEntryPoint(servletRuleA, CallType.SERVLET, xorStrings[2]);
        snapshotService.registerEntryPoint(servletRuleB, CallType.SERVLET, xorStrings[1]);
        // The interceptor classes are bound under their fully qualified names before install adds
        // any InterceptorBinding that points at them.
        InterceptorClassRegistryBoot.bindClass(SpringWsExitCallDefinition.class.getName(), SpringWsExitCallDefinition.class);
        InterceptorClassRegistryBoot.bindClass(AbstractCorrelationInterceptor.class.getName(), AbstractCorrelationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SynapseWebServiceInterceptor.class.getName(), SynapseWebServiceInterceptor.class);
        if (flag) {
            int current = AgentFlags.counter;
            AgentFlags.counter = current + 1;
        }
    }

    public void install() {
        boolean flag = AgentFlags.state != 0;
        try {
            // The order matters: begin must come before every add, and finish is reached only if
            // no step throws. A failure therefore leaves the collected bindings unfinished and is
            // only logged.
            bciHelper.begin();
            addEndpointRules();
            addServletRules();
            // Hands the second servlet rule name and endpointRuleName to the inherited
            // registerRule while the session is still open.
            registerRule(servletRuleB, endpointRuleName);
            bciHelper.finish();
        } catch (InstrumentationException ie) {
            // The message starts with the simple name of the runtime class, so a subclass would
            // report its own name.
            ie.log(LOGGER, getClass().getSimpleName() + xorStrings[3]);
        }
        if (AgentFlags.counter != 0) {
            AgentFlags.state = flag ? 0 : 1;
        }
    }

    /**
     * Adds service endpoint rules
     */
    private void addEndpointRules() {
        boolean flag = AgentFlags.state != 0;

        // Each endpoint class gets a binding per method name. This loop uses targetMethodName and
        // the next loop uses xorStrings[0], and both bind to SpringWsExitCallDefinition.
        for (String name : endpointClassNames) {
            StringMatch interfaceNameMatch = new StringMatch(
                    StringMatchType.EQUALS, name);
            StringMatch interfaceMethodNameMatch = new StringMatch(
                    StringMatchType.EQUALS, targetMethodName);
            ClassMatchRule classMatchRule = new ClassMatchRule(
                    interfaceNameMatch, interfaceMethodNameMatch);
            InterceptorBinding binding =
                    new InterceptorBinding(classMatchRule,
                            SpringWsExitCallDefinition.class);
            bciHelper.add(binding);
            if (!flag) continue;
            break;
        }

        for (String name2 : endpointClassNames) {
            StringMatch interfaceNameMatch = new StringMatch(
                    StringMatchType.EQUALS, name2);
            StringMatch interfaceMethodNameMatch = new StringMatch(
                    StringMatchType.EQUALS, xorStrings[0]);
            ClassMatchRule classMatchRule = new ClassMatchRule(
                    interfaceNameMatch, interfaceMethodNameMatch);
            InterceptorBinding binding =
                    new InterceptorBinding(classMatchRule,
                            SpringWsExitCallDefinition.class);
            bciHelper.add(binding);
            if (!flag) continue;
            break;
        }

        //add esb rules
        {
            // The ESB service and ESB endpoint classes are matched on the same targetMethodName,
            // but they go to SynapseWebServiceInterceptor instead of the exit-call definition.
            StringMatch interfaceNameMatch = new StringMatch(
                    StringMatchType.EQUALS, esbServiceName);
            StringMatch interfaceMethodNameMatch = new StringMatch(
                    StringMatchType.EQUALS, targetMethodName);
            ClassMatchRule classMatchRule = new ClassMatchRule(
                    interfaceNameMatch, interfaceMethodNameMatch);
            InterceptorBinding binding =
                    new InterceptorBinding(classMatchRule,
                            SynapseWebServiceInterceptor.class);
            bciHelper.add(binding);
        }

        //add esb endpoint names
        {
            StringMatch interfaceNameMatch = new StringMatch(
                    StringMatchType.EQUALS, esbEndpointName);
            StringMatch interfaceMethodNameMatch = new StringMatch(
                    StringMatchType.EQUALS, targetMethodName);
            ClassMatchRule classMatchRule = new ClassMatchRule(
                    interfaceNameMatch, interfaceMethodNameMatch);
            InterceptorBinding binding =
                    new InterceptorBinding(classMatchRule,
                            SynapseWebServiceInterceptor.class);
            bciHelper.add(binding);
        }
    }

    /**
     * Add correlation servlet endpoint rules.
     */
    private void addServletRules() {
        boolean flag = AgentFlags.state != 0;
        // Both the class name and the method name are EQUALS matches, so each binding names
        // exactly one class and one method.
        for (String className : correlationClassNames) {
            StringMatch interfaceNameMatch = new StringMatch(
                    StringMatchType.EQUALS, className);
            StringMatch interfaceMethodNameMatch = new StringMatch(
                    StringMatchType.EQUALS, servletMatchName);
            ClassMatchRule classMatchRule = new ClassMatchRule(
                    interfaceNameMatch, interfaceMethodNameMatch);
            InterceptorBinding binding = new InterceptorBinding(
                    classMatchRule, AbstractCorrelationInterceptor.class);
            bciHelper.add(binding);
            if (!flag) continue;
            break;
        }
    }

    /**
     * Gives the inherited registrar code this class's logger.
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Only a one-character string gets the extra XOR with 40 before decodeString applies the
     * positional keys.
     */
    private static char[] xorChars(String msg) {
        char[] chars = msg.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 40;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;

        // The keys by position modulo 5 are 114, 125, 14, 102 and the default 40. The array is
        // overwritten in place, and the result is interned.
        for (int i = 0; length > i; ++i) {
            int j = 40;

            switch (i % 5) {
                case 0:
                    j = 114;
                    break;
                case 1:
                    j = 125;
                    break;
                case 2:
                    j = 14;
                    break;
                case 3:
                    j = 102;
            }

            chars[i] = (char) (chars[i] ^ j);
        }

        return (new String(chars)).intern();
    }
}
