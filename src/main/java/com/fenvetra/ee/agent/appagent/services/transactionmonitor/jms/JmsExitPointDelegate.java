/*
 * Registers bytecode interceptor bindings for one family of message calls and keeps the
 * backend-discovery and name-filter settings that those interceptors read. The lifecycle runs init
 * first: it hands the config manager to a nested MqExitPointDelegate and subscribes this object to
 * one config property. Each change of that property is split into the static allowedNames set that
 * getAllowedNames exposes. start then stores the AgentContext and fills its binding registry with
 * class-match rules, taking method signatures from the private build*Patterns helpers. configure,
 * called on its own, resolves identity properties on each backend discovery and passes the list to
 * JmsExitCall. Every string constant is produced when the class initializes, through
 * decode(toChars(...)).
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.InterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCaptureInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class JmsExitPointDelegate
        extends AbstractLifecycleService
        implements JmsModule, ServicePropertyListener

{
    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    private AgentContext agentContext;
    /**
     * Created together with this object; in this class it only receives init, which is forwarded
     * before this object subscribes to its own property.
     */
    private MqExitPointDelegate mqDelegate = new MqExitPointDelegate();
    private InterceptorRegistrar registrar;
    public static final String CONFIG_PROPERTY = decode(toChars(""));
    public static final String NAME = decode(toChars(""));
    public static final String VALUE_ANY = decode(toChars(""));
    /**
     * Replaced as a whole on each property change rather than modified, and volatile, so readers
     * on other threads see either the old set or the new one. It is empty until the first matching
     * change arrives.
     */
    private static volatile Set<String> allowedNames = Collections.emptySet();

    public static final String JMS_PATTERN = decode(toChars(""));
    public static final String QUEUE_PATTERN = decode(toChars(""));
    public static final String MQ_PATTERN = decode(toChars(""));
    public static final String WILDCARD_PART = decode(toChars(""));
    public static final String COMMON_PART = decode(toChars(""));
    public static final String TYPE_PRIMARY = decode(toChars(""));
    public static final String TYPE_SECONDARY = decode(toChars(""));
    public static final String TERMINAL_PART = decode(toChars(""));
    public static final String HOST_PATTERNS = decode(toChars(""));
    public static final String ERROR_PATTERNS = decode(toChars(""));
    public static final String DEFAULT_PART = decode(toChars(""));
    /**
     * Fifteen rule and service names, and every index from 0 to 14 is used. Index 3 is the
     * listener's service id in init, 0 to 2 are used by the error rules, 4 to 8 by
     * registerJmsRules and 9 to 14 by registerExitPointRules.
     */
    private static final String[] ruleNames = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };


    /**
     * The result list is presized to the discovery count. It holds the same BackendDiscovery
     * objects, after each has resolved its identities in place. An empty discovery list still
     * reaches JmsExitCall as an empty list, so earlier settings are replaced rather than kept.
     */
    @Override
    public void configure(ExitPointConfig exitPointConfig, boolean passByInstrumentation)
    {
        List<BackendDiscovery> result = new ArrayList<BackendDiscovery>(exitPointConfig.getBackendDiscoveries().size());
        for (BackendDiscovery backendDiscovery : exitPointConfig.getBackendDiscoveries())
        {
            // Resolution takes the short JMS identification defaults and
            // ExitPointRegistry.jmsProperties, unlike MqExitPointDelegate, which takes the full
            // set and jmsAllProperties.
            backendDiscovery.resolveIdentities(BackendDiscoveryDefaults.JMS_IDENTIFICATION_PROPERTIES, ExitPointRegistry.jmsProperties);
            result.add(backendDiscovery);
            // When AgentFlags.stopLoops is set, the loop ends after the first discovery, so
            // JmsExitCall receives a one-element list even when more discoveries are configured.
            if (AgentFlags.stopLoops)
                break;
        }
        JmsExitCall.setExitCallConfig(result, passByInstrumentation);
    }

    @Override
    public void init(AgentConfigData agentConfigData, IConfigManager configManager)
    {
        mqDelegate.init(agentConfigData, configManager);
        // Registration uses ruleNames[3] as the service id and CONFIG_PROPERTY as the property.
        // servicePropertyChanged filters on the same CONFIG_PROPERTY, so the two must stay equal.
        configManager.registerConfigPropertyChangeListener(ruleNames[3], CONFIG_PROPERTY, this);
    }

    @Override
    public void start(AgentContext agentContext, SnapshotService snapshotService)
    {
        // Every register method below calls agentContext.getBindingRegistry(), so the field must
        // be set before them or they throw NullPointerException.
        this.agentContext = agentContext;
        // Exit-point rules are registered first, JMS rules second, the fast interceptor third and
        // the error rules last; each step only adds to the registry.
        registerExitPointRules();
        registerJmsRules();
        bindFastInterceptor();
        registerErrorRules();
    }

    private void bindFastInterceptor()
    {
        // The marker interceptor is installed as an instance through the fast-interceptor
        // registry, not as a class binding in the agent context.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JmsEntryMarkerInterceptor());
    }

    /**
     * Three rules, named ruleNames[0] to [2], all match ERROR_PATTERNS as an INLIST string match
     * and all bind ErrorCaptureInterceptor. This class does not bindClass that interceptor first.
     */
    private void registerErrorRules()
    {
        ClassMatchRule3 errorClassRule = new ClassMatchRule3(ruleNames[0], new StringMatch(StringMatchType.INLIST, ERROR_PATTERNS));
        InterceptorBinding errorClassBinding = new InterceptorBinding(errorClassRule, ErrorCaptureInterceptor.class);
        agentContext.getBindingRegistry().register(errorClassBinding);

        ClassMatchRule3 errorClassRule2 = new ClassMatchRule3(ruleNames[1], new StringMatch(StringMatchType.INLIST, ERROR_PATTERNS));
        InterceptorBinding binding1 = new InterceptorBinding(errorClassRule2, ErrorCaptureInterceptor.class);
        agentContext.getBindingRegistry().register(binding1);

        ClassMatchRule3 mqErrorClassRule = new ClassMatchRule3(ruleNames[2], new StringMatch(StringMatchType.INLIST, ERROR_PATTERNS));
        InterceptorBinding errorClassBinding2 = new InterceptorBinding(mqErrorClassRule, ErrorCaptureInterceptor.class);
        agentContext.getBindingRegistry().register(errorClassBinding2);
    }

    private void registerJmsRules()
    {
        // The interceptor class is bound by name before any binding refers to it, so the name in
        // each InterceptorBinding can be resolved to the class.
        InterceptorClassRegistryBoot.bindClass(JmsExitCallInterceptor.class.getName(), JmsExitCallInterceptor.class);
        // The five rules here share HOST_PATTERNS as an INLIST match and JmsExitCallInterceptor,
        // and differ only in rule name and rule type.
        ClassMatchRule3 method1Rule = new ClassMatchRule3(ruleNames[8], new StringMatch(StringMatchType.INLIST, HOST_PATTERNS));
        InterceptorBinding method1Binding = new InterceptorBinding(method1Rule, JmsExitCallInterceptor.class);
        agentContext.getBindingRegistry().register(method1Binding);
        ClassMatchRule3 method2Rule = new ClassMatchRule3(ruleNames[5], new StringMatch(StringMatchType.INLIST, HOST_PATTERNS));
        InterceptorBinding method2Binding = new InterceptorBinding(method2Rule, JmsExitCallInterceptor.class);
        agentContext.getBindingRegistry().register(method2Binding);

        ClassMatchRule3 method3Rule = new ClassMatchRule3(ruleNames[7], new StringMatch(StringMatchType.INLIST, HOST_PATTERNS));
        InterceptorBinding method3Binding = new InterceptorBinding(method3Rule, JmsExitCallInterceptor.class);
        agentContext.getBindingRegistry().register(method3Binding);

        ClassMatchRule3 method4Rule = new ClassMatchRule3(ruleNames[6], new StringMatch(StringMatchType.INLIST, HOST_PATTERNS));
        InterceptorBinding method4Binding = new InterceptorBinding(method4Rule, JmsExitCallInterceptor.class);
        agentContext.getBindingRegistry().register(method4Binding);

        // ruleNames[4] is the only rule in this method built as a plain ClassMatchRule rather than
        // a ClassMatchRule3.
        ClassMatchRule method5Rule = new ClassMatchRule(ruleNames[4], new StringMatch(StringMatchType.INLIST, HOST_PATTERNS));
        InterceptorBinding method5Binding = new InterceptorBinding(method5Rule, JmsExitCallInterceptor.class);
        agentContext.getBindingRegistry().register(method5Binding);
    }

    @Override
    public void stop()
    {
        // Stopping is not supported: any call throws UnsupportedOperationException, and registered
        // bindings are not removed.
        throw new UnsupportedOperationException();
    }

    /**
     * Connection and session signatures bind Settings; JMS, MQ, queue and single signatures bind
     * JmsConsumerInterceptor. Most pattern kinds are registered under ruleNames[10] and [12] as
     * ClassMatchRule3 and under [11] as ClassMatchRule.
     */
    private void registerExitPointRules()
    {
        // Both interceptor classes are bound by name before the bindings below refer to them.
        InterceptorClassRegistryBoot.bindClass(Settings.class.getName(), Settings.class);
        InterceptorClassRegistryBoot.bindClass(JmsConsumerInterceptor.class.getName(), JmsConsumerInterceptor.class);
        // Each rule calls its builder again instead of reusing one list. appendCommonPart changes
        // signatures in place, so a shared list would carry the extra parameter into the other
        // rules.
        ClassMatchRule3 methodRule1 = new ClassMatchRule3(ruleNames[12], buildConnectionPatterns());
        InterceptorBinding method1Binding = new InterceptorBinding(methodRule1, Settings.class);
        agentContext.getBindingRegistry().register(method1Binding);
        ClassMatchRule3 methodRule2 = new ClassMatchRule3(ruleNames[10], buildConnectionPatterns());
        InterceptorBinding methodBinding2 = new InterceptorBinding(methodRule2, Settings.class);
        agentContext.getBindingRegistry().register(methodBinding2);
        ClassMatchRule methodRule3 = new ClassMatchRule(ruleNames[11], buildConnectionPatterns());
        InterceptorBinding methodBinding3 = new InterceptorBinding(methodRule3, Settings.class);
        agentContext.getBindingRegistry().register(methodBinding3);
        // A fresh connection list gets DEFAULT_PART appended. For example, [COMMON_PART] becomes
        // [COMMON_PART, DEFAULT_PART], and the four-part form becomes five parts.
        ClassMatchRule3 method5Rule1 = new ClassMatchRule3(ruleNames[12], appendCommonPart(buildConnectionPatterns()));
        InterceptorBinding method5Binding1 = new InterceptorBinding(method5Rule1, Settings.class);
        agentContext.getBindingRegistry().register(method5Binding1);
        ClassMatchRule3 method6Rule1 = new ClassMatchRule3(ruleNames[12], appendCommonPart(buildJmsPatterns()));
        InterceptorBinding method6Binding1 = new InterceptorBinding(method6Rule1, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method6Binding1);

        // ruleNames[14] gets only the short two-parameter JMS form.
        ClassMatchRule3 method7Rule = new ClassMatchRule3(ruleNames[14], buildSinglePattern());
        InterceptorBinding method7Binding = new InterceptorBinding(method7Rule, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method7Binding);

        ClassMatchRule3 method8Rule1 = new ClassMatchRule3(ruleNames[12], buildJmsPatterns());
        InterceptorBinding method8Binding1 = new InterceptorBinding(method8Rule1, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method8Binding1);

        ClassMatchRule3 method9aRule = new ClassMatchRule3(ruleNames[10], buildJmsPatterns());
        InterceptorBinding method9aBinding = new InterceptorBinding(method9aRule, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method9aBinding);
        ClassMatchRule method9bRule = new ClassMatchRule(ruleNames[11], buildJmsPatterns());
        InterceptorBinding method9bBinding = new InterceptorBinding(method9bRule, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method9bBinding);
        ClassMatchRule3 method10Rule = new ClassMatchRule3(ruleNames[12], buildSessionPatterns());
        InterceptorBinding method10Binding = new InterceptorBinding(method10Rule, Settings.class);
        agentContext.getBindingRegistry().register(method10Binding);
        ClassMatchRule3 method11Rule = new ClassMatchRule3(ruleNames[10], buildSessionPatterns());
        InterceptorBinding method11Binding = new InterceptorBinding(method11Rule, Settings.class);
        agentContext.getBindingRegistry().register(method11Binding);
        ClassMatchRule method12Rule = new ClassMatchRule(ruleNames[11], buildSessionPatterns());
        InterceptorBinding method12Binding = new InterceptorBinding(method12Rule, Settings.class);
        agentContext.getBindingRegistry().register(method12Binding);
        ClassMatchRule3 method13Rule = new ClassMatchRule3(ruleNames[12], buildMqPatterns());
        InterceptorBinding method13Binding = new InterceptorBinding(method13Rule, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method13Binding);
        ClassMatchRule3 method14Rule = new ClassMatchRule3(ruleNames[10], buildMqPatterns());
        InterceptorBinding method14Binding = new InterceptorBinding(method14Rule, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method14Binding);
        ClassMatchRule method15Rule = new ClassMatchRule(ruleNames[11], buildMqPatterns());
        InterceptorBinding method15Binding = new InterceptorBinding(method15Rule, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method15Binding);
        // ruleNames[9] takes only session and MQ signatures, both as ClassMatchRule3.
        ClassMatchRule3 method16Rule = new ClassMatchRule3(ruleNames[9], buildSessionPatterns());
        InterceptorBinding method16Binding = new InterceptorBinding(method16Rule, Settings.class);
        agentContext.getBindingRegistry().register(method16Binding);

        ClassMatchRule3 method17Rule = new ClassMatchRule3(ruleNames[9], buildMqPatterns());
        InterceptorBinding method17Binding = new InterceptorBinding(method17Rule, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method17Binding);

        // ruleNames[13] pairs connection signatures with Settings and queue signatures with
        // JmsConsumerInterceptor.
        ClassMatchRule3 method18Rule = new ClassMatchRule3(ruleNames[13], buildConnectionPatterns());
        InterceptorBinding method18Binding = new InterceptorBinding(method18Rule, Settings.class);
        agentContext.getBindingRegistry().register(method18Binding);
        ClassMatchRule3 method19Rule = new ClassMatchRule3(ruleNames[13], buildQueuePatterns());
        InterceptorBinding method19Binding = new InterceptorBinding(method19Rule, JmsConsumerInterceptor.class);
        agentContext.getBindingRegistry().register(method19Binding);
    }

    /**
     * Appends DEFAULT_PART as the last parameter type of each signature. It changes the caller's
     * objects and returns the same list, so callers must pass a list built only for this use.
     */
    private List<MethodSignature> appendCommonPart(List<MethodSignature> patterns)
    {
        for (int i = 0; i < patterns.size(); i++)
        {
            MethodSignature pattern = patterns.get(i);
            pattern.addParameterType(DEFAULT_PART);
            // With AgentFlags.stopLoops set, only the first signature is extended and any others
            // keep their original parameters.
            if (AgentFlags.stopLoops)
                break;
        }
        return patterns;
    }

    /**
     * Builds a long form, JMS_PATTERN, COMMON_PART, WILDCARD_PART twice and TERMINAL_PART, and a
     * short form of the first two. Both are built from TYPE_PRIMARY and VALUE_ANY, and a new list
     * is returned on every call.
     */
    private List<MethodSignature> buildJmsPatterns()
    {
        List<MethodSignature> patterns = new ArrayList<MethodSignature>(2);
        MethodSignature defaultPattern = new MethodSignature(TYPE_PRIMARY, VALUE_ANY);
        defaultPattern.addParameterType(JMS_PATTERN);
        defaultPattern.addParameterType(COMMON_PART);
        defaultPattern.addParameterType(WILDCARD_PART);
        defaultPattern.addParameterType(WILDCARD_PART);
        defaultPattern.addParameterType(TERMINAL_PART);
        patterns.add(defaultPattern);

        MethodSignature method2Signature = new MethodSignature(TYPE_PRIMARY, VALUE_ANY);
        method2Signature.addParameterType(JMS_PATTERN);
        method2Signature.addParameterType(COMMON_PART);
        patterns.add(method2Signature);
        return patterns;
    }

    /**
     * Same five-part and two-part shape as buildJmsPatterns, with QUEUE_PATTERN as the leading
     * parameter.
     */
    private List<MethodSignature> buildQueuePatterns()
    {
        List<MethodSignature> patterns = new ArrayList<MethodSignature>(2);
        MethodSignature defaultPattern = new MethodSignature(TYPE_PRIMARY, VALUE_ANY);
        defaultPattern.addParameterType(QUEUE_PATTERN);
        defaultPattern.addParameterType(COMMON_PART);
        defaultPattern.addParameterType(WILDCARD_PART);
        defaultPattern.addParameterType(WILDCARD_PART);
        defaultPattern.addParameterType(TERMINAL_PART);
        patterns.add(defaultPattern);

        MethodSignature method2Signature = new MethodSignature(TYPE_PRIMARY, VALUE_ANY);
        method2Signature.addParameterType(QUEUE_PATTERN);
        method2Signature.addParameterType(COMMON_PART);
        patterns.add(method2Signature);
        return patterns;
    }

    /**
     * Same shape again, with MQ_PATTERN leading and TYPE_SECONDARY in place of TYPE_PRIMARY.
     */
    private List<MethodSignature> buildMqPatterns()
    {
        List<MethodSignature> patterns = new ArrayList<MethodSignature>(2);
        MethodSignature defaultPattern = new MethodSignature(TYPE_SECONDARY, VALUE_ANY);
        defaultPattern.addParameterType(MQ_PATTERN);
        defaultPattern.addParameterType(COMMON_PART);
        defaultPattern.addParameterType(WILDCARD_PART);
        defaultPattern.addParameterType(WILDCARD_PART);
        defaultPattern.addParameterType(TERMINAL_PART);
        patterns.add(defaultPattern);

        MethodSignature method2Signature = new MethodSignature(TYPE_SECONDARY, VALUE_ANY);
        method2Signature.addParameterType(MQ_PATTERN);
        method2Signature.addParameterType(COMMON_PART);
        patterns.add(method2Signature);
        return patterns;
    }


    /**
     * Only the short two-parameter JMS form, in a list presized to one.
     */
    private List<MethodSignature> buildSinglePattern()
    {
        List<MethodSignature> patterns = new ArrayList<MethodSignature>(1);
        MethodSignature pattern1 = new MethodSignature(TYPE_PRIMARY, VALUE_ANY);
        pattern1.addParameterType(JMS_PATTERN);
        pattern1.addParameterType(COMMON_PART);
        patterns.add(pattern1);
        return patterns;
    }

    /**
     * Has no leading pattern parameter: a one-part [COMMON_PART] form and a four-part form that
     * adds two WILDCARD_PART entries and TERMINAL_PART.
     */
    private List<MethodSignature> buildConnectionPatterns()
    {
        List<MethodSignature> patterns = new ArrayList<MethodSignature>(2);
        MethodSignature defaultPattern = new MethodSignature(TYPE_PRIMARY, VALUE_ANY);
        defaultPattern.addParameterType(COMMON_PART);
        patterns.add(defaultPattern);
        MethodSignature method2Signature = new MethodSignature(TYPE_PRIMARY, VALUE_ANY);
        method2Signature.addParameterType(COMMON_PART);
        method2Signature.addParameterType(WILDCARD_PART);
        method2Signature.addParameterType(WILDCARD_PART);
        method2Signature.addParameterType(TERMINAL_PART);
        patterns.add(method2Signature);
        return patterns;
    }

    /**
     * Same two forms as buildConnectionPatterns, built from TYPE_SECONDARY.
     */
    private List<MethodSignature> buildSessionPatterns()
    {
        List<MethodSignature> patterns = new ArrayList<MethodSignature>(2);
        MethodSignature defaultPattern = new MethodSignature(TYPE_SECONDARY, VALUE_ANY);
        defaultPattern.addParameterType(COMMON_PART);
        patterns.add(defaultPattern);
        MethodSignature method2Signature = new MethodSignature(TYPE_SECONDARY, VALUE_ANY);
        method2Signature.addParameterType(COMMON_PART);
        method2Signature.addParameterType(WILDCARD_PART);
        method2Signature.addParameterType(WILDCARD_PART);
        method2Signature.addParameterType(TERMINAL_PART);
        patterns.add(method2Signature);
        return patterns;
    }

    public void servicePropertyChanged(String serviceId, String origin, String data)
    {
        // Other origins are ignored and leave the set unchanged. A null origin throws
        // NullPointerException, because equals is called on it.
        if (origin.equals(CONFIG_PROPERTY))
        {
            // A new set from StringUtils.splitToSet replaces the old reference in one write, so no
            // reader ever sees a half-built set.
            allowedNames = StringUtils.splitToSet(data);

        }
    }

    /**
     * Returns the shared set itself, which is empty before the first matching property change.
     */
    public static Set<String> getAllowedNames()
    {
        return allowedNames;
    }

    @Override
    protected String getName()
    {
        return NAME;
    }

    /**
     * Turns the input into a new char array. Only a one-character input is changed here, XORed
     * with 'x', and decode then XORs that same index-0 char with 'a'.
     */
    private static char[] toChars(String input)
    {
        final char[] chars = input.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 'x';
        }
        return chars;
    }

    // Reverses the XOR encoding applied to the string constants.
    private static String decode(char[] chars)
    {
        // Each char is XORed in place with a mask chosen by its index modulo 5: 'a', 'd', 'h', 14,
        // then 'x'. For example, index 7 gives 7 % 5 = 2, so that char is XORed with 'h'.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++)
        {
            final char aChar = chars[i];
            final int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 'a';
                    break;
                case 1:
                    mask = 'd';
                    break;
                case 2:
                    mask = 'h';
                    break;
                case 3:
                    mask = 14;
                    break;
                case 4:
                default:
                    mask = 'x';
                    break;
            }

            chars[i] = (char) (aChar ^ mask);
        }
        // Interning makes equal decoded constants share one String instance, so an identity
        // comparison between them also holds.
        return new String(chars).intern();
    }
}
