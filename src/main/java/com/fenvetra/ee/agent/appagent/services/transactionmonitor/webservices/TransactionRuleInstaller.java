/*
 * Registers web-service instrumentation rules within one InstrumentationSession. The constructor
 * binds the two interceptor classes by name in InterceptorClassRegistryBoot, so the bindings
 * created later can refer to them. install() then begins the session and adds two bindings to
 * WebServiceOperationInterceptor and two to WebServiceMethodExitCallInterceptor. It also adds six
 * exact-name class matchers, one for each of the four rule names plus primaryMatch and
 * secondaryMatch, and then commits. Each ClassMatchRule pairs a rule name with an EQUALS match on
 * typeMatch.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionRuleInstaller {
    private static final Logger log;
    public static final String firstRuleName;
    public static final String secondRuleName;
    public static final String entryRuleName;
    public static final String exitRuleName;
    public static final String primaryMatch;
    public static final String secondaryMatch;
    public static final String typeMatch;
    /**
     * Shared with the session; its class-matcher list is changed directly by the register methods.
     */
    private final AgentContext bindingContext;
    /**
     * Created with the same logger and context, so the session and the direct matcher additions
     * act on one context.
     */
    private final InstrumentationSession instrumenter;
    private static final String errorSuffix;

    static {
        errorSuffix = decode(unmask(""));
        exitRuleName = decode(unmask(""));
        secondRuleName = decode(unmask(""));
        primaryMatch = decode(unmask(""));
        entryRuleName = decode(unmask(""));
        secondaryMatch = decode(unmask(""));
        firstRuleName = decode(unmask(""));
        typeMatch = decode(unmask(""));
        log = Logger.getLogger(decode(unmask("")));
    }

    public TransactionRuleInstaller(AgentContext bindingContext, SnapshotService snapshotService) {
        boolean flag = AgentFlags.secondarySwitch;
        this.bindingContext = bindingContext;
        instrumenter = new InstrumentationSession(log, bindingContext);
        // Binding by class name here, before install, lets the bindings added during install find
        // these classes.
        InterceptorClassRegistryBoot.bindClass(WebServiceOperationInterceptor.class.getName(), WebServiceOperationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebServiceMethodExitCallInterceptor.class.getName(), WebServiceMethodExitCallInterceptor.class);
        if (AgentFlags.switchCount != 0) {
            AgentFlags.secondarySwitch = !flag;
        }
    }

    public void install() {
        try {
            // begin must come before any addBinding call, and commit after the last one.
            instrumenter.begin();

            registerInterceptorRules();
            registerEntryRules();
            // These matchers go straight into bindingContext rather than through the session, and
            // this method does not remove them if commit is never reached.
            bindingContext.getClassMatchers().add(new ClassNameMatcher(
                    new StringMatch(StringMatchType.EQUALS, primaryMatch)));
            bindingContext.getClassMatchers().add(new ClassNameMatcher(
                    new StringMatch(StringMatchType.EQUALS, secondaryMatch)));

            instrumenter.commit();
        } catch (InstrumentationException e) {
            // An InstrumentationException from begin, any binding or commit is logged with the
            // simple class name and errorSuffix rather than propagated; later steps are skipped.
            e.log(log, getClass().getSimpleName() + errorSuffix);
        }
    }

    /**
     * Both the entry and the exit rule name bind to WebServiceMethodExitCallInterceptor.
     */
    private void registerEntryRules() {
        registerRule(entryRuleName);
        registerRule(exitRuleName);
    }

    /**
     * Pairs the given name with an EQUALS match on typeMatch and binds that rule to the exit-call
     * interceptor. It also adds a class matcher equal to that same name.
     */
    private void registerRule(String methodName) {
        ClassMatchRule classMatchRule = new ClassMatchRule(methodName,
                new StringMatch(StringMatchType.EQUALS, typeMatch));
        InterceptorBinding exitBinding = new InterceptorBinding(classMatchRule,
                WebServiceMethodExitCallInterceptor.class);
        bindingContext.getClassMatchers().add(new ClassNameMatcher(
                new StringMatch(StringMatchType.EQUALS, methodName)));
        instrumenter.addBinding(exitBinding);
    }

    /**
     * Follows the same steps as registerRule for firstRuleName and secondRuleName, but binds them
     * to WebServiceOperationInterceptor.
     */
    private void registerInterceptorRules() {
        ClassMatchRule classMatchRule = new ClassMatchRule(firstRuleName,
                new StringMatch(StringMatchType.EQUALS, typeMatch));
        InterceptorBinding exitBinding = new InterceptorBinding(classMatchRule,
                WebServiceOperationInterceptor.class);
        bindingContext.getClassMatchers().add(new ClassNameMatcher(
                new StringMatch(StringMatchType.EQUALS, firstRuleName)));
        instrumenter.addBinding(exitBinding);

        ClassMatchRule classMatchRule2 = new ClassMatchRule(secondRuleName,
                new StringMatch(StringMatchType.EQUALS, typeMatch));
        InterceptorBinding exitBinding2 = new InterceptorBinding(classMatchRule2,
                WebServiceOperationInterceptor.class);
        bindingContext.getClassMatchers().add(new ClassNameMatcher(
                new StringMatch(StringMatchType.EQUALS, secondRuleName)));
        instrumenter.addBinding(exitBinding2);
    }

    // A single-character constant gets an extra mask before the main XOR pass
    private static char[] unmask(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // One-character constants get this extra XOR; other lengths pass through unchanged.
            chars[0] ^= 0x59;
        }
        return chars;
    }

    // Reverses the five-key XOR masking of the stored constants
    private static String decode(char[] chars) {
        // The key is chosen by position modulo 5, so it repeats every five characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
