/*
 * Registers prepared-statement classes for instrumentation. The constructor binds interceptor
 * instances in FastInterceptorClassRegistryBoot. registerClass first records the class name in the
 * shared JdbcClassNameRegistry. Only when the name is new does it open a batch and add one
 * InterceptorBinding per method group, each pairing a ClassMatchRule for that class with an
 * interceptor class. The groups are prepare, close, batch and update-batch, plus bind methods when
 * raw SQL capture is enabled. It then applies the batch, with all signature lists coming from
 * ReflectionAccess.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.BatchInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcClassNameRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcMatchers;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcPreparedStatementBindInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcPreparedStatementCloseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcUpdateBatchInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class AbstractExitInterceptor extends BaseInterceptorRegistrar {

    private static final Logger logger;
    /**
     * Shared name registry; its add method's result decides whether a class gets instrumented at
     * all.
     */
    private final JdbcClassNameRegistry registry;

    /**
     * Log message fragments, built once at class load by passing each literal through toXorChars
     * and then decodeString; registerClass picks them by index.
     */
    private static final String[] strings = {
            decodeString(AbstractExitInterceptor.toXorChars("")),
            decodeString(AbstractExitInterceptor.toXorChars("")),
            decodeString(AbstractExitInterceptor.toXorChars("")),
            decodeString(AbstractExitInterceptor.toXorChars("")),
            decodeString(AbstractExitInterceptor.toXorChars("")),
    };

    static {
        // Runs after the strings initializer because static initializers execute in textual order,
        // so the decode helpers are already usable.
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    /**
     * Instances are bound at construction, before any registerClass call adds bindings that name
     * their classes.
     */
    public AbstractExitInterceptor(AgentContext agentContext, JdbcClassNameRegistry registry) {
        super(logger, agentContext, false);
        this.registry = registry;

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementBindInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementCloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementBindInterceptor());
    }

    /**
     * Returns true whenever the registry accepted the name as new, even if instrumentation then
     * failed and AgentFlags.flag is false, so true does not prove the bindings were applied;
     * duplicates return false and only reach the debug log.
     */
    public boolean registerClass(String className) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1] + className + "");
        }
        boolean added;
        if (added = registry.addPreparedStatementClassName(className)) {
            try {
                // startBatch groups the following addBinding calls so that applyBatch installs all
                // of them together.
                startBatch();

                // Every rule matches the same class name but a different signature list, and each
                // binding routes matches to one interceptor class.
                ClassMatchRule classMatchRule = new ClassMatchRule(className,prepareSignatures());
                addBinding(new InterceptorBinding(classMatchRule, PreparedStatementInterceptor.class));


                classMatchRule = new ClassMatchRule(className,closeSignatures());
                addBinding(new InterceptorBinding(classMatchRule, JdbcPreparedStatementCloseInterceptor.class));


                classMatchRule = new ClassMatchRule(className,batchSignatures());
                addBinding(new InterceptorBinding(classMatchRule, BatchInterceptor.class));

                classMatchRule = new ClassMatchRule(className,updateBatchSignatures());
                addBinding(new InterceptorBinding(classMatchRule, JdbcUpdateBatchInterceptor.class));


                // Bind-method interception uses JdbcMatchers method names rather than a
                // ReflectionAccess group and is added only when raw SQL capture is on.
                if (JdbcMonitorConfig.isRawSqlEnabled()) {
                    classMatchRule = new ClassMatchRule(className,JdbcMatchers.getMethodNames());
                    addBinding(new InterceptorBinding(classMatchRule, JdbcPreparedStatementBindInterceptor.class));
                }

                // The boolean result of applyBatch is not checked here; the info log follows
                // regardless.
                applyBatch();

                logger.info(strings[2] + className + "");
                return added;
            } catch (InstrumentationException iex) {
                // Failures are logged with the simple class name as context instead of being
                // rethrown.
                iex.log(logger, this.getClass().getSimpleName() + strings[0]);
                if (!AgentFlags.flag)
                    return added;
            }
        }

        // Reached for duplicate names, and after a failure when AgentFlags.flag is true.
        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + className + strings[4]);
        }
        return added;
    }

    /**
     * Package-private providers that delegate to ReflectionAccess; each is called once for every
     * newly registered class.
     */
    List<MethodSignature> prepareSignatures() {
        return ReflectionAccess.prepareMethods().signatures();
    }

    List<MethodSignature> closeSignatures() {
        return ReflectionAccess.closeMethods().signatures();
    }

    List<MethodSignature> batchSignatures() {
        return ReflectionAccess.batchMethods().signatures();
    }

    List<MethodSignature> updateBatchSignatures() {
        return ReflectionAccess.updateBatchMethods().signatures();
    }

    /**
     * Copies the string into a char array; only a one-character input gets an extra XOR with 14
     * before decodeString runs, and longer inputs pass through unchanged.
     */
    private static char[] toXorChars(String n) {
        char[] ar = n.toCharArray();
        if (ar.length == 1) {
            ar[0] ^= 14;
        }
        return ar;
    }

    /**
     * XORs each char in place with a key picked by position mod 5, cycling 45, 18, 64, 113, 14;
     * for example, index 6 gives 6 % 5 = 1 and key 18. The passed array is mutated, and the result
     * is interned so equal strings share one instance.
     */
    private static String decodeString(char[] ar) {
        for (int a = 0; a < ar.length; a++) {
            int sub;
            switch(a % 5) {
                case 0: sub = 45;
                    break;
                case 1: sub = 18;
                    break;
                case 2: sub = 64;
                    break;
                case 3: sub = 113;
                    break;
                default: sub = 14;
            }
            ar[a] = (char)(ar[a] ^ sub);
        }
        return new String(ar).intern();
    }
}
