package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of the java.sql statement methods that the rules of a discovered statement class bind.
 * Their names are hidden (JdbcRulesConfig's string table holds the same list as empty strings),
 * so no set names a method here: each selects none.
 */
class ReflectionAccess {

    private final List<MethodSignature> signatures = new ArrayList<MethodSignature>();

    static ReflectionAccess statementMethods() {
        return new ReflectionAccess();
    }

    static ReflectionAccess prepareMethods() {
        return new ReflectionAccess();
    }

    static ReflectionAccess closeMethods() {
        return new ReflectionAccess();
    }

    static ReflectionAccess batchMethods() {
        return new ReflectionAccess();
    }

    static ReflectionAccess updateBatchMethods() {
        return new ReflectionAccess();
    }

    static ReflectionAccess combine(ReflectionAccess... sets) {
        ReflectionAccess all = new ReflectionAccess();
        for (ReflectionAccess set : sets) {
            all.signatures.addAll(set.signatures);
        }
        return all;
    }

    List<MethodSignature> signatures() {
        return signatures;
    }

    BaseInterceptor interceptor() {
        return InstrumentationRuleFactory.fromSignatures(signatures);
    }
}
