/*
 * Builds the interceptor bindings that instrument JDBC classes and registers them in one
 * InstrumentationSession. start must run before applyRules, because start creates the session that
 * applyRules opens with begin, fills and closes with commit; init does nothing. Each install
 * method pairs a ClassMatchRule3 with an interceptor class, enables the binding and adds it to the
 * session. The ClassMatchRule3 holds a class name plus a method signature, an exact string match
 * or a JdbcMatchers matcher. Class and method names come from static string tables filled in the
 * static initializer and read by position, so the order of each table is part of how rules are
 * chosen.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleSet;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcRuleInstaller implements RuleSet {
    private static final Logger logger;
    /**
     * Null until start runs, so calling applyRules first throws NullPointerException at begin.
     */
    private InstrumentationSession instrumenter;
    private static final String[] methodNames;
    private static final String jdbcClassName;
    private static final String[] connectionClassNames;
    private static final String[] statementClassNames;
    private static final String[] resultSetClassNames;
    /**
     * Read by position, and every index from 0 to 13 is used, by the install methods and by the
     * error message in applyRules. Inserting or reordering entries shifts which method each rule
     * matches.
     */
    private static final String[] strings;

    static {
        // Each toChars call gets a new array from String.toCharArray, so decode's in-place changes
        // never alter a literal.
        jdbcClassName = decode(toChars(""));
        strings = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
        logger = Logger.getLogger(decode(toChars("")));
        // applyRules passes each entry here as a class name to installStatementRules.
        methodNames = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars(""))};
        connectionClassNames = new String[]{decode(toChars("")), decode(toChars(""))};
        statementClassNames = new String[]{decode(toChars("")), decode(toChars(""))};
        resultSetClassNames = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    }

    /**
     * Configuration is ignored; every rule comes from the static tables.
     */
    public void init(AgentConfigData agentConfigData, IConfigManager configManager) {
    }

    public void start(AgentContext agentContext, SnapshotService snapshotService) {
        this.instrumenter = new InstrumentationSession(logger, agentContext);
    }

    /**
     * Opens the session and adds bindings in a fixed order. First come the global rules on
     * jdbcClassName, then execute and call rules for each connection and statement class, then
     * statement rules for each methodNames entry, then result-set rules. An
     * InstrumentationException from any step is logged with strings[13], and commit is not called.
     */
    public void applyRules() {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        try {
            this.instrumenter.begin();
            this.installGlobalRules();
            String[] classNames = connectionClassNames;
            int count = classNames.length;
            int index = 0;
            while (index < count) {
                String className = classNames[index];
                this.installExecuteRules(className);
                this.installCallRules(className);
                if (controlFlag != 0) break;
                ++index;
            }
            classNames = statementClassNames;
            count = classNames.length;
            index = 0;
            while (index < count) {
                String className = classNames[index];
                this.installExecuteRules(className);
                this.installCallRules(className);
                if (controlFlag != 0) break;
                ++index;
            }
            classNames = methodNames;
            count = classNames.length;
            index = 0;
            while (index < count) {
                String className = classNames[index];
                this.installStatementRules(className);
                if (controlFlag != 0) break;
                ++index;
            }
            classNames = resultSetClassNames;
            count = classNames.length;
            index = 0;
            while (index < count) {
                String className = classNames[index];
                this.installResultSetRules(className);
                if (controlFlag != 0) break;
                ++index;
            }
            // Reached only when every install step finished without an InstrumentationException.
            this.instrumenter.commit();
            return;
        }
        catch (InstrumentationException instrumentationException) {
            instrumentationException.log(logger, strings[13]);
            return;
        }
    }

    private void installGlobalRules() {
        // Binds JdbcStatementInterceptor to three methods of jdbcClassName using the same string
        // pairs as installExecuteRules (8/7, 4/6, 5/9). Here the first and third go through
        // JdbcMatchers.methodMatcher, and the middle one is an explicit signature that also
        // requires parameter type strings[12]. Batch rules for the same class follow.
        ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(JdbcRuleInstaller.jdbcClassName, JdbcMatchers.methodMatcher(strings[8], strings[7]));
        final MethodSignature methodSignature = new MethodSignature(strings[4], strings[6]);
        methodSignature.addParameterType(strings[12]);
        ClassMatchRule3 classMatchRule32 = new ClassMatchRule3(JdbcRuleInstaller.jdbcClassName, methodSignature);
        ClassMatchRule3 classMatchRule33 = new ClassMatchRule3(JdbcRuleInstaller.jdbcClassName, JdbcMatchers.methodMatcher(strings[5], strings[9]));
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule3, JdbcStatementInterceptor.class);
        InterceptorBinding interceptorBinding2 = new InterceptorBinding(classMatchRule32, JdbcStatementInterceptor.class);
        InterceptorBinding interceptorBinding3 = new InterceptorBinding(classMatchRule33, JdbcStatementInterceptor.class);
        interceptorBinding.enable();
        interceptorBinding2.enable();
        interceptorBinding3.enable();
        this.instrumenter.addBinding(interceptorBinding);
        this.instrumenter.addBinding(interceptorBinding2);
        this.instrumenter.addBinding(interceptorBinding3);
        this.installTransactionRules(JdbcRuleInstaller.jdbcClassName);
    }

    private void installResultSetRules(String className) {
        // Exact method-name matches: strings[11] goes to JdbcResultSetInterceptor, whose end hook
        // casts the return value to Boolean, and strings[10] goes to
        // JdbcResultSetCloseInterceptor.
        ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(className, new StringMatch(StringMatchType.EQUALS, strings[11]));
        ClassMatchRule3 classMatchRule32 = new ClassMatchRule3(className, new StringMatch(StringMatchType.EQUALS, strings[10]));
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule3, JdbcResultSetInterceptor.class);
        interceptorBinding.enable();
        InterceptorBinding interceptorBinding2 = new InterceptorBinding(classMatchRule32, JdbcResultSetCloseInterceptor.class);
        interceptorBinding2.enable();
        this.instrumenter.addBinding(interceptorBinding);
        this.instrumenter.addBinding(interceptorBinding2);
    }

    private void installCallRules(String className) {
        // One binding per class, sending the methods JdbcMatchers.bindMatcher accepts to
        // JdbcPreparedStatementBindInterceptor.
        ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(className, JdbcMatchers.bindMatcher());
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule3, JdbcPreparedStatementBindInterceptor.class);
        interceptorBinding.enable();
        this.instrumenter.addBinding(interceptorBinding);
    }

    private void installExecuteRules(String className) {
        // Plain MethodSignature matches, unlike the matcher-based ones in installGlobalRules, all
        // routed to PreparedStatementInterceptor.
        ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(className, new MethodSignature(strings[8], strings[7]));
        ClassMatchRule3 classMatchRule32 = new ClassMatchRule3(className, new MethodSignature(strings[4], strings[6]));
        ClassMatchRule3 classMatchRule33 = new ClassMatchRule3(className, new MethodSignature(strings[5], strings[9]));
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule3, PreparedStatementInterceptor.class);
        InterceptorBinding interceptorBinding2 = new InterceptorBinding(classMatchRule32, PreparedStatementInterceptor.class);
        InterceptorBinding interceptorBinding3 = new InterceptorBinding(classMatchRule33, PreparedStatementInterceptor.class);
        interceptorBinding.enable();
        interceptorBinding2.enable();
        interceptorBinding3.enable();
        this.instrumenter.addBinding(interceptorBinding);
        this.instrumenter.addBinding(interceptorBinding2);
        this.instrumenter.addBinding(interceptorBinding3);
        // Because installGlobalRules and this method both call installTransactionRules,
        // jdbcClassName and each connection and statement class get the two batch bindings.
        this.installTransactionRules(className);
    }

    private void installTransactionRules(String className) {
        // Adds two bindings per class: methods accepted by JdbcMatchers.batchMatcher go to
        // BatchInterceptor, and those accepted by updateBatchMatcher go to
        // JdbcUpdateBatchInterceptor.
        ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(className, JdbcMatchers.batchMatcher());
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule3, BatchInterceptor.class);
        interceptorBinding.enable();
        this.instrumenter.addBinding(interceptorBinding);
        ClassMatchRule3 classMatchRule32 = new ClassMatchRule3(className, JdbcMatchers.updateBatchMatcher());
        InterceptorBinding interceptorBinding2 = new InterceptorBinding(classMatchRule32, JdbcUpdateBatchInterceptor.class);
        interceptorBinding2.enable();
        this.instrumenter.addBinding(interceptorBinding2);
    }

    /**
     * Four exact-name matches: strings[2] and strings[3] both go to QueryInterceptor, strings[1]
     * goes to PrepareInterceptor and strings[0] goes to JdbcRollbackInterceptor.
     */
    private void installStatementRules(String className) {
        ClassMatchRule3 classMatchRule3 = new ClassMatchRule3(className, new StringMatch(StringMatchType.EQUALS, strings[2]));
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule3, QueryInterceptor.class);
        interceptorBinding.enable();
        this.instrumenter.addBinding(interceptorBinding);
        ClassMatchRule3 classMatchRule32 = new ClassMatchRule3(className, new StringMatch(StringMatchType.EQUALS, strings[3]));
        InterceptorBinding interceptorBinding2 = new InterceptorBinding(classMatchRule32, QueryInterceptor.class);
        interceptorBinding2.enable();
        this.instrumenter.addBinding(interceptorBinding2);
        ClassMatchRule3 classMatchRule33 = new ClassMatchRule3(className, new StringMatch(StringMatchType.EQUALS, strings[1]));
        InterceptorBinding interceptorBinding3 = new InterceptorBinding(classMatchRule33, PrepareInterceptor.class);
        interceptorBinding3.enable();
        this.instrumenter.addBinding(interceptorBinding3);
        ClassMatchRule3 classMatchRule34 = new ClassMatchRule3(className, new StringMatch(StringMatchType.EQUALS, strings[0]));
        InterceptorBinding interceptorBinding4 = new InterceptorBinding(classMatchRule34, JdbcRollbackInterceptor.class);
        interceptorBinding4.enable();
        this.instrumenter.addBinding(interceptorBinding4);
    }

    /**
     * Only a one-character input is changed. Its character is XORed with 40, and decode then XORs
     * index 0 with 60, a net XOR of 20 (40 ^ 60). Empty and longer inputs pass through as they
     * are.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            int first = 0;
            chars[first] = (char)(chars[first] ^ 40);
        }
        return chars;
    }

    // XORs each character with a key that repeats every five positions
    private static String decode(char[] chars) {
        // Works on the array in place, with the key chosen by index % 5: index 7 uses 116, and
        // index 10 uses 60 again. The result is interned.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
