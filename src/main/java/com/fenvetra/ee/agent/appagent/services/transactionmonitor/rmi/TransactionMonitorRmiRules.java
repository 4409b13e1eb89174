/*
 * Builds the agent's instrumentation rules for remote-call tracking and applies them, then starts
 * the RMI interceptor bootstrap. The caller must call configure and initialize before instrument,
 * because instrument passes the agent context from initialize to every session and to the
 * bootstrap. Each rule group is built by a create method that first registers its interceptor
 * classes by name with InterceptorClassRegistryBoot. It then pairs a ClassMatchRule, keyed by a
 * method signature or by an exact string match, with one of those interceptor classes. Each group
 * is committed in its own session, so an InstrumentationException from one group's commit is
 * logged under that group's name and the next group still runs. Every name and key constant comes
 * from the static initializer through toCharArray and decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Implements the TransactionMonitorRules lifecycle of configure, initialize, instrument and
 * updateConfig.
 */
public class TransactionMonitorRmiRules
        implements TransactionMonitorRules
{
    /**
     * Stays null until initialize runs, and instrument and apply hand it on unchecked, so
     * instrument must not run before initialize.
     */
    private AgentContext service;
    /**
     * Assigned last in the static initializer, so nothing earlier in that block may log.
     */
    static Logger log;
    /**
     * This and the other four public keys, plus the private configKey and argKey, are the first
     * argument of ClassMatchRule in the key-based rules below.
     */
    public static final String keyName;
    public static final String matchName;
    public static final String methodKey;
    public static final String classKey;
    public static final String fieldKey;
    /**
     * Built once per instance in the constructor and connected to a config manager only when
     * configure is called.
     */
    private final RmiMonitorConfigListener configHolder;
    /**
     * Holds 42 entries, indexes 0 to 41, all filled by the static initializer. The create methods
     * pick entries by index, so moving an entry changes which classes and methods the rules match.
     * Indexes 0 and 3 are shared by several signatures.
     */
    private static final String[] strings;
    private static final String configKey;
    private static final String argKey;

    static
    {
        configKey = decodeString(toCharArray(""));
        keyName = decodeString(toCharArray(""));

        methodKey = decodeString(toCharArray(""));

        fieldKey = decodeString(toCharArray(""));

        matchName = decodeString(toCharArray(""));

        classKey = decodeString(toCharArray(""));

        argKey = decodeString(toCharArray(""));

        // The array length must stay one above the highest index used, 41; a larger index would
        // throw during class initialization.
        strings = new String[42];strings[0] = decodeString(toCharArray(""));

        strings[1] = decodeString(toCharArray(""));

        strings[2] = decodeString(toCharArray(""));

        strings[3] = decodeString(toCharArray(""));

        strings[4] = decodeString(toCharArray(""));

        strings[5] = decodeString(toCharArray(""));

        strings[6] = decodeString(toCharArray(""));

        strings[7] = decodeString(toCharArray(""));

        strings[8] = decodeString(toCharArray(""));

        strings[9] = decodeString(toCharArray(""));

        strings[10] = decodeString(toCharArray(""));

        strings[11] = decodeString(toCharArray(""));

        strings[12] = decodeString(toCharArray(""));

        strings[13] = decodeString(toCharArray(""));

        strings[14] = decodeString(toCharArray(""));

        strings[15] = decodeString(toCharArray(""));

        strings[16] = decodeString(toCharArray(""));

        strings[17] = decodeString(toCharArray(""));

        strings[18] = decodeString(toCharArray(""));

        strings[19] = decodeString(toCharArray(""));

        strings[20] = decodeString(toCharArray(""));

        strings[21] = decodeString(toCharArray(""));

        strings[22] = decodeString(toCharArray(""));

        strings[23] = decodeString(toCharArray(""));

        strings[24] = decodeString(toCharArray(""));

        strings[25] = decodeString(toCharArray(""));

        strings[26] = decodeString(toCharArray(""));

        strings[27] = decodeString(toCharArray(""));

        strings[28] = decodeString(toCharArray(""));

        strings[29] = decodeString(toCharArray(""));

        strings[30] = decodeString(toCharArray(""));

        strings[31] = decodeString(toCharArray(""));

        strings[32] = decodeString(toCharArray(""));

        strings[33] = decodeString(toCharArray(""));

        strings[34] = decodeString(toCharArray(""));

        strings[35] = decodeString(toCharArray(""));

        strings[36] = decodeString(toCharArray(""));

        strings[37] = decodeString(toCharArray(""));

        strings[38] = decodeString(toCharArray(""));

        strings[39] = decodeString(toCharArray(""));

        strings[40] = decodeString(toCharArray(""));

        strings[41] = decodeString(toCharArray(""));

        // The logger name is built the same way as the other constants.
        log = Logger.getLogger(decodeString(toCharArray("")));
    }

    public TransactionMonitorRmiRules()
    {
        this.configHolder = new RmiMonitorConfigListener();
    }

    public void configure(AgentConfigData config, IConfigManager configManager)
    {
        // Registers the listener so the holder gets later configuration changes from this manager.
        this.configHolder.registerConfigListener(configManager);
    }

    public void initialize(AgentContext service, SnapshotService snapshotService, TransactionMatchPointConfig config, ServiceEndpointConfig epConfig) {
        // Only the agent context is kept; apply and the bootstrap install read it later.
        this.service = service;
    }

    public void instrument()
            throws InstrumentationException
    {
        // Entry-side groups are committed before the exit-side group. The bootstrap is registered
        // and installed only after all groups have been applied.
        applyEntryRules();
        applyExitRules();

        RmiInterceptorBootstrap.register();
        RmiInterceptorBootstrap.install(log, this.service);
    }

    public void updateConfig(TransactionMatchPointConfig config)
            throws Exception
    {
    }

    private void applyExitRules()
    {
        apply(createExitCallRules());
    }

    /**
     * Seven groups, each built and committed one at a time in this order. A create method binds
     * its interceptor classes in the registry before apply commits the group.
     */
    private void applyEntryRules()
    {
        apply(createEntryPointRules());
        apply(createFieldKeyRules());
        apply(createParamMapCaptureRules());
        apply(createArgumentCaptureRules());
        apply(createKeyMatchRules());
        apply(createStringMatchRules());
        apply(createRmiCallRules());
    }

    private void apply(RuleGroup ruleGroup)
    {
        // Read once per group. When the counter is non-zero, the loop stops after the first
        // binding, so a group of three commits only its first rule. When the counter is zero, all
        // three are added.
        boolean flowFlag = AgentCounters.flowFlag != 0;

        // A fresh session per group keeps one group's commit failure from undoing another group's
        // rules.
        InstrumentationSession s = new InstrumentationSession(log, this.service);
        s.begin();

        // RuleGroup.getBindings returns the collection the create methods append to. For an empty
        // group, the session begins and commits with nothing added.
        for (InterceptorBinding interceptorBinding : RuleGroup.getBindings(ruleGroup)) {
            s.add(interceptorBinding);
            if (flowFlag) break;
        }
        try
        {
            s.commit();
        } catch (InstrumentationException ex) {
            // The exception reports itself under the group's name and is not rethrown, so
            // instrumentation goes on with the next group.
            ex.report(log, RuleGroup.getName(ruleGroup));
        }
    }

    /**
     * Adds three bindings. One four-parameter signature is matched on two classes and routed to
     * RmiExitCallHandler. A one-parameter signature on the first of those classes goes to
     * RmiClientCorrelationInterceptor.
     */
    private RuleGroup createRmiCallRules()
    {
        RuleGroup ruleGroup = new RuleGroup(this, strings[13], null);

        InterceptorClassRegistryBoot.bindClass(RmiExitCallHandler.class.getName(), RmiExitCallHandler.class);
        InterceptorClassRegistryBoot.bindClass(RmiClientCorrelationInterceptor.class.getName(), RmiClientCorrelationInterceptor.class);

        // This signature object is shared by the next two class rules.
        MethodSignature methodSig = new MethodSignature(strings[3], new String[] { strings[12], strings[19], strings[20], strings[16] });
        ClassMatchRule classRule = new ClassMatchRule(strings[18], methodSig);
        InterceptorBinding rule = new InterceptorBinding(classRule, RmiExitCallHandler.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        classRule = new ClassMatchRule(strings[14], methodSig);
        rule = new InterceptorBinding(classRule, RmiExitCallHandler.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        // Reassigning the local variable leaves the two rules already built still pointing at the
        // earlier signature object.
        methodSig = new MethodSignature(strings[17], new String[] { strings[15] });

        classRule = new ClassMatchRule(strings[18], methodSig);
        rule = new InterceptorBinding(classRule, RmiClientCorrelationInterceptor.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        return ruleGroup;
    }

    /**
     * Adds one binding that uses the same signature shape as the argument-capture group,
     * strings[3], strings[0] and strings[1], but on a different class, with ParamMapCapture.
     */
    private RuleGroup createParamMapCaptureRules()
    {
        RuleGroup ruleGroup = new RuleGroup(this, strings[32], null);

        InterceptorClassRegistryBoot.bindClass(ParamMapCapture.class.getName(), ParamMapCapture.class);

        MethodSignature methodSig = new MethodSignature(strings[3], strings[0], new String[] { strings[1] });
        ClassMatchRule classRule = new ClassMatchRule(strings[33], methodSig);
        InterceptorBinding rule = new InterceptorBinding(classRule, ParamMapCapture.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        return ruleGroup;
    }

    /**
     * Adds one binding from a three-part signature on the class at strings[2] to
     * RemoteAddressCapture.
     */
    private RuleGroup createArgumentCaptureRules()
    {
        RuleGroup ruleGroup = new RuleGroup(this, strings[4], null);

        InterceptorClassRegistryBoot.bindClass(RemoteAddressCapture.class.getName(), RemoteAddressCapture.class);

        MethodSignature methodSig = new MethodSignature(strings[3], strings[0], new String[] { strings[1] });
        ClassMatchRule classRule = new ClassMatchRule(strings[2], methodSig);
        InterceptorBinding rule = new InterceptorBinding(classRule, RemoteAddressCapture.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        return ruleGroup;
    }

    /**
     * Adds three bindings matched by exact string equality under classKey, argKey and configKey
     * instead of by method signature. Each binding is routed to a different server correlation
     * interceptor.
     */
    private RuleGroup createKeyMatchRules()
    {
        RuleGroup ruleGroup = new RuleGroup(this, strings[28], null);

        InterceptorClassRegistryBoot.bindClass(IiopServerCorrelationInterceptor.class.getName(), IiopServerCorrelationInterceptor.class);

        // EQUALS means the value must match strings[29] exactly; any other value leaves the rule
        // unapplied.
        ClassMatchRule classRule = new ClassMatchRule(classKey, new StringMatch(StringMatchType.EQUALS, strings[29]));
        InterceptorBinding rule = new InterceptorBinding(classRule, IiopServerCorrelationInterceptor.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        InterceptorClassRegistryBoot.bindClass(WASIIOPServerCorrelationInterceptor.class.getName(), WASIIOPServerCorrelationInterceptor.class);

        classRule = new ClassMatchRule(argKey, new StringMatch(StringMatchType.EQUALS, strings[31]));
        rule = new InterceptorBinding(classRule, WASIIOPServerCorrelationInterceptor.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        classRule = new ClassMatchRule(configKey, new StringMatch(StringMatchType.EQUALS, strings[30]));
        rule = new InterceptorBinding(classRule, JBossRemotingServerCorrelationInterceptor.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        return ruleGroup;
    }

    /**
     * Logs strings[8] at info level while building the group. It then adds one signature rule and
     * one exact-match rule, both to RmiServerCorrelationInjector, and an exact-match rule under
     * methodKey.
     */
    private RuleGroup createEntryPointRules() {
        RuleGroup ruleGroup = new RuleGroup(this, strings[9], null);

        log.info(strings[8]);

        InterceptorClassRegistryBoot.bindClass(RmiServerCorrelationInjector.class.getName(), RmiServerCorrelationInjector.class);

        // strings[0] fills both the second position and the only parameter type in this signature.
        MethodSignature methodSig = new MethodSignature(strings[7], strings[0], new String[] { strings[0] });
        ClassMatchRule classRule = new ClassMatchRule(keyName, methodSig);
        InterceptorBinding rule = new InterceptorBinding(classRule, RmiServerCorrelationInjector.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        classRule = new ClassMatchRule(matchName, new StringMatch(StringMatchType.EQUALS, strings[5]));
        rule = new InterceptorBinding(classRule, RmiServerCorrelationInjector.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        InterceptorClassRegistryBoot.bindClass(JBossJrmpServerCorrelationInterceptor.class.getName(), JBossJrmpServerCorrelationInterceptor.class);

        classRule = new ClassMatchRule(methodKey, new StringMatch(StringMatchType.EQUALS, strings[6]));
        rule = new InterceptorBinding(classRule, JBossJrmpServerCorrelationInterceptor.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        return ruleGroup;
    }

    /**
     * Adds one binding under fieldKey with a signature whose parameter type is strings[10], routed
     * to SuperclassCapture.
     */
    private RuleGroup createFieldKeyRules()
    {
        RuleGroup ruleGroup = new RuleGroup(this, strings[11], null);

        InterceptorClassRegistryBoot.bindClass(SuperclassCapture.class.getName(), SuperclassCapture.class);

        MethodSignature methodSig = new MethodSignature(strings[3], strings[0], new String[] { strings[10] });
        ClassMatchRule classRule = new ClassMatchRule(fieldKey, methodSig);
        InterceptorBinding rule = new InterceptorBinding(classRule, SuperclassCapture.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        return ruleGroup;
    }

    /**
     * Logs strings[35], then adds an exact-match rule on strings[39] and a signature rule on
     * strings[36] routed to SocketInfoCapture. It uses indexes 34 to 41, which no other group
     * reads.
     */
    private RuleGroup createStringMatchRules()
    {
        RuleGroup ruleGroup = new RuleGroup(this, strings[40], null);

        log.info(strings[35]);

        InterceptorClassRegistryBoot.bindClass(JBossRemoting3ServerCorrelationInterceptor.class.getName(), JBossRemoting3ServerCorrelationInterceptor.class);

        ClassMatchRule classRule = new ClassMatchRule(strings[39], new StringMatch(StringMatchType.EQUALS, strings[34]));
        InterceptorBinding rule = new InterceptorBinding(classRule, JBossRemoting3ServerCorrelationInterceptor.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        InterceptorClassRegistryBoot.bindClass(SocketInfoCapture.class.getName(), SocketInfoCapture.class);

        MethodSignature methodSig = new MethodSignature(strings[41], strings[37], new String[] { strings[38] });
        classRule = new ClassMatchRule(strings[36], methodSig);
        rule = new InterceptorBinding(classRule, SocketInfoCapture.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        return ruleGroup;
    }

    /**
     * Built and applied after all seven entry groups. It has three bindings: an exit-call
     * interceptor, a client correlation injector and a debug tracer. The first two signatures
     * share the parameter type strings[25].
     */
    private RuleGroup createExitCallRules()
    {
        RuleGroup ruleGroup = new RuleGroup(this, strings[22], null);

        InterceptorClassRegistryBoot.bindClass(RmiExitCallInterceptor.class.getName(), RmiExitCallInterceptor.class);

        MethodSignature methodSig = new MethodSignature(strings[26], new String[] { strings[25] });
        ClassMatchRule classRule = new ClassMatchRule(strings[24], methodSig);
        InterceptorBinding rule = new InterceptorBinding(classRule, RmiExitCallInterceptor.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        InterceptorClassRegistryBoot.bindClass(RmiClientCorrelationInjector.class.getName(), RmiClientCorrelationInjector.class);

        // Same parameter list as the previous signature but a different method name, applied to
        // the class at strings[23].
        methodSig = new MethodSignature(strings[3], new String[] { strings[25] });
        classRule = new ClassMatchRule(strings[23], methodSig);

        rule = new InterceptorBinding(classRule, RmiClientCorrelationInjector.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        InterceptorClassRegistryBoot.bindClass(RmiDebugExitCallTracer.class.getName(), RmiDebugExitCallTracer.class);

        methodSig = new MethodSignature(strings[3], new String[] { strings[21] });
        classRule = new ClassMatchRule(strings[27], methodSig);

        rule = new InterceptorBinding(classRule, RmiDebugExitCallTracer.class);
        RuleGroup.getBindings(ruleGroup).add(rule);

        return ruleGroup;
    }

    private static char[] toCharArray(String s)
    {
        // String.toCharArray returns a new array, so the in-place XOR in decodeString never
        // touches the string literal.
        char[] c = s.toCharArray();
        // Only one-character inputs get this extra XOR with 0x6, applied before decodeString also
        // XORs index 0 with '&'. Together the two flip 0x20, so 'A' (0x41) becomes 'a' (0x61).
        if (c.length == 1) c[0] = (char)(c[0] ^ 0x6);
        return c;
    }

    // XOR-decodes a string with a repeating five-character key
    private static String decodeString(char[] ac)
    {
        int length = ac.length;
        char[] ac1 = ac;
        // The key repeats every five characters: index 0 uses '&', index 6 uses '7', index 7 uses
        // 'W'.
        for (int i = 0; length > i; i++) { char c; switch (i % 5) { case 0:
                c = '&'; break;
            case 1:
                c = '7'; break;
            case 2:
                c = 'W'; break;
            case 3:
                c = ','; break;
            default:
                // Reached when i % 5 is 4, giving the key value 6.
                c = '\006'; }
            // Overwrites the caller's array, so each call needs its own array, as toCharArray
            // supplies.
            ac1[i] = (char)(ac1[i] ^ c);
        }
        // Interning makes equal results share one pooled String instance.
        return new String(ac1).intern();
    }
}
