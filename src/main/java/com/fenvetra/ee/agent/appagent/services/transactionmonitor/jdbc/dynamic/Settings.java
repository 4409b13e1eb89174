/*
 * Registers plain statement classes for instrumentation, in parallel with the prepared-statement
 * registrar. The constructor binds statement, batch and update-batch interceptor instances in the
 * fast registry. registerClass records the name in the shared JdbcClassNameRegistry. Only for a
 * new name does it add three bindings in one batch, matching statement, batch and update-batch
 * signatures from ReflectionAccess to their interceptor classes.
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcUpdateBatchInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class Settings extends BaseInterceptorRegistrar {

    private static final Logger logger;
    private final JdbcClassNameRegistry registry;

    /**
     * Log fragments decoded at class load through toXorChars and decodeString, then picked by
     * index in registerClass.
     */
    private static final String[] strings = {
            decodeString(Settings.toXorChars("")),
            decodeString(Settings.toXorChars("")),
            decodeString(Settings.toXorChars("")),
            decodeString(Settings.toXorChars("")),
            decodeString(Settings.toXorChars("")),
    };

    static {
        // Runs after the strings initializer, following textual order.
        logger = Logger.getLogger(decodeString((toXorChars(""))));
    }

    /**
     * All three interceptor instances are bound before any registerClass call adds bindings that
     * name their classes.
     */
    public Settings(AgentContext agentContext, JdbcClassNameRegistry registry) {
        super(logger, agentContext, false);
        this.registry = registry;

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new BatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());
    }

    /**
     * Returns true whenever the registry accepted the name as new, even when instrumentation then
     * failed and AgentFlags.flag is false; a duplicate name skips the batch and returns false.
     */
    public boolean registerClass(String className) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[4] + className + "");
        }
        boolean added;
        if (added = registry.addStatementClassName(className)) {
            try {
                // The three bindings below are installed together by applyBatch; its result is not
                // checked.
                startBatch();

                ClassMatchRule classMatchRule = new ClassMatchRule(className,statementSignatures());
                addBinding(new InterceptorBinding(classMatchRule, JdbcStatementInterceptor.class));

                classMatchRule = new ClassMatchRule(className,batchSignatures());
                addBinding(new InterceptorBinding(classMatchRule, BatchInterceptor.class));

                classMatchRule = new ClassMatchRule(className,updateBatchSignatures());
                addBinding(new InterceptorBinding(classMatchRule, JdbcUpdateBatchInterceptor.class));

                applyBatch();

                logger.info(strings[3] + className + "");
                return added;
            } catch (InstrumentationException iex) {
                // The failure is logged with the class's simple name as context and not rethrown.
                iex.log(logger, this.getClass().getSimpleName() + strings[1]);
                if (!AgentFlags.flag)
                    return added;
            }
        }

        // Reached for duplicates, and after a failure when AgentFlags.flag is true.
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + className + strings[2]);
        }
        return added;
    }

    /**
     * Delegates to ReflectionAccess and is called once for each newly registered class, as are the
     * two methods below.
     */
    List<MethodSignature> statementSignatures() {
        return ReflectionAccess.statementMethods().signatures();
    }

    List<MethodSignature> batchSignatures() {
        return ReflectionAccess.batchMethods().signatures();
    }

    List<MethodSignature> updateBatchSignatures() {
        return ReflectionAccess.updateBatchMethods().signatures();
    }

    /**
     * Only a one-character input gets an extra XOR with 35.
     */
    private static char[] toXorChars(String n) {
        char[] ar = n.toCharArray();
        if (ar.length == 1) {
            ar[0] ^= 35;
        }
        return ar;
    }

    /**
     * XORs each char in place with keys 61, 122, 48, 115, 35 by position mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] ar) {
        for (int a = 0; a < ar.length; a++) {
            int sub;
            switch(a % 5) {
                case 0: sub = 61;
                    break;
                case 1: sub = 122;
                    break;
                case 2: sub = 48;
                    break;
                case 3: sub = 115;
                    break;
                default: sub = 35;
            }
            ar[a] = (char)(ar[a] ^ sub);
        }
        return new String(ar).intern();
    }
}
