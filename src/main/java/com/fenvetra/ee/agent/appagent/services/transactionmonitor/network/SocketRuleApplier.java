/*
 * Singleton transaction-monitor component that registers the socket interceptors and installs
 * bytecode rules for socket streams, socket channels and NPM hooks. init decides from the agent
 * config, then from a system property, whether the feature is enabled. start stores the
 * AgentContext and, when enabled, applies the full rule set once. applyRules first adds exact-name
 * exclude overrides to the engine, then builds a list of InterceptorBindings and hands them to one
 * InstrumentationSession under the instance lock. Two name sets keep each stream class from being
 * given rules twice, and the package-level instrumentSocket*StreamClass methods add rules later
 * for further stream classes. start must run before applyRules, because the exclude overrides and
 * the session both read bciEngine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSpecMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CompositeMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DescriptorUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SocketRuleApplier implements TransactionMonitorComponent, DoNotObfuscate {

    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    /**
     * One shared selector instance is passed to every InterceptorRule built here.
     */
    private static final AllInstancesSelector byteCodeClassFilter = new AllInstancesSelector();

    /**
     * Assigned by start. Both applyExcludeOverride and createRuleApplier dereference it, so it
     * must be set before any rules are applied.
     */
    private AgentContext bciEngine;

    /**
     * Created lazily on the first applyRules(Collection) call and reused for every later batch.
     */
    private InstrumentationSession ruleApplier;

    /**
     * True only between creating the session and the first batch. It selects begin() rather than
     * resume().
     */
    private boolean isNewRuleSet;

    /**
     * Holds the names of input stream classes that already received a read binding. Access is
     * guarded by synchronizing on the set itself.
     */
    private final Set<String> setOfInputStreamClassesInstrumented = new HashSet<String>();

    /**
     * Holds the names of output stream classes that already received write bindings, guarded the
     * same way as the input set.
     */
    private final Set<String> setOfOutputStreamClassesInstrumented = new HashSet<String>();

    /**
     * Records every exclude rule this component pushed into the engine's exclude matches. It is
     * synchronized because it may be updated from several threads.
     */
    final Set<NameMatchRule> setOfExcludeOverrides = Collections.synchronizedSet(new HashSet<NameMatchRule>());

    /**
     * volatile, so the unlocked null check in getInstance sees a fully constructed object once it
     * is published.
     */
    private static volatile SocketRuleApplier instance = null;

    /**
     * Makes start apply the rule set at most once, however often start is called.
     */
    private boolean initialRulesApplied;

    // encoded string constants, decoded once at class load
    private static final String[] STRINGS = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    /**
     * Static initializer
     */
    static {
        // Runs once when the class loads, so every interceptor listed here is bound in the
        // registry before getInstance can return and before any rule naming these classes is
        // committed.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetInputStreamInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetOutputStreamInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketReadInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketWriteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketChannelWriteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketChannelReadInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketChannelGatherWriteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketStreamNpmInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketNpmInterceptor());
    }

    /**
     *
     * @return the singleton instance of the SocketRuleApplier.
     */
    public static SocketRuleApplier getInstance() {
        // This fast path takes no lock. Only the first callers, while instance is still null,
        // enter the synchronized helper.
        if (instance == null) {
            getInstanceSync();
        }
        return instance;
    }


    /*
     * Helper for getInstance().
     */
    private static synchronized SocketRuleApplier getInstanceSync() {
        // The check is repeated under the class lock, so two threads racing past the unlocked
        // check still create just one instance.
        if (instance == null) {
            instance = new SocketRuleApplier();
        }
        return instance;
    }

    /**
     * Default constructor
     */
    private SocketRuleApplier() {
    }

    /**
     * Starts false. It is changed only by init or setEnabled.
     */
    private boolean enabled;

    /////////////////
    // TransactionMonitorComponent methods
    /////////////////

    public void init(AgentConfigData agentConfig) {
        // Delegates with a null config manager, which the two-argument init never reads.
        init(agentConfig, null);
    }

    public void init(AgentConfigData agentConfig, IConfigManager configManager) {
        // check out agent config
        Map configData = agentConfig.getProperties();
        // A null properties map skips every check, leaving enabled unchanged and logging nothing.
        if (configData != null) {
            String enable = (String) configData.get(STRINGS[12]);
            if (enable != null) {
                this.enabled = StringUtils.parseBoolean(enable, false);
            }
            // The property is consulted only when the config did not enable the feature, so either
            // source can turn it on. For example, config "false" and property "true" yields
            // enabled = true.
            if (!this.enabled) {
                // not enabled by the agent config; fall back to the property lookup
                String eventSocketEnabled = PropertyUtil.getProperty(SocketConstants.ENABLE_PROPERTY);
                if (eventSocketEnabled != null) {
                    enabled = StringUtils.parseBoolean(eventSocketEnabled, false);
                }
            }
            // When neither source enables the feature, the disabled message is logged and init
            // normally returns before the enabled message.
            if (!enabled) {
                logger.info(STRINGS[13]);
                if (!AgentFlags.flag) {
                    return;
                }
            }
            logger.info(STRINGS[14]);
        }
    }

    public void start(AgentContext bciEngine, SnapshotService snapshotService) {
        // bciEngine is replaced on every call, even after the rules were already applied.
        this.bciEngine = bciEngine;

        // Rules are applied only on the first start that happens while enabled. Calling
        // setEnabled(true) after that start does not apply them unless start runs again.
        if (!initialRulesApplied && enabled) {
            applyRules();
            initialRulesApplied = true;
        }
    }

    public void start(AgentContext bciEngine) {
        start(bciEngine, null);
    }

    /**
     * Exit-point configuration is ignored by this component.
     */
    public void configure(ExitPointConfig config, boolean reconfigure) {
    }

    /**
     * Stopping does not remove any committed rules or exclude overrides.
     */
    public void stop() {
    }

    /**
     * Only changes the flag. Nothing is instrumented until start or applyRules runs.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * creates a new rule applier session
     */
    private void createRuleApplier() {
        // Marking the rule set as new makes the next applyRules(Collection) call begin() the
        // session instead of resuming it.
        ruleApplier = new InstrumentationSession(logger, bciEngine, true);
        isNewRuleSet = true;
    }

    public void applyRules() {
        int flag = AgentFlags.flag ? 1 : 0;
        // Each listed class name becomes an EQUALS name rule added to the engine's exclude matches
        // before any interceptor rules are built.
        for (String exclude : SocketConstants.EXCLUDED_CLASS_NAMES) {
            // exclude each listed name from instrumentation
            StringMatch matchSpec = new StringMatch(StringMatchType.EQUALS, exclude);
            applyExcludeOverride(new NameMatchRule(matchSpec));
            if (flag != 0) {
                AgentFlags.counter++;
                break;
            }
        }

        // The bindings are gathered in a fixed order: the getInputStream and getOutputStream
        // hooks, the read rule for class STRINGS[5], the write rules for class STRINGS[7], the
        // channel rules, then the NPM rules. Adding the two default stream names here also records
        // them in the instrumented-name sets.
        List<InterceptorBinding> ir = new ArrayList<InterceptorBinding>();
        ir.addAll(addGetInputStreamInterceptorRules());
        ir.addAll(addGetOutputStreamInterceptorRules());
        ir.add(addReadSocketInputStreamInterceptorRules(STRINGS[5]));
        ir.addAll(addWriteSocketOutputStreamInterceptorRules(STRINGS[7]));
        ir.addAll(addNIOSocketRules());
        ir.addAll(createSocketStreamNPMRules());
        // applies all the rules at once
        applyRules(ir);

        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[26]);
        }
    }

    /**
     * Builds four ClassMatchRules, each pairing a class with an exact method name. Method
     * STRINGS[6] on classes STRINGS[7] and STRINGS[4] goes to SocketNpmInterceptor, and method
     * STRINGS[2] on classes STRINGS[5] and STRINGS[4] goes to SocketStreamNpmInterceptor.
     */
    private List<InterceptorBinding> createSocketStreamNPMRules() {
        List<InterceptorBinding> irs = new ArrayList<InterceptorBinding>();
        StringMatch methodName = new StringMatch(StringMatchType.EQUALS, STRINGS[6]);
        ClassMatchRule crs = new ClassMatchRule(STRINGS[7], methodName);
        irs.add(new InterceptorBinding(crs, SocketNpmInterceptor.class));

        methodName = new StringMatch(StringMatchType.EQUALS, STRINGS[2]);
        crs = new ClassMatchRule(STRINGS[5], methodName);
        irs.add(new InterceptorBinding(crs, SocketStreamNpmInterceptor.class));

        methodName = new StringMatch(StringMatchType.EQUALS, STRINGS[2]);
        crs = new ClassMatchRule(STRINGS[4], methodName);
        irs.add(new InterceptorBinding(crs, SocketStreamNpmInterceptor.class));


        methodName = new StringMatch(StringMatchType.EQUALS, STRINGS[6]);
        crs = new ClassMatchRule(STRINGS[4], methodName);
        irs.add(new InterceptorBinding(crs, SocketNpmInterceptor.class));
        return irs;
    }

    /**
     * Builds two bindings from one ClassMatchSpec for class STRINGS[18]. One is an InterceptorRule
     * hooked on the class's internal name with an exact-name selector; the other is a
     * ClassSpecMatchRule keyed by the dotted name. The spec matches method STRINGS[23] returning
     * STRINGS[24] with an empty string array.
     */
    private Collection<InterceptorBinding> addGetInputStreamInterceptorRules() {
        Collection<InterceptorBinding> ir = new ArrayList<InterceptorBinding>(2);
        String retType = STRINGS[24];
        // toDescriptor turns the dotted return type into the JVM descriptor form that
        // InstrumentationRule expects.
        String retDesc = DescriptorUtil.toDescriptor(retType);
        String methName = STRINGS[23];
        InstrumentationRule rule = new InstrumentationRule(methName, retDesc, StringUtils.EMPTY_STRING_ARRAY);
        ClassMatchSpec classSpec = new ClassMatchSpec(rule);
        StringMatch matchSpec = new StringMatch(StringMatchType.EQUALS, STRINGS[18]);
        MethodMatchSelector methSelector = new MethodMatchSelector(matchSpec);
        // Replacing '.' with '/' gives the JVM internal class name the hook matches against, for
        // example a.b.C becomes a/b/C.
        ClassNameHook socketHook = new ClassNameHook(STRINGS[18].replace('.', '/'));

        InterceptorRule findRule = new InterceptorRule(socketHook, methSelector, byteCodeClassFilter,
                classSpec);
        ir.add(new InterceptorBinding(findRule, GetInputStreamInterceptor.class));

        ClassSpecMatchRule cRule = new ClassSpecMatchRule(STRINGS[18], classSpec);
        ir.add(new InterceptorBinding(cRule, GetInputStreamInterceptor.class));

        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[25]);
        }
        return ir;
    }

    /**
     * Uses the same two-binding shape as the input stream method, on the same class STRINGS[18],
     * but matches method STRINGS[20] returning STRINGS[17] and binds GetOutputStreamInterceptor.
     */
    private Collection<InterceptorBinding> addGetOutputStreamInterceptorRules() {
        Collection<InterceptorBinding> ir = new ArrayList<InterceptorBinding>(2);
        String retType = STRINGS[17];
        String retDesc = DescriptorUtil.toDescriptor(retType);
        String methName = STRINGS[20];
        InstrumentationRule rule = new InstrumentationRule(methName, retDesc, StringUtils.EMPTY_STRING_ARRAY);
        ClassMatchSpec classSpec = new ClassMatchSpec(rule);
        ClassNameHook socketHook = new ClassNameHook(STRINGS[18].replace('.', '/'));

        StringMatch matchSpec = new StringMatch(StringMatchType.EQUALS, STRINGS[18]);
        MethodMatchSelector methSelector = new MethodMatchSelector(matchSpec);

        InterceptorRule findRule = new InterceptorRule(socketHook, methSelector, byteCodeClassFilter,
                classSpec);
        ir.add(new InterceptorBinding(findRule, GetOutputStreamInterceptor.class));


        ClassSpecMatchRule cRule = new ClassSpecMatchRule(STRINGS[18], classSpec);
        ir.add(new InterceptorBinding(cRule, GetOutputStreamInterceptor.class));

        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[19]);
        }
        return ir;
    }

    /**
     * Returns null when the class name is already in the input set, so each class receives at most
     * one read binding. Repeating the call with the same name returns null but still logs the
     * trace message.
     */
    private InterceptorBinding addReadSocketInputStreamInterceptorRules(String interceptClassForSocketTxns) {
        InterceptorBinding rule = null;
        boolean performInstrumentation = false;
        // The check and the add happen under one lock, so exactly one caller claims a name. The
        // rule is then built outside the lock.
        synchronized (this.setOfInputStreamClassesInstrumented) {
            if (!this.setOfInputStreamClassesInstrumented.contains(interceptClassForSocketTxns)) {
                this.setOfInputStreamClassesInstrumented.add(interceptClassForSocketTxns);
                performInstrumentation = true;
            }
        }
        if (performInstrumentation) {
            String methName = STRINGS[2];
            String methParams = STRINGS[3];
            // Three signatures share method STRINGS[2] and STRINGS[3] and differ only in the
            // length of this array: three, one and four entries.
            String[] methThrows = new String[] {
                    STRINGS[1],
                    STRINGS[3],
                    STRINGS[3] };
            MethodSignature signature = new MethodSignature(methName, methParams, methThrows);
            InstrumentationRule hRule = InstrumentationRuleFactory.create(signature);
            ClassMatchSpec classSpec1 = new ClassMatchSpec(hRule);

            methName = STRINGS[2];
            methParams = STRINGS[3];
            methThrows = new String[] {
                    STRINGS[1] };
            signature = new MethodSignature(methName, methParams, methThrows);
            hRule = InstrumentationRuleFactory.create(signature);
            ClassMatchSpec classSpec2 = new ClassMatchSpec(hRule);

            methName = STRINGS[2];
            methParams = STRINGS[3];
            methThrows = new String[] {
                    STRINGS[1],
                    STRINGS[3],
                    STRINGS[3],
                    STRINGS[3] };
            signature = new MethodSignature(methName, methParams, methThrows);
            hRule = InstrumentationRuleFactory.create(signature);
            ClassMatchSpec classSpec3 = new ClassMatchSpec(hRule);

            // Nesting one composite inside another lets a single spec match any of the three
            // signatures.
            CompositeMatchSpec aSpecs = new CompositeMatchSpec(classSpec1, new CompositeMatchSpec(
                    classSpec2, classSpec3));

            ClassNameHook socketHook = new ClassNameHook(interceptClassForSocketTxns.replace('.', '/'));
            StringMatch matchSpec = new StringMatch(StringMatchType.EQUALS, interceptClassForSocketTxns);
            MethodMatchSelector methSelector = new MethodMatchSelector(matchSpec);
            InterceptorRule findRule = new InterceptorRule(socketHook, methSelector, byteCodeClassFilter,
                    aSpecs);
            rule = new InterceptorBinding(findRule, SocketReadInterceptor.class);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[0]);
        }
        return rule;
    }

    /**
     * Returns an empty collection rather than null when the class was already claimed. Otherwise
     * it returns two bindings sharing one hook and selector: the three-entry signature goes to
     * SocketWriteInterceptor and the one-entry signature goes to
     * SocketOutputStreamWrite2Interceptor.
     */
    private Collection<InterceptorBinding> addWriteSocketOutputStreamInterceptorRules(String interceptClassForSocketTxns) {
        Collection<InterceptorBinding> ir = new ArrayList<InterceptorBinding>(2);
        boolean performInstrumentation = false;
        synchronized (this.setOfOutputStreamClassesInstrumented) {
            if (!this.setOfOutputStreamClassesInstrumented.contains(interceptClassForSocketTxns)) {
                this.setOfOutputStreamClassesInstrumented.add(interceptClassForSocketTxns);
                performInstrumentation = true;
            }
        }
        if (performInstrumentation) {
            final String methodParams = STRINGS[16];
            final String methodInternalName = STRINGS[6];
            ClassNameHook aClassNameHook = new ClassNameHook(interceptClassForSocketTxns.replace('.', '/'));
            StringMatch matchSpec = new StringMatch(StringMatchType.EQUALS, interceptClassForSocketTxns);
            MethodMatchSelector methSelector = new MethodMatchSelector(matchSpec);
            InstrumentationRule aRule = InstrumentationRuleFactory.create(new MethodSignature(methodInternalName,
                    methodParams, new String[] {
                    STRINGS[1],
                    STRINGS[3],
                    STRINGS[3] }));
            ClassMatchSpec aSpec = new ClassMatchSpec(aRule);
            InterceptorRule interceptorRule = new InterceptorRule(aClassNameHook, methSelector,
                    byteCodeClassFilter, aSpec);
            ir.add(new InterceptorBinding(interceptorRule, SocketWriteInterceptor.class));

            aRule = InstrumentationRuleFactory.create(new MethodSignature(methodInternalName,
                    methodParams, new String[] {
                    STRINGS[1] }));
            aSpec = new ClassMatchSpec(aRule);
            interceptorRule = new InterceptorRule(aClassNameHook, methSelector,
                    byteCodeClassFilter, aSpec);
            ir.add(new InterceptorBinding(interceptorRule, SocketOutputStreamWrite2Interceptor.class));

        }
        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[15]);
        }
        return ir;
    }


    /**
     * Every rule here targets the class named STRINGS[4], held in methodName. Four interceptors
     * are each bound twice, once as a hooked InterceptorRule and once as a ClassSpecMatchRule,
     * giving eight bindings, which matches the initial capacity.
     */
    private Collection<InterceptorBinding> addNIOSocketRules() {
        Collection<InterceptorBinding> interceptors = new ArrayList<InterceptorBinding>(8);
        final String methodName = STRINGS[4];

        InstrumentationRule aRule = InstrumentationRuleFactory.create(new MethodSignature(STRINGS[2],
                STRINGS[3], new String[] { STRINGS[11] }));
        ClassMatchSpec aSpec = new ClassMatchSpec(aRule);
        ClassNameHook onSocketChannelImpl = new ClassNameHook(methodName.replace('.', '/'));
        StringMatch matchSpec = new StringMatch(StringMatchType.EQUALS, methodName);
        MethodMatchSelector methSelector = new MethodMatchSelector(matchSpec);
        InterceptorRule interceptorRule = new InterceptorRule(onSocketChannelImpl, methSelector,
                byteCodeClassFilter, aSpec);
        interceptors.add(new InterceptorBinding(interceptorRule, SocketReadInterceptor.class));
        ClassSpecMatchRule cRule = new ClassSpecMatchRule(methodName, aSpec);
        interceptors.add(new InterceptorBinding(cRule, SocketReadInterceptor.class));

        // The channel write and gather-write rules use STRINGS[10] with a one-entry and a
        // three-entry array, combined into a composite so either signature matches.
        aRule = InstrumentationRuleFactory.create(new MethodSignature(STRINGS[2],
                STRINGS[10], new String[] { STRINGS[9] }));
        InstrumentationRule aRule2 = InstrumentationRuleFactory.create(new MethodSignature(STRINGS[2],
                STRINGS[10], new String[] { STRINGS[9], STRINGS[3], STRINGS[3] }));
        CompositeMatchSpec aSpecs = new CompositeMatchSpec(new ClassMatchSpec(aRule), new ClassMatchSpec(aRule2));

        // A fresh hook and selector are built for each interceptor, although all target the same
        // class.
        onSocketChannelImpl = new ClassNameHook(methodName.replace('.', '/'));
        methSelector = new MethodMatchSelector(new StringMatch(StringMatchType.EQUALS, methodName));
        interceptorRule = new InterceptorRule(onSocketChannelImpl, methSelector,
                byteCodeClassFilter, aSpecs);
        interceptors.add(new InterceptorBinding(interceptorRule, SocketChannelWriteInterceptor.class));
        cRule = new ClassSpecMatchRule(methodName, aSpecs);
        interceptors.add(new InterceptorBinding(cRule, SocketChannelWriteInterceptor.class));

        aRule = InstrumentationRuleFactory.create(new MethodSignature(STRINGS[6],
                STRINGS[3], new String[] { STRINGS[11] }));
        aSpec = new ClassMatchSpec(aRule);
        onSocketChannelImpl = new ClassNameHook(methodName.replace('.', '/'));
        methSelector = new MethodMatchSelector(new StringMatch(StringMatchType.EQUALS, methodName));
        interceptorRule = new InterceptorRule(onSocketChannelImpl, methSelector,
                byteCodeClassFilter, aSpec);
        interceptors.add(new InterceptorBinding(interceptorRule, SocketChannelReadInterceptor.class));
        cRule = new ClassSpecMatchRule(methodName, aSpec);
        interceptors.add(new InterceptorBinding(cRule, SocketChannelReadInterceptor.class));

        aRule = InstrumentationRuleFactory.create(new MethodSignature(STRINGS[6],
                STRINGS[10], new String[] { STRINGS[9] }));
        aRule2 = InstrumentationRuleFactory.create(new MethodSignature(STRINGS[6],
                STRINGS[10], new String[] { STRINGS[9], STRINGS[3], STRINGS[3] }));
        aSpecs = new CompositeMatchSpec(new ClassMatchSpec(aRule), new ClassMatchSpec(aRule2));
        onSocketChannelImpl = new ClassNameHook(methodName.replace('.', '/'));
        methSelector = new MethodMatchSelector(new StringMatch(StringMatchType.EQUALS, methodName));
        interceptorRule = new InterceptorRule(onSocketChannelImpl, methSelector,
                byteCodeClassFilter, aSpecs);
        interceptors.add(new InterceptorBinding(interceptorRule, SocketChannelGatherWriteInterceptor.class));
        cRule = new ClassSpecMatchRule(methodName, aSpecs);
        interceptors.add(new InterceptorBinding(cRule, SocketChannelGatherWriteInterceptor.class));

        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[8]);
        }
        return interceptors;
    }



    /**
     * This is helper method to get the rules applied to the running VM
     *
     * @return true if the rule applications were successful.  Otherwise false.
     */
    private boolean applyRules(Collection<InterceptorBinding> irs) {
        int flag = AgentFlags.flag ? 1 : 0;
        boolean result = false;
        try {
            // The instance lock serializes use of the shared session between the initial
            // applyRules and the runtime instrument*StreamClass calls.
            synchronized (this) {
                if (this.ruleApplier == null) {
                    this.createRuleApplier();
                }
                // The first batch after the session is created calls begin(). Every later batch
                // calls resume(), then adds its bindings and commits.
                if (isNewRuleSet) {
                    this.ruleApplier.begin();
                    if (flag != 0) {
                        this.ruleApplier.resume();
                    }
                } else {
                    this.ruleApplier.resume();
                }
                for (InterceptorBinding rs : irs) {
                    this.ruleApplier.add(rs);
                    if (flag != 0) {
                        break;
                    }
                }
                // The flag is cleared before commit, so after a failed commit the next batch
                // resumes the session rather than beginning it again.
                isNewRuleSet = false;
                ruleApplier.commit();
                // result becomes true only when commit returns without an
                // InstrumentationException.
                result = true;
            }
        } catch (InstrumentationException e) {
            // The failure is logged with this class's simple name and is not rethrown, so the
            // caller sees false.
            e.log(logger, this.getClass().getSimpleName()
                    + STRINGS[21]);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[22]);
        }
        return result;
    }


    private void applyExcludeOverride(NameMatchRule rule) {
        // Adds the rule to the engine's live exclude list and also records it locally. bciEngine
        // must already be set.
        this.bciEngine.getExcludeMatches().add(rule);
        this.setOfExcludeOverrides.add(rule);
    }

    // the default socket input stream class is instrumented by applyRules() and skipped here
    void instrumentSocketInputStreamClass(Class<? extends InputStream> inputStreamClass) {
        // Classes other than the default class STRINGS[5] are instrumented on demand. The
        // unlocked-set check here is only a shortcut; the read helper re-checks and claims the
        // name under the lock.
        if (!inputStreamClass.getName().equals(STRINGS[5])) {
            boolean performInstrumentation = false;
            synchronized (this.setOfInputStreamClassesInstrumented) {
                if (!this.setOfInputStreamClassesInstrumented
                        .contains(inputStreamClass.getName())) {
                    performInstrumentation = true;
                }
            }
            if (performInstrumentation) {
                List<InterceptorBinding> instrumentationRules = new ArrayList<InterceptorBinding>(
                        1);
                InterceptorBinding r = addReadSocketInputStreamInterceptorRules(inputStreamClass
                        .getName());
                // The helper returns null when another thread claimed the same class between the
                // two checks, so no duplicate binding is applied.
                if (r != null) {
                    instrumentationRules.add(r);
                    this.applyRules(instrumentationRules);
                }
            }
        }
    }

    // the default socket output stream class is instrumented by applyRules() and skipped here
    void instrumentSocketOutputStreamClass(
            Class<? extends OutputStream> outputStreamClass) {
        // Mirrors the input path for classes other than STRINGS[7]. If another thread claimed the
        // class first, the write helper returns an empty collection and an empty batch is
        // committed.
        if (!outputStreamClass.getName().equals(STRINGS[7])) {
            boolean performInstrumentation = false;
            synchronized (this.setOfOutputStreamClassesInstrumented) {
                if (!this.setOfOutputStreamClassesInstrumented
                        .contains(outputStreamClass.getName())) {
                    performInstrumentation = true;
                }
            }
            if (performInstrumentation) {
                List<InterceptorBinding> instrumentationRules = new ArrayList<InterceptorBinding>(
                        1);
                Collection<InterceptorBinding> r = addWriteSocketOutputStreamInterceptorRules(outputStreamClass
                        .getName());
                if (r != null) {
                    instrumentationRules.addAll(r);
                    this.applyRules(instrumentationRules);
                }
            }
        }
    }

    /**
     * Copies the string's characters. Only a single-character input is also XORed with 0xf, for
     * example 65 becomes 65 ^ 15 = 78; longer inputs pass through unchanged before decode.
     */
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decode(char[] chars) {
        // Rewrites the given array in place and builds the interned result from it. At index 5 the
        // key wraps back to 16.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
