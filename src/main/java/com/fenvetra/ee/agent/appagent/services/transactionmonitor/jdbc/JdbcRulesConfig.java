/*
 * Registers bytecode interception rules for JDBC classes with the engine's BciEngineService.
 * registerInterceptors binds one instance of each interceptor class and then, in one registration
 * pass, adds six bindings that send matched methods to JdbcIdentificationInterceptor. The add
 * methods extend the rules later: each first adds the caller's binding in its own update, then
 * registers extra bindings for a named class in a second update. Class names, categories, method
 * names, signatures and log suffixes all come from the decoded stringTable. Every
 * InstrumentationException is logged with a suffix from the table and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

@Deprecated

public class JdbcRulesConfig extends BaseInterceptorRegistrar {
    /**
     * Holds 26 entries, decoded once at class load and addressed only by index below. Each entry
     * passes through toXorChars and then decodeString.
     */
    private static final String[] stringTable = new String[]{
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars("")),
        JdbcRulesConfig.decodeString(toXorChars("")), JdbcRulesConfig.decodeString(toXorChars(""))
    };
    /**
     * The logger name goes through the same two-step decode as the table entries.
     */
    private static final Logger LOGGER = Logger.getLogger(JdbcRulesConfig.decodeString(toXorChars("")));

    public JdbcRulesConfig() {
        // Looks up the BCI engine through the TransactionMonitorAgentService singleton's service
        // context, so that singleton must exist with the service registered before this
        // constructor runs.
        super(LOGGER, (BciEngineService) TransactionMonitorAgentService.getInstance().getServiceContext().getService(BciEngineService.class), true);
    }

    public void registerInterceptors() {
        // Binds twelve interceptor instances before any rules are registered, covering every
        // interceptor class that a binding in this class names.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcIdentificationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new BatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementBindInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementCloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new QueryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PrepareInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcRollbackInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcGetConnectionInterceptor());
        try {
            // All six bindings below belong to one registration pass, which ends at commit. An
            // exception at any step skips the remaining bindings and the commit.
            super.beginRegistration();
            // Bindings come in pairs that share a category. One uses ClassMatchRule3 with a table
            // name, the other uses a ClassMatchRule whose class name CONTAINS a table string. This
            // first pair matches the signature list with extras.
            InterceptorBinding jdbcStatementInterceptor4 = new InterceptorBinding(new ClassMatchRule3(stringTable[4], InstrumentationRuleFactory.fromSignatures(this.buildSignatureListWithExtras())), JdbcIdentificationInterceptor.class);
            jdbcStatementInterceptor4.setCategory(stringTable[1]);
            jdbcStatementInterceptor4.enable();
            super.registerBinding(jdbcStatementInterceptor4);
            InterceptorBinding jdbcStatementInterceptor3 = new InterceptorBinding(new ClassMatchRule(new StringMatch(StringMatchType.CONTAINS, stringTable[0]), InstrumentationRuleFactory.fromSignatures(this.buildSignatureListWithExtras())), JdbcIdentificationInterceptor.class);
            jdbcStatementInterceptor3.setCategory(stringTable[1]);
            jdbcStatementInterceptor3.enable();
            super.registerBinding(jdbcStatementInterceptor3);
            // The second pair, category stringTable[3], uses the plain three-signature list.
            InterceptorBinding jdbcStatementInterceptor2 = new InterceptorBinding(new ClassMatchRule3(stringTable[2], InstrumentationRuleFactory.fromSignatures(this.buildSignatureList())), JdbcIdentificationInterceptor.class);
            jdbcStatementInterceptor2.setCategory(stringTable[3]);
            jdbcStatementInterceptor2.enable();
            super.registerBinding(jdbcStatementInterceptor2);
            InterceptorBinding containsMatchBinding = new InterceptorBinding(new ClassMatchRule(new StringMatch(StringMatchType.CONTAINS, stringTable[5]), InstrumentationRuleFactory.fromSignatures(this.buildSignatureList())), JdbcIdentificationInterceptor.class);
            containsMatchBinding.setCategory(stringTable[3]);
            containsMatchBinding.enable();
            super.registerBinding(containsMatchBinding);
            // The third pair, category stringTable[9], selects methods by name from the INLIST
            // matcher instead of by signature.
            InterceptorBinding jdbcPrepareInterceptor3 = new InterceptorBinding(new ClassMatchRule3(stringTable[7], this.createInListClassMatcher()), JdbcIdentificationInterceptor.class);
            jdbcPrepareInterceptor3.setCategory(stringTable[9]);
            jdbcPrepareInterceptor3.enable();
            super.registerBinding(jdbcPrepareInterceptor3);
            InterceptorBinding jdbcPrepareInterceptor2 = new InterceptorBinding(new ClassMatchRule(new StringMatch(StringMatchType.CONTAINS, stringTable[6]), this.createInListClassMatcher()), JdbcIdentificationInterceptor.class);
            jdbcPrepareInterceptor2.setCategory(stringTable[9]);
            jdbcPrepareInterceptor2.enable();
            super.registerBinding(jdbcPrepareInterceptor2);
            super.commit();
        } catch (InstrumentationException e) {
            // The log message is the runtime simple class name followed by the table suffix for
            // this step.
            e.log(LOGGER, this.getClass().getSimpleName() + stringTable[8]);
        }
    }

    private BaseInterceptor createInListClassMatcher() {
        // Builds a new method-name matcher on each call, matching any name in the list held in
        // stringTable[19].
        return InstrumentationRuleFactory.forMethodName(new StringMatch(StringMatchType.INLIST, stringTable[19]));
    }

    private List<MethodSignature> buildSignatureList() {
        // Three name and descriptor pairs from the table: (15,11), (10,13) and (12,14).
        List<MethodSignature> signatureList = new ArrayList<MethodSignature>();
        signatureList.add(new MethodSignature(stringTable[15], stringTable[11]));
        signatureList.add(new MethodSignature(stringTable[10], stringTable[13]));
        signatureList.add(new MethodSignature(stringTable[12], stringTable[14]));
        return signatureList;
    }

    public void addTargetRule(String className, InterceptorBinding interceptorBinding) {
        // The caller's binding goes in through its own update and commit first. If that fails, the
        // error is logged and the target binding below is still attempted.
        this.addRule(interceptorBinding);
        try {
            super.beginUpdate();
            // Every method of className that matches the plain signatures is routed to
            // PreparedStatementInterceptor.
            super.registerBinding(new InterceptorBinding(new ClassMatchRule(className, InstrumentationRuleFactory.fromSignatures(this.buildSignatureList())), PreparedStatementInterceptor.class));
            super.commit();
        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + stringTable[18]);
        }
    }

    public void addEqualsRules(String className, InterceptorBinding interceptorBinding) {
        // As in addTargetRule, the caller's binding is committed separately before these four.
        this.addRule(interceptorBinding);
        try {
            super.beginUpdate();
            // Each rule below needs an exact method-name match. Names [24] and [23] go to
            // QueryInterceptor, [22] to PrepareInterceptor and [25] to JdbcRollbackInterceptor,
            // all committed together.
            ClassMatchRule executeContainsRule = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, stringTable[24]));
            InterceptorBinding interceptorBinding2 = new InterceptorBinding(executeContainsRule, QueryInterceptor.class);
            super.registerBinding(interceptorBinding2);
            ClassMatchRule execute2ContainsRule = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, stringTable[23]));
            InterceptorBinding interceptorBinding3 = new InterceptorBinding(execute2ContainsRule, QueryInterceptor.class);
            super.registerBinding(interceptorBinding3);
            ClassMatchRule prepareContainsRule = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, stringTable[22]));
            InterceptorBinding interceptorBinding4 = new InterceptorBinding(prepareContainsRule, PrepareInterceptor.class);
            super.registerBinding(interceptorBinding4);
            ClassMatchRule rollbackContainsRule = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, stringTable[25]));
            InterceptorBinding rollbackBinding = new InterceptorBinding(rollbackContainsRule, JdbcRollbackInterceptor.class);
            super.registerBinding(rollbackBinding);
            super.commit();
        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + stringTable[21]);
        }
    }

    @Override
    public void addRule(InterceptorBinding interceptorBinding) {
        try {
            super.beginUpdate();
            super.addRule(interceptorBinding);
            super.commit();
        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + stringTable[17]);
        }
    }

    public void addMethodRule(String className, InterceptorBinding interceptorBinding) {
        this.addRule(interceptorBinding);
        try {
            super.beginUpdate();
            // Routes className's methods that match the extended signature list to
            // JdbcStatementInterceptor.
            super.registerBinding(new InterceptorBinding(new ClassMatchRule(className, InstrumentationRuleFactory.fromSignatures(this.buildSignatureListWithExtras())), JdbcStatementInterceptor.class));
            super.commit();
        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + stringTable[16]);
        }
    }

    private List<MethodSignature> buildSignatureListWithExtras() {
        // The (12,14) signature also accepts the variant stringTable[20]. The other two pairs are
        // expanded by JdbcMatchers.signaturesFor instead of being added as single signatures.
        List<MethodSignature> signatureList = new ArrayList<MethodSignature>();
        MethodSignature methodSignature = new MethodSignature(stringTable[12], stringTable[14]);
        methodSignature.addVariant(stringTable[20]);
        signatureList.add(methodSignature);
        signatureList.addAll(JdbcMatchers.signaturesFor(stringTable[15], stringTable[11]));
        signatureList.addAll(JdbcMatchers.signaturesFor(stringTable[10], stringTable[13]));
        return signatureList;
    }

    private static char[] toXorChars(String string) {
        char[] charArray = string.toCharArray();
        // Only a one-character string is XORed with 33 here. decodeString then XORs index 0 with
        // 65, so that character ends up XORed with 33 ^ 65 = 96. Strings of any other length reach
        // decodeString unchanged.
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 33);
        }
        return charArray;
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decodeString(char[] charArray) {
        int n = charArray.length;
        int n2 = 0;
        while (n > n2) {
            char c = charArray[n2];
            int key;
            switch (n2 % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 10;
                    break;
                }
                case 2: {
                    key = 64;
                    break;
                }
                case 3: {
                    key = 124;
                    break;
                }
                default: {
                    key = 33;
                }
            }
            // The array is changed in place. Index 6, for example, uses key 10 because 6 % 5 = 1.
            charArray[n2] = (char)((int)c ^ key);
            ++n2;
        }
        return new String(charArray).intern();
    }
}
