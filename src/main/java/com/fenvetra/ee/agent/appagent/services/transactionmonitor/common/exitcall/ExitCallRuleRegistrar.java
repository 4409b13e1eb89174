/*
 * Turns parameter-capture rules into instrumentation bindings and registers them with the agent's
 * interceptor registry. The constructor stores the agent context and binds the two interceptor
 * classes by name in the boot registry. This happens once per instance, before any rule can be
 * registered through it. registerRule picks a class-match rule kind from each rule's match type,
 * each kind matching the method by exact name. registerInterceptor then attaches either the async
 * or the synchronous interceptor class. A registration failure is logged and does not stop the
 * remaining rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallRuleRegistrar
{
    private static final Logger logger;

    /**
     * Supplies the interceptor registry for every registration; it is set only in the constructor.
     */
    private AgentContext service;

    private static final String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")) };

    static
    {
        logger = Logger.getLogger(decode(prepare("")));
    }

    public ExitCallRuleRegistrar(AgentContext service)
    {
        this.service = service;

        InterceptorClassRegistryBoot.bindClass(ExitCallInterceptor.class.getName(), ExitCallInterceptor.class);

        InterceptorClassRegistryBoot.bindClass(CustomAsyncExitCall.class.getName(), CustomAsyncExitCall.class);
    }

    /**
     * Rules are registered in list order, and the list must be non-null for the loop to run.
     */
    public void registerRules(List<ParamCaptureRule> rules)
    {
        boolean stop = AgentFlags.shortCircuit;
        for (ParamCaptureRule rule : rules) {
            registerRule(rule);
            if (stop)
            {
                break;
            }
        }
    }

    private void registerRule(ParamCaptureRule rule)
    {
        boolean stop = AgentFlags.shortCircuit;
        POJOMatchType matchType = rule.getMatchType();

        String className = rule.getClassName();
        String methodName = rule.getMethodName();

        if (logger.isDebugEnabled()) {
            logger.debug(strings[4] + matchType + "");
        }
        // MATCHES_CLASS maps to ClassMatchRule, INHERITS_FROM_CLASS to ClassMatchRule3,
        // IMPLEMENTS_INTERFACE to ClassMatchRule4, and HAS_CLASS_ANNOTATION to ClassNameMatcher.
        // All of them use an EQUALS match on the method name.
        switch (matchType) {
        case MATCHES_CLASS:
            ClassMatchRule classMatchRule = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, methodName));

            // Only this case reports to standard output; the others write nothing beyond the debug
            // line above.
            System.out.println(strings[2] + className + strings[3] + methodName);

            registerInterceptor(classMatchRule, rule.isAsync());
            // With the short-circuit flag off, each case ends after its own registration.
            if (!stop) break;
        case INHERITS_FROM_CLASS:
            ClassMatchRule3 superclassRule = new ClassMatchRule3(className, new StringMatch(StringMatchType.EQUALS, methodName));

            registerInterceptor(superclassRule, rule.isAsync());
            if (!stop) break;
        case IMPLEMENTS_INTERFACE:
            ClassMatchRule4 interfaceRule = new ClassMatchRule4(className, new StringMatch(StringMatchType.EQUALS, methodName));

            registerInterceptor(interfaceRule, rule.isAsync());
            if (!stop) break;
        case HAS_CLASS_ANNOTATION:
            ClassNameMatcher nameMatcher = new ClassNameMatcher(className, new StringMatch(StringMatchType.EQUALS, methodName));

            registerInterceptor(nameMatcher, rule.isAsync());
        }
    }

    /**
     * An async rule gets a CustomAsyncExitCall binding and, with the short-circuit flag off,
     * returns before the synchronous binding. A non-async rule gets only an ExitCallInterceptor
     * binding.
     */
    private void registerInterceptor(InterceptorRule interceptorRule, boolean async)
    {
        if (async)
        {
            InterceptorBinding asyncBinding = new InterceptorBinding(interceptorRule, CustomAsyncExitCall.class);
            try
            {
                this.service.getInterceptorRegistry().register(asyncBinding);
            } catch (Throwable e) {
                logger.warn(strings[0], e);
            }

            if (!AgentFlags.shortCircuit)
            {
                return;
            }
        }

        InterceptorBinding binding = new InterceptorBinding(interceptorRule, ExitCallInterceptor.class);
        try
        {
            this.service.getInterceptorRegistry().register(binding);
        } catch (Throwable e) {
            logger.warn(strings[1], e);
        }
    }

    // Applies the first XOR step to a one-character constant.
    private static char[] prepare(String value)
    {
        char[] chars = value.toCharArray();
        // Only a single-character input is changed.
        if (chars.length == 1)
        {
            chars[0] ^= 0x5d;
        }
        return chars;
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(char[] chars)
    {
        int key = 0;
        // XORs each character with a key chosen by its position modulo 5 and interns the result.
        for (int i = 0; chars.length > i; i++) {
            char current = chars[i];
            switch (i % 5) {
            case 0:
                key = 7; break;
            case 1:
                key = 104; break;
            case 2:
                key = 84; break;
            case 3:
                key = 120; break;
            default:
                key = 93;
            }

            chars[i] = (char)(current ^ key);
        }

        return new String(chars).intern();
    }
}
