/*
 * Registers HTTP-related bytecode interception points with the agent and passes backend discovery
 * settings on to the probe layer. configure resolves each backend discovery against the HTTP exit
 * type and hands the result list to ProbeUtil. start stores the agent context and registers a
 * default rule set. It then adds a fixed series of class-and-method bindings through
 * registerInterceptors, starts the BciRegistration, and registers two further rule groups. The
 * matched class names, method names and gatherer settings come from static strings built by
 * xorDecode when the class is initialised. These are shared through the named constants and the
 * strings array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BciRegistration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationRuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestTrackingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.OracleOSBHTTPResponseTimeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.HttpClientUriInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HttpTransactionMonitor extends AbstractLifecycleService {

    /**
     * Static initialisers run in textual order, so these constants are decoded before the static
     * block at the end of the class fills strings; none of these initialisers may read strings.
     */
    private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));
    public static final String servletPackage = xorDecode(toXorChars(""));
    public static final String filterClassName = xorDecode(toXorChars(""));
    public static final String alternateClassName = xorDecode(toXorChars(""));
    public static final String clientClassName = xorDecode(toXorChars(""));
    public static final String suffixName = xorDecode(toXorChars(""));
    public static final String targetClassName = xorDecode(toXorChars(""));
    public static final String methodNameValue = xorDecode(toXorChars(""));
    public static final String entryMethodName = xorDecode(toXorChars(""));
    public static final String headerName = xorDecode(toXorChars(""));
    public static final String exitName = xorDecode(toXorChars(""));
    public static final String esbClassName = xorDecode(toXorChars(""));
    public static final String matchMethodName = xorDecode(toXorChars(""));
    public static final String httpClientTypeName = xorDecode(toXorChars(""));
    /**
     * Method names that registerInterceptors iterates, binding each on httpClientTypeName to
     * NingAsyncHttpInterceptor; in single mode only the first is bound.
     */
    public static final String[] extraNames = new String[] {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    private static final String secondaryClassName = xorDecode(toXorChars(""));
    private static final String secondaryName = xorDecode(toXorChars(""));
    private static final String tokenName = xorDecode(toXorChars(""));
    private static final String dispatchTypeName = xorDecode(toXorChars(""));
    private static final String descriptorValue = xorDecode(toXorChars(""));
    private static final String requestTypeName = xorDecode(toXorChars(""));
    private static final String wrapperMethodName = xorDecode(toXorChars(""));
    private static final String methodNameFilter = xorDecode(toXorChars(""));
    private static final String containsToken = xorDecode(toXorChars(""));
    private static final String dispatchName = xorDecode(toXorChars(""));
    private static final String dispatchMethodName = xorDecode(toXorChars(""));
    /**
     * Holds 26 decoded values, filled by the static block at the end of the class; the gatherer
     * builders, buildInterceptorGroup, registerInterceptors and getName index into it, so indexes
     * must stay below 26.
     */
    private static final String[] strings = new String[26];
    /**
     * Set by start and read by registerInterceptors; it is null until start runs.
     */
    private AgentContext transactionRegistry;
    private BciRegistration pointcutSetup;
    /**
     * The three registrars are created and registered in start: the default rule set first, then
     * the activity group, then the session factory.
     */
    private MatchPointRegistrar initialInterceptors;
    private MatchPointRegistrar activityInterceptors;
    private MatchPointRegistrar sessionInterceptors;

    @Override
    public void configure(ExitPointConfig exitPointConfig, boolean force){
        boolean singleMode = AgentFlags.singleMode;
        List discoveries = new ArrayList(exitPointConfig.getBackendDiscoveries().size());

        for(BackendDiscovery discovery : exitPointConfig.getBackendDiscoveries()) {
            // Each discovery is resolved in place against the HTTP exit type and the shared HTTP
            // property set before it is collected. With three discoveries and single mode on, only
            // the first is resolved and the list passed on holds one entry.
            discovery.resolveIdentities(ExitPointTypes.HTTP, ExitPointRegistry.httpProperties);
            discoveries.add(discovery);

            if(singleMode) {
                break;
            }
        }

        // The force flag is passed through unchanged, so the caller decides whether ProbeUtil
        // treats the update as forced.
        ProbeUtil.getInstance().updateBackends(discoveries, force);
    }

    @Override
    public void start(AgentContext transactionRegistry, SnapshotService snapshotService) {
        boolean singleMode = AgentFlags.singleMode;
        // Assigned before super.start and registerInterceptors because registerInterceptors reads
        // this field; moving it later would make that method dereference null.
        this.transactionRegistry = transactionRegistry;
        super.start(transactionRegistry, snapshotService);
        this.pointcutSetup = new BciRegistration(transactionRegistry);
        this.initialInterceptors = new MatchPointRegistrar(LOG, transactionRegistry, RuleSetHolder.defaultSet);
        this.initialInterceptors.register();
        // The hand-built bindings are added after the default rule set is registered and before
        // pointcutSetup.start(), so they are already in the registry when the BciRegistration
        // starts.
        this.registerInterceptors();
        this.pointcutSetup.start();
        this.activityInterceptors = new MatchPointRegistrar(LOG, transactionRegistry, buildInterceptorGroup());
        this.activityInterceptors.register();
        this.sessionInterceptors = new MatchPointRegistrar(LOG, transactionRegistry, TopicTransactionFactory.factory);
        this.sessionInterceptors.register();
        // Each start call in single mode adds one to the shared start counter.
        if(singleMode) {
            AgentFlags.startCount += 1;
        }

    }

    /**
     * Builds a gatherer of type strings[12] that reads argument position 0 and applies a two-step
     * transformer chain (strings[14], then strings[24]). It is used for the first binding in
     * buildInterceptorGroup.
     */
    private static MethodInvocationDataGathererConfig buildRequestGathererConfig() {
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setGathererType(strings[12]);
        config.setPosition(0);
        ObjectDataTransformer transformer = new ObjectDataTransformer(strings[13], new String[]{strings[14], strings[24]});
        config.setObjectDataTransformer(transformer);
        return config;
    }

    /**
     * Same gatherer type as the request config, but it reads position 1 and applies the single
     * step strings[11]. It is called twice per group so the rule set and the naming rule each get
     * their own instance.
     */
    private static MethodInvocationDataGathererConfig buildResponseGathererConfig() {
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setGathererType(strings[12]);
        config.setPosition(1);
        ObjectDataTransformer transformer = new ObjectDataTransformer(strings[13], new String[]{strings[11]});
        config.setObjectDataTransformer(transformer);
        return config;
    }

    /**
     * Uses the other gatherer type, strings[25], and never sets a position, so the position is
     * whatever MethodInvocationDataGathererConfig defaults to.
     */
    private static MethodInvocationDataGathererConfig buildBodyGathererConfig() {
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setGathererType(strings[25]);
        ObjectDataTransformer transformer = new ObjectDataTransformer(strings[13], new String[]{strings[14]});
        config.setObjectDataTransformer(transformer);
        return config;
    }

    /**
     * Differs from the request config only in its transformer chain, which has the single step
     * strings[14] instead of two steps.
     */
    private static MethodInvocationDataGathererConfig buildHeaderGathererConfig() {
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setGathererType(strings[12]);
        config.setPosition(0);
        ObjectDataTransformer transformer = new ObjectDataTransformer(strings[13], new String[]{strings[14]});
        config.setObjectDataTransformer(transformer);
        return config;
    }

    /**
     * Collects four bindings into a HashSet, so the set keeps no insertion order. The first
     * binding has correlation off, the next two go through createMethodRule with correlation on,
     * and the last matches a full two-parameter signature with correlation off. The registry is
     * named strings[9].
     */
    private InterceptorRegistry buildInterceptorGroup() {
        HashSet bindings = new HashSet();
        InterceptorBinding requestBinding = createMethodRuleWithFlag(strings[6], strings[7], ActivityProducerCorrelationInterceptor.class, buildRequestGathererConfig(), false);
        bindings.add(requestBinding);
        bindings.add(createMethodRule(strings[8], strings[4], buildHeaderGathererConfig(), RequestTrackingInterceptor.class));
        bindings.add(createMethodRule(strings[5], strings[4], buildBodyGathererConfig(), ActivityProducerCorrelationInterceptor.class));
        // Unlike the other three bindings, this one matches on method name plus parameter types
        // (strings[2], strings[3]) rather than on name equality alone.
        MethodSignature signature = new MethodSignature(strings[1], new String[]{strings[2], strings[3]});
        ClassMatchRule classMatchRule = new ClassMatchRule(strings[0], signature);
        InterceptorBinding binding = new InterceptorBinding(classMatchRule, RequestTrackingInterceptor.class);
        InstrumentationRuleSet ruleSet = new InstrumentationRuleSet();
        ruleSet.setMatchCondition(null);
        ruleSet.setDisabled(false);
        ruleSet.setCorrelationEnabled(false);
        ruleSet.setPayloadPointerConfig(buildResponseGathererConfig());
        // The naming rule gets its own response gatherer, built by a separate call, instead of
        // sharing the rule set's instance.
        CustomActivityNamingRule namingRule = new CustomActivityNamingRule();
        namingRule.setPayloadPointerConfig(buildResponseGathererConfig());
        ruleSet.setNamingRules(new CustomActivityNamingRule[]{namingRule});
        binding.setRuleSet(ruleSet);
        bindings.add(binding);
        return new InterceptorRegistry(strings[9], bindings);
    }

    /**
     * Fixes the correlation flag to true. The gatherer and interceptor arguments come in the
     * opposite order to createMethodRuleWithFlag, so take care when switching between the two.
     */
    private static InterceptorBinding createMethodRule(String className, String methodName, MethodInvocationDataGathererConfig gathererConfig, Class<? extends AMethodInterceptor> interceptorClass) {
        return createMethodRuleWithFlag(className, methodName, interceptorClass, gathererConfig, true);
    }

    /**
     * Matches the class by name and the method by exact name equality. It attaches a rule set that
     * is enabled, has no extra match condition, and carries the given gatherer as its payload
     * pointer.
     */
    private static InterceptorBinding createMethodRuleWithFlag(String className, String methodName, Class<? extends AMethodInterceptor> interceptorClass, MethodInvocationDataGathererConfig gathererConfig, boolean flag) {
        ClassMatchRule classMatchRule = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
        InterceptorBinding binding = new InterceptorBinding(classMatchRule, interceptorClass);
        InstrumentationRuleSet ruleSet = new InstrumentationRuleSet();
        ruleSet.setMatchCondition(null);
        ruleSet.setDisabled(false);
        ruleSet.setCorrelationEnabled(flag);
        ruleSet.setPayloadPointerConfig(gathererConfig);
        binding.setRuleSet(ruleSet);
        return binding;
    }

    /**
     * Adds every HTTP binding straight to the agent context's instrumentation registry; start
     * calls it once, and calling it again would add the whole series a second time.
     */
    private void registerInterceptors() {
        boolean singleMode = AgentFlags.singleMode;
        ClassMatchRule filterRule = new ClassMatchRule(servletPackage, new StringMatch(StringMatchType.EQUALS, filterClassName));
        InterceptorBinding filterBinding = new InterceptorBinding(filterRule, JdkHttpCorrelationInterceptor.class);
        // servletPackage is used both as the class name in the binding rules and as the value of a
        // separate ClassMatchRule2. A new ClassMatchRule2 instance is registered before each of
        // the two bindings on that class.
        ClassMatchRule2 servletRule = new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, servletPackage));
        this.transactionRegistry.getClassMatchRegistry().register(servletRule);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(filterBinding);
        ClassMatchRule alternateRule = new ClassMatchRule(servletPackage, new StringMatch(StringMatchType.EQUALS, alternateClassName));
        InterceptorBinding alternateBinding = new InterceptorBinding(alternateRule, HttpExitCallInterceptor.class);
        ClassMatchRule2 servletRuleAgain = new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, servletPackage));
        this.transactionRegistry.getClassMatchRegistry().register(servletRuleAgain);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(alternateBinding);
        // dispatchMethodName is passed in the class-name position here, with methodNameFilter as
        // the method name.
        ClassMatchRule dispatchRule = new ClassMatchRule(dispatchMethodName, new StringMatch(StringMatchType.EQUALS, methodNameFilter));
        InterceptorBinding dispatchBinding = new InterceptorBinding(dispatchRule, OracleOSBHTTPResponseTimeInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(dispatchBinding);
        ClassMatchRule requestRule = new ClassMatchRule(requestTypeName, new StringMatch(StringMatchType.EQUALS, wrapperMethodName));
        InterceptorBinding requestBinding = new InterceptorBinding(requestRule, HttpClientUriInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(requestBinding);
        // The decorator class is bound in the interceptor class registry before the binding that
        // names it is added, and the 4.3 decorator below follows the same order.
        InterceptorClassRegistryBoot.bindClass(ApacheHttp4Decorator.class.getName(), ApacheHttp4Decorator.class);
        // This signature carries wrapperMethodName, a further value strings[18], and three
        // parameter types, and is matched through ClassMatchRule3 on strings[19].
        MethodSignature decoratorSignature = new MethodSignature(wrapperMethodName, strings[18], new String[]{strings[21], strings[22], strings[15]});
        ClassMatchRule3 decoratorRule = new ClassMatchRule3(strings[19], decoratorSignature);
        InterceptorBinding decoratorBinding = new InterceptorBinding(decoratorRule, ApacheHttp4Decorator.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(decoratorBinding);
        MethodSignature asyncSignature = new MethodSignature(headerName, new String[]{strings[20], strings[16]});
        ClassMatchRule asyncRule = new ClassMatchRule(entryMethodName, asyncSignature);
        InterceptorBinding asyncBinding = new InterceptorBinding(asyncRule, ApacheAsyncHttpInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(asyncBinding);
        ClassMatchRule targetRule = new ClassMatchRule(targetClassName, new StringMatch(StringMatchType.EQUALS, methodNameValue));
        InterceptorBinding targetBinding = new InterceptorBinding(targetRule, HttpExitCallInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(targetBinding);
        ClassMatchRule clientRule = new ClassMatchRule(clientClassName, new StringMatch(StringMatchType.EQUALS, exitName));
        InterceptorBinding clientBinding = new InterceptorBinding(clientRule, TibcoBWServletInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(clientBinding);
        ClassMatchRule esbRule = new ClassMatchRule(esbClassName, new StringMatch(StringMatchType.EQUALS, matchMethodName));
        InterceptorBinding esbBinding = new InterceptorBinding(esbRule, SynapseHttpCorrelationInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(esbBinding);

        // In single mode the loop breaks after the first name. Otherwise all three entries of
        // extraNames get their own binding.
        for(String methodName : extraNames) {
            ClassMatchRule methodRule = new ClassMatchRule(httpClientTypeName, new StringMatch(StringMatchType.EQUALS, methodName));
            InterceptorBinding methodBinding = new InterceptorBinding(methodRule, NingAsyncHttpInterceptor.class);
            this.transactionRegistry.getInstrumentationRegistry().addBinding(methodBinding);
            if(singleMode) {
                break;
            }
        }

        ClassMatchRule getRule = new ClassMatchRule(httpClientTypeName, new StringMatch(StringMatchType.EQUALS, suffixName));
        InterceptorBinding getBinding = new InterceptorBinding(getRule, HttpClientGetInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(getBinding);
        // secondaryClassName and secondaryName are both bound on wrapperMethodName to
        // HttpExitCallInterceptor, as two separate rules.
        ClassMatchRule secondaryClassRule = new ClassMatchRule(secondaryClassName, new StringMatch(StringMatchType.EQUALS, wrapperMethodName));
        InterceptorBinding secondaryClassBinding = new InterceptorBinding(secondaryClassRule, HttpExitCallInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(secondaryClassBinding);
        ClassMatchRule secondaryNameRule = new ClassMatchRule(secondaryName, new StringMatch(StringMatchType.EQUALS, wrapperMethodName));
        InterceptorBinding secondaryNameBinding = new InterceptorBinding(secondaryNameRule, HttpExitCallInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(secondaryNameBinding);
        InterceptorClassRegistryBoot.bindClass(ApacheHttp43Decorator.class.getName(), ApacheHttp43Decorator.class);
        ClassMatchRule3 decorator43Rule = new ClassMatchRule3(dispatchTypeName, new StringMatch(StringMatchType.EQUALS, wrapperMethodName));
        InterceptorBinding decorator43Binding = new InterceptorBinding(decorator43Rule, ApacheHttp43Decorator.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(decorator43Binding);
        MethodSignature dispatchSignature = new MethodSignature(dispatchName, strings[23], new String[]{strings[17]});
        // The only rule here that matches the class by substring, so any class whose name contains
        // containsToken and has this signature gets HttpExitCallInterceptor.
        ClassMatchRule containsRule = new ClassMatchRule(new StringMatch(StringMatchType.CONTAINS, containsToken), dispatchSignature);
        InterceptorBinding containsBinding = new InterceptorBinding(containsRule, HttpExitCallInterceptor.class);
        this.transactionRegistry.getInstrumentationRegistry().addBinding(containsBinding);
    }

    @Override
    protected String getName() {
        // Returns strings[10], filled when the class is initialised, before any instance method
        // can run.
        return strings[10];
    }

    // Single-character strings get an extra XOR before the main decoding pass.
    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // For a one-character input c, this step and the index-0 key of 117 in xorDecode combine
        // to c ^ 50 ^ 117, which is c ^ 71.
        if(chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 50);
        }

        return chars;
    }

    // XORs each character with a five-value repeating key and interns the result.
    private static String xorDecode(char[] chars) {
        // Decodes in place, overwriting the caller's array; the returned String is built from the
        // modified array.
        int length = chars.length;

        for(int index = 0; (length = length) > index; ++index) {
            char[] target = chars;
            int position = index;
            char current = chars[index];
            byte key;
            // The key repeats every five characters: indexes 0 to 4 use 117, 44, 61, 88 and 50,
            // and index 5 uses 117 again.
            switch(index % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 50;
            }

            target[position] = (char)(current ^ key);
        }

        // Interning means that equal decoded values share one String instance across the class's
        // constants.
        return (new String(chars)).intern();
    }

    static {
        // Runs after all static field initialisers above. Every instance method that indexes
        // strings depends on this block having completed, which class initialisation guarantees
        // before start or getName can be called.
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        strings[16] = xorDecode(toXorChars(""));
        strings[17] = xorDecode(toXorChars(""));
        strings[18] = xorDecode(toXorChars(""));
        strings[19] = xorDecode(toXorChars(""));
        strings[20] = xorDecode(toXorChars(""));
        strings[21] = xorDecode(toXorChars(""));
        strings[22] = xorDecode(toXorChars(""));
        strings[23] = xorDecode(toXorChars(""));
        strings[24] = xorDecode(toXorChars(""));
        strings[25] = xorDecode(toXorChars(""));
    }
}
