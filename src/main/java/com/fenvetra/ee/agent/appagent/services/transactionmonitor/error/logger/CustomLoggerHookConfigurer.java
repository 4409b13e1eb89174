/*
 * Binds interceptor classes to methods picked out by class name, method name and parameter types,
 * and adds exit instrumentations built from custom logger definitions. Three
 * InstrumentationSession objects each own one group: exitHookRegistry holds the fixed library
 * bindings, timerHookRegistry holds the interface bindings gated by the enabled flag, and
 * entryHookRegistry holds one instrumentation per custom definition. Each group is rebuilt the
 * same way: clear, add, then apply, and an InstrumentationException is logged, not thrown. The
 * constructor registers interceptor classes by name and subscribes to one config property.
 * servicePropertyChanged rebuilds only the interface group, and skips that while the agent is
 * still in premain.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomLoggerHookConfigurer implements ServicePropertyListener
{
    /**
     * Given to all three sessions as their log target and used for warnings here; assigned last in
     * the static initializer, after every string constant is built.
     */
    private static final Logger logger;
    /**
     * Used only by registerAccessorBinding, which registers straight into this context's
     * registries instead of a session, so those entries are never removed by a clear().
     */
    private final AgentContext transactionContext;
    /**
     * Holds the instrumentations from applyCustomLoggerDefinitions; that method clears it on each
     * call, so each call replaces the previous set.
     */
    private final InstrumentationSession entryHookRegistry;
    /**
     * Receives the 36 bindings added by instrumentLoggers: 8 from the two addMatcherBindings
     * calls, 4 from addClassPrefixBindings and 24 from addLogTypeBindings.
     */
    private final InstrumentationSession exitHookRegistry;
    /**
     * Kept apart from the other sessions so a property change can rebuild just these seven
     * bindings without touching the library bindings.
     */
    private final InstrumentationSession timerHookRegistry;
    /**
     * Starts true and changes only in servicePropertyChanged; refreshInterfaceBindings reads it to
     * decide whether to add any bindings at all.
     */
    private boolean enabled;
    /**
     * Each constant below is set once in the static initializer and then used as a class-name
     * match, a method name or a parameter type in the rules built here.
     */
    private static final String ENTRY_PREFIX;
    private static final String ERROR_PREFIX;
    /**
     * ENTRY_METHOD and EXIT_METHOD are the pair of method names for which the matcher and log-type
     * bindings are built twice, once per name.
     */
    public static final String ENTRY_METHOD;
    public static final String EXIT_METHOD;
    private static final String CLASS_PREFIX;
    private static final String PREFIX;
    private static final String INTERFACE_NAME;
    private static final String LOG_NAME;
    private static final String LOGGER_CLASS;
    /**
     * Within this code, LOG_METHOD and ERROR_METHOD are read only by registerAccessorBinding.
     */
    public static final String LOG_METHOD;
    public static final String ERROR_METHOD;
    private static final String LOG_TYPE;
    private static final String LOG_SIGNATURE;
    public static final String LOG_MESSAGE;
    public static final String ARGS_NAME;
    /**
     * Singleton fetched once; servicePropertyChanged asks it whether premain is still running
     * before rebuilding bindings.
     */
    private final AgentBootExtension bootExtension;
    /**
     * Twenty-entry table filled by the static initializer. Its entries serve as the config path
     * and property name, as parameter types, as log text and as the split separator, so the index
     * used at each site matters.
     */
    private static final String[] decodedStrings;
    
    public CustomLoggerHookConfigurer(final AgentContext context, final IConfigManager config) {
        // Snapshot of the shared toggle, taken before anything else runs, so the flip at the end
        // of the constructor is computed from the value on entry.
        final boolean n = AgentFlags.toggle;
        this.bootExtension = JavaAgentBootExtension.getInstance();
        this.transactionContext = context;
        this.entryHookRegistry = new InstrumentationSession(CustomLoggerHookConfigurer.logger, context);
        this.exitHookRegistry = new InstrumentationSession(CustomLoggerHookConfigurer.logger, context);
        this.timerHookRegistry = new InstrumentationSession(CustomLoggerHookConfigurer.logger, context);
        this.enabled = true;
        // Each interceptor class used by the bindings below is registered under its fully
        // qualified name; bindings later refer to these classes when sessions are applied.
        InterceptorClassRegistryBoot.bindClass(Log4j2LoggerMessageInterceptor.class.getName(), Log4j2LoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ErrorLoggerPostHook.class.getName(), ErrorLoggerPostHook.class);
        InterceptorClassRegistryBoot.bindClass(SLF4JLoggerMessageInterceptor.class.getName(), SLF4JLoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ErrorCaptureHook.class.getName(), ErrorCaptureHook.class);
        InterceptorClassRegistryBoot.bindClass(LogbackFormattedMessageInterceptor.class.getName(), LogbackFormattedMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CustomLoggerInterceptor.class.getName(), CustomLoggerInterceptor.class);
        // The same property name, decodedStrings[7], is what servicePropertyChanged compares
        // against, so the two must stay in step.
        final String[] propNames = { CustomLoggerHookConfigurer.decodedStrings[7] };
        // Subscribes this object under path decodedStrings[6]; from then on servicePropertyChanged
        // may be called, even before registerHooks.
        config.registerConfigPropertyChangeListener(CustomLoggerHookConfigurer.decodedStrings[6], propNames, this);
        // When another method has raised AgentFlags.counter, the shared toggle is set to the
        // inverse of the snapshot taken on entry.
        if (AgentFlags.counter != 0) {
            AgentFlags.toggle = !n;
        }
    }
    
    /**
     * Binds the logger interceptors: the error-level methods of the logging libraries, then the
     * implementations of the logging interface.
     */
    public void registerHooks() {
        this.instrumentLoggers();
        // Runs after instrumentLoggers; the interface bindings live in their own session and are
        // applied separately, so a failure in one group does not stop the other.
        this.refreshInterfaceBindings();
    }

    /**
     * Rebuilds the library bindings from scratch. Clearing first means a second call replaces the
     * 36 bindings instead of doubling them. The session is applied once, after all bindings are
     * added. The accessor binding is registered afterwards, whether or not the apply failed.
     */
    public void instrumentLoggers() {
        this.exitHookRegistry.clear();
        // Classes named exactly ENTRY_PREFIX: the first hook class goes on the two-parameter
        // signatures and the second on the one-parameter forms, as addMatcherBindings arranges.
        this.addMatcherBindings(new StringMatch(StringMatchType.EQUALS, CustomLoggerHookConfigurer.ENTRY_PREFIX), MatcherEntryHook.class, Log4jLoggerMessageInterceptor.class);
        // The same four signatures, repeated for classes named exactly ERROR_PREFIX, with a
        // different pair of hook classes.
        this.addMatcherBindings(new StringMatch(StringMatchType.EQUALS, CustomLoggerHookConfigurer.ERROR_PREFIX), MatcherEntryPostHook.class, CommonsLog4jLoggerMessageInterceptor.class);
        this.addClassPrefixBindings();
        this.addLogTypeBindings();
        try {
            this.exitHookRegistry.apply();
        }
        catch (InstrumentationException e) {
            // The catch ends with this log call and does not rethrow, so execution still reaches
            // registerAccessorBinding after a failed apply.
            e.log(CustomLoggerHookConfigurer.logger, ((Object)this).getClass().getSimpleName() + CustomLoggerHookConfigurer.decodedStrings[5]);
        }
        // Registered in the context's own registries, outside exitHookRegistry, so the clear() at
        // the top of this method does not remove it; each call adds another rule and binding.
        this.registerAccessorBinding();
    }
    
    /**
     * Adds four ClassMatchRule3 rules on CLASS_PREFIX, all for ENTRY_METHOD. Signatures ending in
     * decodedStrings[4] go to ErrorCaptureHook and those without it go to
     * SLF4JLoggerMessageInterceptor. Each form appears with and without a leading PREFIX
     * parameter. It only adds bindings; the caller applies the session.
     */
    private void addClassPrefixBindings() {
        final ClassMatchRule3 rule1 = new ClassMatchRule3(CustomLoggerHookConfigurer.CLASS_PREFIX, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding1 = new InterceptorBinding(rule1, ErrorCaptureHook.class);
        this.exitHookRegistry.addBinding(binding1);
        final ClassMatchRule3 rule2 = new ClassMatchRule3(CustomLoggerHookConfigurer.CLASS_PREFIX, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.PREFIX, CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding2 = new InterceptorBinding(rule2, ErrorCaptureHook.class);
        this.exitHookRegistry.addBinding(binding2);
        final ClassMatchRule3 rule3 = new ClassMatchRule3(CustomLoggerHookConfigurer.CLASS_PREFIX, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2] }));
        final InterceptorBinding binding3 = new InterceptorBinding(rule3, SLF4JLoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding3);
        final ClassMatchRule3 rule4 = new ClassMatchRule3(CustomLoggerHookConfigurer.CLASS_PREFIX, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.PREFIX, CustomLoggerHookConfigurer.decodedStrings[2] }));
        final InterceptorBinding binding4 = new InterceptorBinding(rule4, SLF4JLoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding4);
    }
    
    /**
     * Rebuilds the interface bindings. With enabled true it adds six ENTRY_METHOD signatures for
     * CustomLoggerInterceptor and one LOG_NAME signature for LogbackFormattedMessageInterceptor.
     * With enabled false nothing is added, but the session is still applied after the clear, so it
     * is applied with no bindings.
     */
    public void refreshInterfaceBindings() {
        this.timerHookRegistry.clear();
        if (this.enabled) {
            // The three base parameter lists are [2,1], [2,1,1] and [2,0], indexed into
            // decodedStrings. Rules 4 to 6 repeat them with PREFIX in front.
            final ClassMatchRule rule1 = new ClassMatchRule(CustomLoggerHookConfigurer.INTERFACE_NAME, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[1] }));
            final InterceptorBinding binding = new InterceptorBinding(rule1, CustomLoggerInterceptor.class);
            this.timerHookRegistry.addBinding(binding);
            final ClassMatchRule rule2 = new ClassMatchRule(CustomLoggerHookConfigurer.INTERFACE_NAME, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[1], CustomLoggerHookConfigurer.decodedStrings[1] }));
            final InterceptorBinding binding2 = new InterceptorBinding(rule2, CustomLoggerInterceptor.class);
            this.timerHookRegistry.addBinding(binding2);
            final ClassMatchRule rule3 = new ClassMatchRule(CustomLoggerHookConfigurer.INTERFACE_NAME, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[0] }));
            final InterceptorBinding binding3 = new InterceptorBinding(rule3, CustomLoggerInterceptor.class);
            this.timerHookRegistry.addBinding(binding3);
            final ClassMatchRule rule4 = new ClassMatchRule(CustomLoggerHookConfigurer.INTERFACE_NAME, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.PREFIX, CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[1] }));
            final InterceptorBinding binding4 = new InterceptorBinding(rule4, CustomLoggerInterceptor.class);
            this.timerHookRegistry.addBinding(binding4);
            final ClassMatchRule rule5 = new ClassMatchRule(CustomLoggerHookConfigurer.INTERFACE_NAME, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.PREFIX, CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[1], CustomLoggerHookConfigurer.decodedStrings[1] }));
            final InterceptorBinding binding5 = new InterceptorBinding(rule5, CustomLoggerInterceptor.class);
            this.timerHookRegistry.addBinding(binding5);
            final ClassMatchRule rule6 = new ClassMatchRule(CustomLoggerHookConfigurer.INTERFACE_NAME, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.PREFIX, CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[0] }));
            final InterceptorBinding binding6 = new InterceptorBinding(rule6, CustomLoggerInterceptor.class);
            this.timerHookRegistry.addBinding(binding6);
            // The only binding here whose method name is LOG_NAME; it takes a single LOGGER_CLASS
            // parameter and uses a different interceptor from the six above.
            final ClassMatchRule rule7 = new ClassMatchRule(CustomLoggerHookConfigurer.INTERFACE_NAME, new MethodSignature(CustomLoggerHookConfigurer.LOG_NAME, new String[] { CustomLoggerHookConfigurer.LOGGER_CLASS }));
            final InterceptorBinding binding7 = new InterceptorBinding(rule7, LogbackFormattedMessageInterceptor.class);
            this.timerHookRegistry.addBinding(binding7);
        }
        try {
            // This apply sits outside the enabled check, so disabling and then re-applying is what
            // takes effect on a property change.
            this.timerHookRegistry.apply();
        }
        catch (InstrumentationException e) {
            e.log(CustomLoggerHookConfigurer.logger, ((Object)this).getClass().getSimpleName() + CustomLoggerHookConfigurer.decodedStrings[3]);
        }
    }
    
    /**
     * Builds an ERROR_METHOD signature with the three-argument MethodSignature form, using the
     * same decodedStrings[8] that addMatcherBindings uses. It binds that signature to
     * CustomLoggerAccessor for classes named exactly LOG_METHOD. A separate ClassMatchRule2 on the
     * same name is also registered with the class match registry.
     */
    private void registerAccessorBinding() {
        final StringMatch nameMatcher = new StringMatch(StringMatchType.EQUALS, CustomLoggerHookConfigurer.LOG_METHOD);
        final MethodSignature methodSignature = new MethodSignature(CustomLoggerHookConfigurer.ERROR_METHOD, CustomLoggerHookConfigurer.decodedStrings[8], new String[] { CustomLoggerHookConfigurer.decodedStrings[9] });
        final ClassMatchRule classMatchRule = new ClassMatchRule(nameMatcher, methodSignature);
        final InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule, CustomLoggerAccessor.class);
        // A second StringMatch with the same value; the class rule and the interceptor binding
        // each get their own instance.
        final StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, CustomLoggerHookConfigurer.LOG_METHOD);
        final ClassMatchRule2 classRule = new ClassMatchRule2(methodMatch);
        this.transactionContext.getClassMatchRegistry().register(classRule);
        this.transactionContext.getInterceptorRegistry().addBinding(interceptorBinding);
    }
    
    /**
     * Replaces all custom logger instrumentations with ones built from defs. Each definition is
     * rewritten in place by convertParameterMatchConditions, then checked, then turned into one
     * ExitInstrumentation carrying a CustomLoggerDataGatherer. The session is applied once, after
     * the loop. A null defs array makes the length read throw, and only InstrumentationException
     * is caught here. An empty array leads to an apply with no instrumentations after the clear.
     */
    public void applyCustomLoggerDefinitions(final CustomLoggerDefinition[] defs) {
        final boolean n = AgentFlags.toggle;
        try {
            this.entryHookRegistry.clear();
            // Logs the whole incoming array, formatted by ArrayFormatter, before any definition is
            // changed.
            CustomLoggerHookConfigurer.logger.info(CustomLoggerHookConfigurer.decodedStrings[19] + ArrayFormatter.format(defs));
            final CustomLoggerDefinition[] array = defs;
            for (int length = array.length, i = 0; i < length; ++i) {
                final CustomLoggerDefinition def = array[i];
                // Must run before the parameter types are read. It may replace entries such as
                // "type<sep>matchType<sep>value" with the bare type and move the rest into match
                // conditions. The index check below then sees the rewritten array.
                this.convertParameterMatchConditions(def);
                final POJOMethodDefinition pojo = def.getDefinition();
                final String[] paramTypes = pojo.getMethodParameterTypes();
                final int idx = def.getMethodParamExceptionIndex();
                // The exception index must point at an existing parameter. For example, with 3
                // parameter types, idx 3 or -1 is logged as a warning, while idx 0 to 2 goes on to
                // build an instrumentation.
                if (idx < 0 || idx >= paramTypes.length) {
                    CustomLoggerHookConfigurer.logger.warn(CustomLoggerHookConfigurer.decodedStrings[18] + idx + CustomLoggerHookConfigurer.decodedStrings[15] + paramTypes.length + CustomLoggerHookConfigurer.decodedStrings[17] + def);
                    // With the toggle snapshot false, a definition that fails the check is
                    // skipped. With it true, the definition is still built, and the loop then
                    // stops after that first definition.
                    if (!n) {
                        continue;
                    }
                }
                final CustomLoggerDataGatherer dataGatherer = new CustomLoggerDataGatherer(def);
                // Matches by the definition's match type, class name, method name and rewritten
                // parameter types; CustomLoggerInvocation is the class attached to the
                // instrumentation.
                final ExitInstrumentation exitInstrumentation = new ExitInstrumentation(pojo.getMatchType(), pojo.getClassName(), pojo.getMethodName(), Arrays.asList(paramTypes), CustomLoggerInvocation.class);
                exitInstrumentation.addDataGatherer(dataGatherer);
                this.entryHookRegistry.addInstrumentation(exitInstrumentation);
                if (n) {
                    break;
                }
            }
            // Applied once for the whole batch, so one failing apply affects every definition in
            // this call; the failure is logged below.
            this.entryHookRegistry.apply();
        }
        catch (InstrumentationException e) {
            e.log(CustomLoggerHookConfigurer.logger, ((Object)this).getClass().getSimpleName() + CustomLoggerHookConfigurer.decodedStrings[16]);
        }
    }
    
    /**
     * Turns encoded parameter entries into match conditions. Definitions that already carry match
     * conditions are warned about and left as they are when the toggle snapshot is false. Null or
     * empty parameter types return at once. The new conditions and stripped names are written back
     * only if at least one entry had three parts.
     */
    private void convertParameterMatchConditions(final CustomLoggerDefinition def) {
        final boolean n = AgentFlags.toggle;
        final POJOMethodDefinition pd = def.getDefinition();
        if (pd.getMatchConditions() != null && pd.getMatchConditions().length > 0) {
            CustomLoggerHookConfigurer.logger.warn(CustomLoggerHookConfigurer.decodedStrings[11]);
            if (!n) {
                return;
            }
        }
        final String[] paramTypes = pd.getMethodParameterTypes();
        // A null or empty parameter array returns before any splitting, leaving the definition
        // unchanged.
        if (paramTypes == null || paramTypes.length <= 0) {
            return;
        }
        // Holds the bare type per position. An entry that has neither one nor three parts is only
        // logged, and its slot in names stays unset.
        final String[] names = new String[paramTypes.length];
        List<MethodInvocationDataMatchCondition> conditionList = null;
        int i = 0;
        while (i < paramTypes.length) {
            // String.split takes decodedStrings[14] as a regular expression and drops trailing
            // empty parts, which affects how many parts an entry yields.
            final String[] types = paramTypes[i].split(CustomLoggerHookConfigurer.decodedStrings[14]);
            // Worked example: ["A", "B<sep>X<sep>Y"] gives names ["A","B"] and one condition whose
            // gatherer reads position 1 and whose StringMatch is built from "X" and "Y".
            if (types.length == 3) {
                names[i] = types[0];
                if (conditionList == null) {
                    conditionList = new ArrayList<MethodInvocationDataMatchCondition>();
                }
                final MethodInvocationDataMatchCondition condition = new MethodInvocationDataMatchCondition();
                final MethodInvocationDataGathererConfig dataGatherer = new MethodInvocationDataGathererConfig();
                dataGatherer.setGathererType(CustomLoggerHookConfigurer.decodedStrings[13]);
                // The position is the parameter's index, so the condition reads the same argument
                // whose type string it was parsed from.
                dataGatherer.setPosition(i);
                dataGatherer.setObjectDataTransformer(new ObjectDataTransformer(CustomLoggerHookConfigurer.decodedStrings[10], (String[])null));
                condition.setMethodDataGathererConfig(dataGatherer);
                // The second and third parts go straight into the two-string StringMatch
                // constructor, in that order.
                condition.setMatch(new StringMatch(types[1], types[2]));
                conditionList.add(condition);
                // With the toggle snapshot true, control falls through instead. A three-part entry
                // then reaches the error log and the loop stops.
                if (!n) {
                    ++i;
                    continue;
                }
            }
            // An entry without the separator splits to one part and is kept whole as the type
            // name.
            if (types.length == 1) {
                names[i] = paramTypes[i];
                if (!n) {
                    ++i;
                    continue;
                }
            }
            // Reached for part counts other than one or three, for example two parts, which is
            // neither a bare type nor a full triple.
            CustomLoggerHookConfigurer.logger.error(CustomLoggerHookConfigurer.decodedStrings[12] + paramTypes[i]);
            ++i;
            if (n) {
                break;
            }
        }
        // Nothing is written back unless some entry produced a condition, so a list of only bare
        // types leaves the definition exactly as it was.
        if (conditionList != null) {
            pd.setMatchConditions(conditionList.toArray(new MethodInvocationDataMatchCondition[0]));
            pd.setMethodParameterTypes(names);
        }
    }
    
    /**
     * Adds four ClassMatchRule bindings for classes matching namePredicate, each in the
     * three-argument MethodSignature form. ENTRY_METHOD and EXIT_METHOD with parameters [1,4] go
     * to entryHookClass, and the same two names with only [1] go to exitHookClass. It only adds to
     * exitHookRegistry; the caller applies.
     */
    private void addMatcherBindings(final StringMatch namePredicate, final Class<? extends MatcherBaseHook> entryHookClass, final Class<? extends MatcherExitHook> exitHookClass) {
        final ClassMatchRule rule1 = new ClassMatchRule(namePredicate, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, CustomLoggerHookConfigurer.decodedStrings[8], new String[] { CustomLoggerHookConfigurer.decodedStrings[1], CustomLoggerHookConfigurer.decodedStrings[4] }));
        // The raw casts let a typed hook class be passed to the InterceptorBinding constructor.
        final InterceptorBinding binding = new InterceptorBinding((InterceptorRule)rule1, (Class)entryHookClass);
        this.exitHookRegistry.addBinding(binding);
        final ClassMatchRule rule2 = new ClassMatchRule(namePredicate, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, CustomLoggerHookConfigurer.decodedStrings[8], new String[] { CustomLoggerHookConfigurer.decodedStrings[1], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding2 = new InterceptorBinding((InterceptorRule)rule2, (Class)entryHookClass);
        this.exitHookRegistry.addBinding(binding2);
        final ClassMatchRule rule3 = new ClassMatchRule(namePredicate, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, CustomLoggerHookConfigurer.decodedStrings[8], new String[] { CustomLoggerHookConfigurer.decodedStrings[1] }));
        final InterceptorBinding binding3 = new InterceptorBinding((InterceptorRule)rule3, (Class)exitHookClass);
        this.exitHookRegistry.addBinding(binding3);
        final ClassMatchRule rule4 = new ClassMatchRule(namePredicate, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, CustomLoggerHookConfigurer.decodedStrings[8], new String[] { CustomLoggerHookConfigurer.decodedStrings[1] }));
        final InterceptorBinding binding4 = new InterceptorBinding((InterceptorRule)rule4, (Class)exitHookClass);
        this.exitHookRegistry.addBinding(binding4);
    }
    
    /**
     * Adds 24 ClassMatchRule3 bindings on LOG_TYPE, 12 for ENTRY_METHOD and 12 for EXIT_METHOD.
     * For each name, six parameter lists go to Log4j2LoggerMessageInterceptor: [SIG,MSG], [SIG,1],
     * [SIG,2], [MSG], [1] and [2]. The same six with decodedStrings[4] appended go to
     * ErrorLoggerPostHook. It is public but only adds; it takes effect when the session is
     * applied.
     */
    public void addLogTypeBindings() {
        final boolean n = AgentFlags.toggle;
        final ClassMatchRule3 rule1 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.LOG_MESSAGE }));
        final InterceptorBinding binding1 = new InterceptorBinding(rule1, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding1);
        final ClassMatchRule3 rule2 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.decodedStrings[1] }));
        final InterceptorBinding binding2 = new InterceptorBinding(rule2, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding2);
        final ClassMatchRule3 rule3 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.decodedStrings[2] }));
        final InterceptorBinding binding3 = new InterceptorBinding(rule3, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding3);
        final ClassMatchRule3 rule4 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_MESSAGE }));
        final InterceptorBinding binding4 = new InterceptorBinding(rule4, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding4);
        final ClassMatchRule3 rule5 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[1] }));
        final InterceptorBinding binding5 = new InterceptorBinding(rule5, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding5);
        final ClassMatchRule3 rule6 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2] }));
        final InterceptorBinding binding6 = new InterceptorBinding(rule6, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding6);
        // From here the six lists repeat with decodedStrings[4] added at the end and are bound to
        // ErrorLoggerPostHook instead.
        final ClassMatchRule3 rule7 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.LOG_MESSAGE, CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding7 = new InterceptorBinding(rule7, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding7);
        final ClassMatchRule3 rule8 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.decodedStrings[1], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding8 = new InterceptorBinding(rule8, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding8);
        final ClassMatchRule3 rule9 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding9 = new InterceptorBinding(rule9, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding9);
        final ClassMatchRule3 rule10 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_MESSAGE, CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding10 = new InterceptorBinding(rule10, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding10);
        final ClassMatchRule3 rule11 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[1], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding11 = new InterceptorBinding(rule11, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding11);
        final ClassMatchRule3 rule12 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.ENTRY_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding12 = new InterceptorBinding(rule12, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding12);
        // The same twelve bindings again, now for EXIT_METHOD, in the same order and with the same
        // split between the two interceptors.
        final ClassMatchRule3 rule13 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.LOG_MESSAGE }));
        final InterceptorBinding binding13 = new InterceptorBinding(rule13, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding13);
        final ClassMatchRule3 rule14 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.decodedStrings[1] }));
        final InterceptorBinding binding14 = new InterceptorBinding(rule14, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding14);
        final ClassMatchRule3 rule15 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.decodedStrings[2] }));
        final InterceptorBinding binding15 = new InterceptorBinding(rule15, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding15);
        final ClassMatchRule3 rule16 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_MESSAGE }));
        final InterceptorBinding binding16 = new InterceptorBinding(rule16, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding16);
        final ClassMatchRule3 rule17 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[1] }));
        final InterceptorBinding binding17 = new InterceptorBinding(rule17, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding17);
        final ClassMatchRule3 rule18 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2] }));
        final InterceptorBinding binding18 = new InterceptorBinding(rule18, Log4j2LoggerMessageInterceptor.class);
        this.exitHookRegistry.addBinding(binding18);
        final ClassMatchRule3 rule19 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.LOG_MESSAGE, CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding19 = new InterceptorBinding(rule19, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding19);
        final ClassMatchRule3 rule20 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.decodedStrings[1], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding20 = new InterceptorBinding(rule20, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding20);
        final ClassMatchRule3 rule21 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_SIGNATURE, CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding21 = new InterceptorBinding(rule21, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding21);
        final ClassMatchRule3 rule22 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.LOG_MESSAGE, CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding22 = new InterceptorBinding(rule22, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding22);
        final ClassMatchRule3 rule23 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[1], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding23 = new InterceptorBinding(rule23, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding23);
        final ClassMatchRule3 rule24 = new ClassMatchRule3(CustomLoggerHookConfigurer.LOG_TYPE, new MethodSignature(CustomLoggerHookConfigurer.EXIT_METHOD, new String[] { CustomLoggerHookConfigurer.decodedStrings[2], CustomLoggerHookConfigurer.decodedStrings[4] }));
        final InterceptorBinding binding24 = new InterceptorBinding(rule24, ErrorLoggerPostHook.class);
        this.exitHookRegistry.addBinding(binding24);
        // With the toggle snapshot true, the shared counter is raised; the constructor reads that
        // counter when deciding whether to flip the toggle.
        if (n) {
            AgentFlags.counter++;
        }
    }
    
    /**
     * The path argument is ignored; only a change to the property named by decodedStrings[7] is
     * handled. The parsed value is compared with the current flag, and the interface bindings are
     * rebuilt only when it differs.
     */
    public void servicePropertyChanged(final String path, final String name, final String newValue) {
        if (CustomLoggerHookConfigurer.decodedStrings[7].equals(name)) {
            // Passes the current flag as the second argument, so the result is compared against
            // the value already in force.
            final boolean b = StringUtils.toBoolean(newValue, this.enabled);
            if (b != this.enabled) {
                this.enabled = b;
                // During premain the flag is still stored, and the next refreshInterfaceBindings
                // call, as made by registerHooks, picks it up.
                if (!this.bootExtension.isInPreMain()) {
                    this.refreshInterfaceBindings();
                }
            }
        }
    }
    
    static {
        // Each constant is produced by passing its literal through prepareChars and then decode.
        // The table is published to decodedStrings only after all twenty entries are set.
        final String[] strings = new String[20];
        ENTRY_PREFIX = decode(prepareChars(""));
        EXIT_METHOD = decode(prepareChars(""));
        ERROR_PREFIX = decode(prepareChars(""));
        PREFIX = decode(prepareChars(""));
        LOGGER_CLASS = decode(prepareChars(""));
        LOG_NAME = decode(prepareChars(""));
        LOG_MESSAGE = decode(prepareChars(""));
        INTERFACE_NAME = decode(prepareChars(""));
        CLASS_PREFIX = decode(prepareChars(""));
        LOG_METHOD = decode(prepareChars(""));
        LOG_TYPE = decode(prepareChars(""));
        LOG_SIGNATURE = decode(prepareChars(""));
        ENTRY_METHOD = decode(prepareChars(""));
        ERROR_METHOD = decode(prepareChars(""));
        ARGS_NAME = decode(prepareChars(""));
        strings[0] = decode(prepareChars(""));
        strings[1] = decode(prepareChars(""));
        strings[2] = decode(prepareChars(""));
        strings[3] = decode(prepareChars(""));
        strings[4] = decode(prepareChars(""));
        strings[5] = decode(prepareChars(""));
        strings[6] = decode(prepareChars(""));
        strings[7] = decode(prepareChars(""));
        strings[8] = decode(prepareChars(""));
        strings[9] = decode(prepareChars(""));
        strings[10] = decode(prepareChars(""));
        strings[11] = decode(prepareChars(""));
        strings[12] = decode(prepareChars(""));
        strings[13] = decode(prepareChars(""));
        strings[14] = decode(prepareChars(""));
        strings[15] = decode(prepareChars(""));
        strings[16] = decode(prepareChars(""));
        strings[17] = decode(prepareChars(""));
        strings[18] = decode(prepareChars(""));
        strings[19] = decode(prepareChars(""));
        decodedStrings = strings;
        // The logger is created last, so decode and prepareChars must not log while this block
        // runs.
        logger = Logger.getLogger(decode(prepareChars("")));
    }

    // Single-character inputs get an extra XOR before the keyed pass.
    private static char[] prepareChars(final String s) {
        // toCharArray returns a new array, so the XOR steps here and in decode never touch the
        // source string.
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // For a one-character input the character is XORed with 0x79 here. decode then XORs it
            // with 42, since index 0 uses that key.
            chars[0] ^= 0x79;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key and interns the result.
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters: index 7 gives 7 % 5 = 2 and key 123, and
            // index 10 gives 0 and key 42.
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 121;
                    break;
            }
            // Every key is below 128, so only the low seven bits of each character can change.
            // Running decode twice on the same array restores its input.
            chars[i] = (char)(chars[i] ^ key);
        }
        // intern returns the canonical instance, so equal constants built here share one String
        // object.
        return new String(chars).intern();
    }
}
