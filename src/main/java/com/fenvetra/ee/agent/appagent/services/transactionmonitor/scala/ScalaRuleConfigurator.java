/*
 * Collects the Play and Akka interceptor bindings into one shared instrumentation session and puts
 * them in force alongside two registries of match points. The constructor prepares a separate
 * servlet-rule session and two MatchPointRegistrar objects. apply then runs a fixed order of
 * steps: class matchers, the shared session's bindings and its commit, the split rule, the servlet
 * session's commit, then both registries. Every rule takes its names from the strings table by
 * index.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ScalaTransactionDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationRuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.MatchPointDetails;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Registers the instrumentation rules for the Play framework.
 */
public class ScalaRuleConfigurator {
    /**
     * Used only at apply, when committing the servlet rules. The sessions and registrars get the
     * logger passed to the constructor instead.
     */
    private static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Holds ScalaTransactionDefinitions.MATCH_POINTS, while the next field holds
     * PlayTransactionDefinitions.MATCH_POINTS. apply registers them in that order, as its last
     * step.
     */
    private final MatchPointRegistrar firstRegistrar;
    private final MatchPointRegistrar secondRegistrar;
    private final AgentContext context;
    private final PlayServletRules servletRules;
    /**
     * The shared session: registerControllerRules opens it, each register*Rules method adds to it,
     * and unregister commits it.
     */
    private final InstrumentationSession registrar;
    /**
     * Only decides whether registerSplitRule adds its binding.
     */
    private final ScalaSupport options;
    /**
     * Names for the match rules, read by fixed index. Each entry is decoded once, in array order,
     * when the class initializes. Moving an entry changes which rule gets which name.
     */
    private static final String[] strings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    /**
     * servletRules.init runs here, so the servlet session is already open and holds its binding
     * before apply. It is committed only in apply.
     */
    public ScalaRuleConfigurator(Logger logger, AgentContext context, ScalaSupport options) {
        this.servletRules = new PlayServletRules(logger, context);
        this.servletRules.init();
        this.context = context;
        this.firstRegistrar = new MatchPointRegistrar(logger, context, ScalaTransactionDefinitions.MATCH_POINTS);
        this.secondRegistrar = new MatchPointRegistrar(logger, context, PlayTransactionDefinitions.MATCH_POINTS);
        this.registrar = new InstrumentationSession(logger, context);
        this.options = options;
    }

    public void apply() {
        // The class matchers go into the context before any binding is added.
        this.context.getClassMatchers().addAll(ScalaTransactionDefinitions.SETTINGS);

        registerPlayRules();
        // Commits the shared session. registerPlayRules must run first, because its first step is
        // the one that opens the session.
        unregister();
        registerSplitRule();
        servletRules.register(logger);

        // The two registries go last, after the commits of both sessions.
        this.firstRegistrar.register();
        this.secondRegistrar.register();
    }

    /**
     * Controller, then action, then HTTP rules. The controller step must come first, since it
     * opens the session that the other steps add to.
     */
    private void registerPlayRules() {
        registerControllerRules();
        registerActionRules();
        registerHttpRules();
    }

    private void registerControllerRules() {
        // Opens the shared session that every later register*Rules step adds to.
        MessageDestination.register(this.registrar);

        // Each rule pairs one string with an exact EQUALS match on another; here indexes 13 and 14
        // select where PlayEntryPointHandler applies.
        ClassMatchRule nameMatchRule = new ClassMatchRule(strings[13], new StringMatch(StringMatchType.EQUALS, strings[14]));
        InterceptorBinding intrConfig = new InterceptorBinding(nameMatchRule, PlayEntryPointHandler.class);
        this.registrar.addInterceptor(intrConfig);
    }

    private void registerActionRules() {
        ClassMatchRule nameMatchRule = new ClassMatchRule(strings[23], new StringMatch(StringMatchType.EQUALS, strings[24]));
        InterceptorBinding intrConfig = new InterceptorBinding(nameMatchRule, AkkaExitPointHandler.class);
        this.registrar.addInterceptor(intrConfig);

        // After its own binding, this method also adds the result and filter rules, so
        // registerPlayRules reaches them through it.
        registerResultRules();
        registerFilterRules();
    }

    private void registerResultRules() {
        // Index 9 is also the exact match of the first filter rule.
        ClassMatchRule nameMatchRule = new ClassMatchRule(strings[11], new StringMatch(StringMatchType.EQUALS, strings[9]));
        InterceptorBinding intrConfig = new InterceptorBinding(nameMatchRule, Akka210RemoteProtocolTransactionDecorator.class);
        this.registrar.addInterceptor(intrConfig);

        nameMatchRule = new ClassMatchRule(strings[12], new StringMatch(StringMatchType.EQUALS, strings[8]));
        intrConfig = new InterceptorBinding(nameMatchRule, Akka210CorrelationInterceptor.class);
        this.registrar.addInterceptor(intrConfig);

        // Index 8 serves two rules, so Akka210CorrelationInterceptor is bound twice, under the
        // names at indexes 12 and 10.
        nameMatchRule = new ClassMatchRule(strings[10], new StringMatch(StringMatchType.EQUALS, strings[8]));
        intrConfig = new InterceptorBinding(nameMatchRule, Akka210CorrelationInterceptor.class);
        this.registrar.addInterceptor(intrConfig);
    }

    private void registerFilterRules() {
        ClassMatchRule nameMatchRule = new ClassMatchRule(strings[17], new StringMatch(StringMatchType.EQUALS, strings[9]));
        InterceptorBinding intrConfig = new InterceptorBinding(nameMatchRule, ReflectiveClassInterceptor.class);
        this.registrar.addInterceptor(intrConfig);

        nameMatchRule = new ClassMatchRule(strings[18], new StringMatch(StringMatchType.EQUALS, strings[19]));
        // Built here but added only after the MarkerStateInterceptor binding, so the session
        // receives those two in that order.
        InterceptorBinding intrConfig1 = new InterceptorBinding(nameMatchRule, Akka220HeaderPropagator.class);

        nameMatchRule = new ClassMatchRule(strings[22], new StringMatch(StringMatchType.EQUALS, strings[21]));
        intrConfig = new InterceptorBinding(nameMatchRule, MarkerStateInterceptor.class);
        this.registrar.addInterceptor(intrConfig);

        this.registrar.addInterceptor(intrConfig1);

        nameMatchRule = new ClassMatchRule(strings[20], new StringMatch(StringMatchType.EQUALS, strings[16]));
        intrConfig = new InterceptorBinding(nameMatchRule, PlayFilterInterceptor.class);
        // The only binding in this class given a rule set through setRuleSet: an enabled
        // InstrumentationRuleSet for PlayFilterInterceptor.
        InstrumentationRuleSet rs = new InstrumentationRuleSet();
        rs.setEnabled(true);
        intrConfig.setRuleSet(rs);
        this.registrar.addInterceptor(intrConfig);
    }

    private void registerHttpRules() {
        // Five rules share the name at index 7 and differ only in the exact match: indexes 2, 5,
        // 6, 4 and 0. Each one binds ScalaInstrumentationDisablingInterceptor.
        ClassMatchRule nameMatchRule = new ClassMatchRule(strings[7], new StringMatch(StringMatchType.EQUALS, strings[2]));
        InterceptorBinding intrConfig = new InterceptorBinding(nameMatchRule, ScalaInstrumentationDisablingInterceptor.class);
        this.registrar.addInterceptor(intrConfig);

        nameMatchRule = new ClassMatchRule(strings[7], new StringMatch(StringMatchType.EQUALS, strings[5]));
        intrConfig = new InterceptorBinding(nameMatchRule, ScalaInstrumentationDisablingInterceptor.class);
        this.registrar.addInterceptor(intrConfig);

        nameMatchRule = new ClassMatchRule(strings[7], new StringMatch(StringMatchType.EQUALS, strings[6]));
        intrConfig = new InterceptorBinding(nameMatchRule, ScalaInstrumentationDisablingInterceptor.class);
        this.registrar.addInterceptor(intrConfig);

        nameMatchRule = new ClassMatchRule(strings[7], new StringMatch(StringMatchType.EQUALS, strings[4]));
        intrConfig = new InterceptorBinding(nameMatchRule, ScalaInstrumentationDisablingInterceptor.class);
        this.registrar.addInterceptor(intrConfig);

        nameMatchRule = new ClassMatchRule(strings[7], new StringMatch(StringMatchType.EQUALS, strings[0]));
        intrConfig = new InterceptorBinding(nameMatchRule, ScalaInstrumentationDisablingInterceptor.class);
        this.registrar.addInterceptor(intrConfig);

        // The sixth disabling rule is built differently: a method-name rule matching index 1
        // exactly, under a class rule whose name only has to start with the string at index 3.
        BaseInterceptor nameMatchRule2 = InstrumentationRuleFactory.forMethodName(new StringMatch(StringMatchType.EQUALS, strings[1]));
        ClassMatchRule rule = new ClassMatchRule(new StringMatch(StringMatchType.STARTSWITH, strings[3]), nameMatchRule2);
        intrConfig = new InterceptorBinding(rule, ScalaInstrumentationDisablingInterceptor.class);
        this.registrar.addInterceptor(intrConfig);
    }

    private void unregister() {
        // MessageDestination logs a failed commit under its own name and does not throw.
        MessageDestination.unregister(this.registrar);
    }

    @Deprecated
    private void registerSplitRule() {
        // With options disabled, no split binding is added at all.
        if (!options.isEnabled()) {
            return;
        }
        SplitConfig split = new SplitConfig();
        split.setSplitOperationType(8);
        // The split goes on a rule that getJavaPlayMatchRule returns already enabled and carrying
        // the servlet class match.
        PlayFrameworkMatchRule rule = PlayFrameworkMatchRule.getJavaPlayMatchRule();
        rule.setSplitConfig(new SplitConfig[]{split});
        CustomMatchPointDefinition definition = new CustomMatchPointDefinition();
        definition.setName(strings[15]);
        definition.setMatchPointRule(rule);
        MatchPointDetails point = new MatchPointDetails(definition);
        // The match point wraps the definition and becomes the interceptor of a binding whose rule
        // set is built with 0, unlike the 1 used in PlayServletRules.
        ServletRuleSet rs = new ServletRuleSet(0);
        InterceptorBinding intrConfig = new InterceptorBinding(rs, PojoEntryPointInterceptor.class);
        intrConfig.setInterceptor(point);
        this.registrar.addInterceptor(intrConfig);
    }

    /**
     * Changes only a one-character input, XORing it with 57, while empty or longer inputs pass
     * through unchanged. Combined with xorDecode's first key of 110, a single character ends up
     * XORed with 87, since 57 ^ 110 = 87.
     */
    private static char[] toXorChars(String v) {
        char[] chars = v.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= (char) 57;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5: 110, 92, 72, 54,
     * then 57. Index 7, for example, takes 7 % 5 = 2 and so key 72. The array passed in is
     * overwritten.
     */
    private static String xorDecode(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; ++i) {
            final char key;
            switch (i % 5) {
                case 0:
                    key = (char) 110;
                    break;
                case 1:
                    key = (char) 92;
                    break;
                case 2:
                    key = (char) 72;
                    break;
                case 3:
                    key = (char) 54;
                    break;
                default:
                    key = (char) 57;
                    break;
            }
            encoded[i] ^= key;
        }
        // Interned, so equal decoded names share one String instance.
        return new String(encoded).intern();
    }
}
