/*
 * Registers send and receive interceptor bindings for an MQ-style message API, and resolves
 * backend discoveries for JmsExitCall2. start receives the AgentContext as a parameter instead of
 * storing it. It registers the send rules, which bind MqExitCallInterceptor, then the receive
 * rules, which bind JmsExitPointHandler, and then logs one info line. Each rule pair shares rule
 * names ruleNames[4] and [3] and takes a fresh signature list from its builder. String constants
 * come from this class's own decode(toChars(...)), whose masks differ from those in
 * JmsExitPointDelegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class MqExitPointDelegate
        extends AbstractLifecycleService
        implements JmsModule
{
    public static final String SEND_TYPE = decode(toChars(""));
    private static final String RECEIVE_NAME = decode(toChars(""));
    private static final String ROOT_NAME = decode(toChars(""));
    public static final String RECEIVE_TYPE = decode(toChars(""));
    private static final String SEND_NAME = decode(toChars(""));
    /**
     * Six entries: 0 is the start log message, 1 is the second MethodSignature argument in every
     * pattern, 2 is the third receive parameter, 3 and 4 are rule names and 5 is the service name.
     */
    private static final String[] ruleNames = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    private static Logger logger = Logger.getLogger(decode(toChars("")));

    @Override
    public void start(AgentContext agentContext, SnapshotService snapshotService)
    {
        // Send rules are registered before receive rules, and the info line is written only after
        // both are in the registry.
        registerSendRules(agentContext);
        registerReceiveRules(agentContext);
        logger.info(ruleNames[0]);
    }

    @Override
    public void configure(ExitPointConfig exitPointConfig, boolean passByInstrumentation)
    {
        // Same flow as JmsExitPointDelegate.configure, but it uses the full identification
        // defaults and ExitPointRegistry.jmsAllProperties and hands the result to JmsExitCall2.
        List<BackendDiscovery> result = new ArrayList<BackendDiscovery>(exitPointConfig.getBackendDiscoveries().size());
        for (BackendDiscovery backendDiscovery : exitPointConfig.getBackendDiscoveries())
        {
            backendDiscovery.resolveIdentities(BackendDiscoveryDefaults.JMS_FULL_IDENTIFICATION_PROPERTIES, ExitPointRegistry.jmsAllProperties);
            result.add(backendDiscovery);
            // With AgentFlags.stopLoops set, only the first discovery is resolved and passed on.
            if (AgentFlags.stopLoops)
                break;
        }
        JmsExitCall2.configure(result, passByInstrumentation);
    }

    private void registerSendRules(AgentContext agentContext)
    {
        // The class is bound by name before the two bindings that refer to it.
        InterceptorClassRegistryBoot.bindClass(MqExitCallInterceptor.class.getName(), MqExitCallInterceptor.class);
        ClassMatchRule senderRule = new ClassMatchRule(ruleNames[4], buildSendPatterns());
        InterceptorBinding senderBinding = new InterceptorBinding(senderRule, MqExitCallInterceptor.class);
        agentContext.getBindingRegistry().register(senderBinding);

        ClassMatchRule messageRule = new ClassMatchRule(ruleNames[3], buildSendPatterns());
        InterceptorBinding messageBinding = new InterceptorBinding(messageRule, MqExitCallInterceptor.class);
        agentContext.getBindingRegistry().register(messageBinding);
    }

    private void registerReceiveRules(AgentContext agentContext)
    {
        InterceptorClassRegistryBoot.bindClass(JmsExitPointHandler.class.getName(), JmsExitPointHandler.class);
        ClassMatchRule receiverRule = new ClassMatchRule(ruleNames[4], buildReceivePatterns());
        InterceptorBinding receiverBinding = new InterceptorBinding(receiverRule, JmsExitPointHandler.class);
        agentContext.getBindingRegistry().register(receiverBinding);
        ClassMatchRule messageRule = new ClassMatchRule(ruleNames[3], buildReceivePatterns());
        InterceptorBinding messageBinding = new InterceptorBinding(messageRule, JmsExitPointHandler.class);
        agentContext.getBindingRegistry().register(messageBinding);
    }

    /**
     * Two SEND_TYPE signatures that differ by parameter count: [ROOT_NAME] and [ROOT_NAME,
     * SEND_NAME].
     */
    private List<MethodSignature> buildSendPatterns()
    {
        List<MethodSignature> patterns = new ArrayList<MethodSignature>(2);
        patterns.add(new MethodSignature(SEND_TYPE, ruleNames[1], new String[]{ROOT_NAME}));
        patterns.add(new MethodSignature(SEND_TYPE, ruleNames[1], new String[]{ROOT_NAME, SEND_NAME}));
        return patterns;
    }

    /**
     * Three RECEIVE_TYPE signatures, each extending the last by one parameter, from [ROOT_NAME] up
     * to [ROOT_NAME, RECEIVE_NAME, ruleNames[2]].
     */
    private List<MethodSignature> buildReceivePatterns()
    {
        List<MethodSignature> patterns = new ArrayList<MethodSignature>(2);
        patterns.add(new MethodSignature(RECEIVE_TYPE, ruleNames[1], new String[]{ROOT_NAME}));
        patterns.add(new MethodSignature(RECEIVE_TYPE, ruleNames[1], new String[]{ROOT_NAME, RECEIVE_NAME}));
        patterns.add(new MethodSignature(RECEIVE_TYPE, ruleNames[1], new String[]{ROOT_NAME, RECEIVE_NAME, ruleNames[2]}));
        return patterns;
    }

    @Override
    protected String getName()
    {
        return ruleNames[5];
    }

    /**
     * A one-character input is XORed with 'T' here and then with '>' at index 0 in decode.
     */
    private static char[] toChars(String input)
    {
        final char[] chars = input.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 'T';
        }
        return chars;
    }

    // Reverses the XOR encoding applied to the string constants.
    private static String decode(char[] chars)
    {
        // The masks cycle by index modulo 5 through '>', '\t', 's', 'B' and 'T'. For example,
        // index 8 gives 8 % 5 = 3 and is XORed with 'B'.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++)
        {
            final char aChar = chars[i];
            final int mask;
            switch (i % 5)
            {
                case 0:
                    mask = '>';
                    break;
                case 1:
                    mask = '\t';
                    break;
                case 2:
                    mask = 's';
                    break;
                case 3:
                    mask = 'B';
                    break;
                case 4:
                default:
                    mask = 'T';
                    break;
            }

            chars[i] = (char) (aChar ^ mask);
        }
        return new String(chars).intern();
    }
}
