/*
 * Turns transaction match-point definitions into instrumentation rules that bind POJO entry-point
 * interceptors to matching classes and methods. init creates the InstrumentationSession and stores
 * the match-point and service-endpoint configs. The update methods only replace those configs, so
 * nothing changes until refresh runs. refresh opens a batch and lets registerDefinitions pass each
 * group of definitions to registerDefinition, which builds one class matcher per method pattern
 * using createStringMatcher. registerMatcher then adds each binding to the session before the
 * batch commits. Afterwards refresh binds both interceptor classes by name in the registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentRuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomMatchPointInterceptor extends MatchPointHandler
{
    private static final Logger logger;

    /**
     * Log texts used by index further down; each entry is restored by decodeString when the class
     * loads.
     */
    private static final String[] messages = {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };

    static {
        logger = Logger.getLogger(decodeString(xorChars("")));
    }

    /**
     * Volatile because updateMatchPoints may replace it from another thread while refresh reads
     * it.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;

    /**
     * May be null; registerDefinitions then skips the service-endpoint group.
     */
    private volatile ServiceEndpointConfig serviceEndpoints;

    /**
     * Stays null until init, and refresh returns at once while it is null.
     */
    private InstrumentationSession ruleEngine;

    /**
     * Takes no action; configuration reaches this class only through init and the update methods.
     */
    public void configure(com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData configProps,
        IConfigManager configMgr)
    {
    }

    /**
     * Must run before refresh can do anything; it stores state but registers no rules itself.
     */
    public void init(AgentContext bciEngineService, SnapshotService snapshotService,
        TransactionMatchPointConfig matchPointConfig, ServiceEndpointConfig serviceEndpoints)
    {
        this.ruleEngine = new InstrumentationSession(logger, bciEngineService);
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpoints = serviceEndpoints;
    }

    /**
     * Only stores the new config; the rules change at the next refresh.
     */
    public void updateMatchPoints(TransactionMatchPointConfig matchPointConfig)
    {
        this.matchPointConfig = matchPointConfig;
    }

    /**
     * Like updateMatchPoints, this takes effect only at the next refresh.
     */
    public void updateServiceEndpoints(ServiceEndpointConfig serviceEndpoints)
    {
        this.serviceEndpoints = serviceEndpoints;
    }

    public void refresh()
    {
        if (ruleEngine == null) {
            return; // not started yet: init binds the rules in force
        }
        // The batch lets every rule added by registerMatcher apply together at commitBatch. An
        // InstrumentationException from beginBatch, registration or commit is logged, and refresh
        // still goes on to bind the interceptor classes.
        try {
            ruleEngine.beginBatch();
            registerDefinitions();
            ruleEngine.commitBatch();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() +
                messages[2]);
        }

        // Registers the two classes registerMatcher can bind, each under its own class name,
        // whether or not the batch succeeded.
        InterceptorClassRegistryBoot.bindClass(PojoEntryPointInterceptor.class.getName(),
            PojoEntryPointInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(LocalPojoEntryPoint.class.getName(),
            LocalPojoEntryPoint.class);
    }

    /**
     * Registers up to four groups in order: local definitions when the config is disabled, then
     * every custom definition, then the excluded match points of enabled service endpoints as
     * transaction-discovery rules, and finally the error match points as error rules.
     */
    private void registerDefinitions()
    {
        // When AgentRuntimeFlags.matchPointFlag is set, each loop in this method stops after its
        // first definition.
        boolean nestedBreak = AgentRuntimeFlags.matchPointFlag;
        boolean registerAllDefinitions = true;
        if (!matchPointConfig.isEnabled()) {
            if (logger.isInfoEnabled()) {
                logger.info(messages[5]);
            }
            // Counts only the local definitions, for the info line that follows the loop.
            int totalLocalRulesRegistered = 0;
            final boolean isTxnDiscoveryRule = false;
            final boolean isErrorRule = false;

            for (CustomMatchPointDefinition matchPointDef : (ArrayList<CustomMatchPointDefinition>) (ArrayList) matchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                if (matchPointDef.isLocalToAgent()) {
                    registerDefinition(matchPointDef, isTxnDiscoveryRule, isErrorRule);
                    ++totalLocalRulesRegistered;
                }
                if (nestedBreak) break;
            }
            if (logger.isInfoEnabled()) {
                logger.info(messages[7] + totalLocalRulesRegistered
                    + messages[6]);
            }
            // Without the flag, the full pass below is skipped, so a disabled config registers
            // only its local definitions.
            if (!nestedBreak) {
                registerAllDefinitions = false;
            }
        }
        if (registerAllDefinitions) {
            if (logger.isInfoEnabled()) {
                logger.info(messages[8] + matchPointConfig.getCustomMatchPointDefinitionsAsArrayList().size()
                    + "");
                logger.info(matchPointConfig.getCustomDefinitions());

            }
            final boolean isTxnDiscoveryRule = false;
            final boolean isErrorRule = false;
            for (CustomMatchPointDefinition matchPointDef : (ArrayList<CustomMatchPointDefinition>) (ArrayList) matchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                registerDefinition(matchPointDef, isTxnDiscoveryRule, isErrorRule);
                if (nestedBreak) break;
            }
        }
        // A null endpoint config, or one with no enabled rule, skips this group.
        if (null != serviceEndpoints && serviceEndpoints.isAnyRuleEnabled()) {
            final boolean isTxnDiscoveryRule = true;
            final boolean isErrorRule = false;
            Iterator iterator = serviceEndpoints.getExcludedMatchPoints().iterator();
            while (iterator.hasNext()) {
                registerDefinition((CustomMatchPointDefinition) iterator.next(), isTxnDiscoveryRule, isErrorRule);
                if (nestedBreak) break;
            }
        }
        // Error definitions come from the inherited error config and go through the same path,
        // flagged isErrorRule.
        if (isErrorDetectionEnabled()) {
            final boolean isTxnDiscoveryRule = false;
            final boolean isErrorRule = true;
            for (CustomMatchPointDefinition matchPointDef : (ArrayList<CustomMatchPointDefinition>) (ArrayList) getErrorMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList()) {
                registerDefinition(matchPointDef, isTxnDiscoveryRule, isErrorRule);
                if (nestedBreak) break;
            }
        }
    }

    /**
     * The rule must be a POJOMatchRule, or the cast throws ClassCastException; a disabled rule is
     * logged and registers nothing. Each method pattern gets its own matcher over the same class
     * match. For example, one class pattern with method patterns a and b gives two bindings.
     */
    private void registerDefinition(final CustomMatchPointDefinition matchPointDef, final boolean isTransactionRule, boolean isErrorRule)
    {
        boolean nestedBreak = AgentRuntimeFlags.matchPointFlag;
        final POJOMatchRule matchRule = (POJOMatchRule) matchPointDef.getMatchPointRule();
        if (!matchRule.isEnabled()) {
            logger.info(messages[4] + matchRule);
            return;
        }

        POJOMatchType rootType = matchRule.getMatchClassType();
        if (logger.isDebugEnabled()) {
            logger.debug(messages[3] + rootType + "");
        }
        StringMatch[] methodMatchNames = matchRule.getMethodMatch();
        for (StringMatch stringMatch : methodMatchNames) {
            ClassMatchRule ruleMatcher = null;

            // Each POJOMatchType case builds its own matcher class from the same class match. A
            // type with no case leaves ruleMatcher null, so that method pattern is skipped.
            switch (rootType) {
            case MATCHES_CLASS:
                ruleMatcher = new ClassMatchRule(matchRule.getClassMatch());
                break;
            case IMPLEMENTS_INTERFACE:
                ruleMatcher = new ClassMatchRule4(matchRule.getClassMatch());
                break;
            case INHERITS_FROM_CLASS:
                ruleMatcher = new ClassMatchRule3(matchRule.getClassMatch());
                break;
            case HAS_CLASS_ANNOTATION:
                ruleMatcher = new AnnotationClassMatcher(matchRule.getClassMatch());
                break;
            default:
                break;
            }
            // With matchPointFlag set, the matcher is dropped and the loop ends after the first
            // pattern, so nothing is registered.
            if (nestedBreak) {
                ruleMatcher = null;
            }

            if (ruleMatcher != null) {
                BaseInterceptor methodMatcher = createStringMatcher(stringMatch);
                ruleMatcher.setMethodMatcher(methodMatcher);
                registerMatcher(ruleMatcher, matchRule.getClassMatch().getMatchPattern(), matchPointDef, isTransactionRule, isErrorRule);
            }
            if (nestedBreak) break;
        }
    }

    /**
     * An EQUALS pattern that passes the contains checks is parsed as a method signature; any other
     * pattern goes to forMethodName. The pattern needs '(' before ')', or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static BaseInterceptor createStringMatcher(
        StringMatch stringMatch)
    {
        boolean nestedBreak = AgentRuntimeFlags.matchPointFlag;

        if (stringMatch.getMatchType() == StringMatchType.EQUALS &&
            stringMatch.getMatchPattern().contains("") &&
            stringMatch.getMatchPattern().contains("")) {
            // Trimming first keeps surrounding blanks out of the name. For example, "  run(int) "
            // becomes "run(int)", which gives the name "run" and the parameter text "int".
            String matchPattern = stringMatch.getMatchPattern().trim();
            int indexOfLeftParen = matchPattern.indexOf('(');
            // lastIndexOf takes the final ')', so any parentheses inside the parameter text stay
            // in it.
            int indexOfRightParen = matchPattern.lastIndexOf(')');
            String name = matchPattern.substring(0, indexOfLeftParen).trim();

            MethodSignature methodSignature = new MethodSignature(name, new String[] {});

            String parameterTypes =
                matchPattern.substring(indexOfLeftParen + 1, indexOfRightParen);

            String[] parameterTypesArray = parameterTypes.split("");
            for (String parameterType : parameterTypesArray) {
                parameterType = parameterType.trim();
                // empty entries carry no parameter type
                if (!parameterType.equals("")) {
                    methodSignature.addParameterType(parameterType);
                }
                if (nestedBreak) {
                    break;
                }
            }

            // The signature-based interceptor matches on the name together with the collected
            // parameter types.
            return InstrumentationRuleFactory.createInterceptor(methodSignature);
        }
        return InstrumentationRuleFactory.forMethodName(stringMatch);
    }

    /**
     * Local definitions bind LocalPojoEntryPoint and all others bind PojoEntryPointInterceptor.
     * The MatchPointDetails carries the definition and its transaction and error flags along with
     * the binding.
     */
    private InterceptorBinding registerMatcher(ClassMatchRule ruleMatcher, String classMatchPattern, CustomMatchPointDefinition matchPointDef,
        boolean isTransactionRule, boolean isErrorRule)
    {
        Class interceptorClass = (matchPointDef.isLocalToAgent()) ? LocalPojoEntryPoint.class
            : PojoEntryPointInterceptor.class;

        InterceptorBinding rule = new InterceptorBinding(ruleMatcher, interceptorClass);
        MatchPointDetails ruleDetails =
            new MatchPointDetails(matchPointDef);
        ruleDetails.setTransactionRule(isTransactionRule);
        ruleDetails.setErrorRule(isErrorRule);
        rule.setInterceptor(ruleDetails);
        try {
            // Any Throwable is logged with the matcher and class pattern, so one rule that fails
            // does not stop the others from registering.
            ruleEngine.addRule(rule);
        } catch (Throwable t) {
            logger.warn(messages[1] + ruleMatcher + messages[0] +
                classMatchPattern, t);
        }
        return rule;
    }

    /**
     * A one-character input has that character XORed with a fixed key; any other input is returned
     * unchanged for decodeString.
     */
    private static char[] xorChars(String val) {
        final char[] chars = val.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x6f;
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(final char[] s) {
        for (int index = 0, length = s.length; length > index; ++index) s[index] ^= index % 5 == 0 ? 0x77 : index % 5 == 1 ? 0x9 : index % 5 == 2 ? 0x55 : index % 5 == 3 ? 0x39 : 0x6f;
        return new String(s).intern();
    }



}
