package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcMatchers;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of the java.sql statement methods that the rules of a discovered statement class bind.
 */
class ReflectionAccess {

    private final List<MethodSignature> signatures = new ArrayList<MethodSignature>();

    static ReflectionAccess statementMethods() {
        ReflectionAccess set = new ReflectionAccess();
        set.signatures.addAll(JdbcMatchers.signaturesFor("execute", "boolean"));
        set.signatures.addAll(JdbcMatchers.signaturesFor("executeQuery", "java.sql.ResultSet"));
        set.signatures.addAll(JdbcMatchers.signaturesFor("executeUpdate", "int"));
        set.signatures.addAll(JdbcMatchers.signaturesFor("executeLargeUpdate", "long"));
        return set;
    }

    static ReflectionAccess prepareMethods() {
        return of(new MethodSignature("execute", "boolean", new String[0]),
                new MethodSignature("executeQuery", "java.sql.ResultSet", new String[0]),
                new MethodSignature("executeUpdate", "int", new String[0]),
                new MethodSignature("executeLargeUpdate", "long", new String[0]));
    }

    static ReflectionAccess closeMethods() {
        return of(new MethodSignature("close", new String[0]));
    }

    static ReflectionAccess batchMethods() {
        return of(new MethodSignature("addBatch", (String) null));
    }

    static ReflectionAccess updateBatchMethods() {
        return of(new MethodSignature("executeBatch", (String) null), new MethodSignature("executeLargeBatch", (String) null));
    }

    static ReflectionAccess combine(ReflectionAccess... sets) {
        ReflectionAccess all = new ReflectionAccess();
        for (ReflectionAccess set : sets) {
            all.signatures.addAll(set.signatures);
        }
        return all;
    }

    private static ReflectionAccess of(MethodSignature... signatures) {
        ReflectionAccess set = new ReflectionAccess();
        for (MethodSignature signature : signatures) {
            set.signatures.add(signature);
        }
        return set;
    }

    List<MethodSignature> signatures() {
        return signatures;
    }

    BaseInterceptor interceptor() {
        return InstrumentationRuleFactory.fromSignatures(signatures);
    }
}
