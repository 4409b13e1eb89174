/*
 * Builds the method selectors that attach the JDBC interceptors: setter names for bind values,
 * addBatch, executeBatch and executeLargeBatch, getConnection, close, and the four SQL-first
 * execute overloads. Several public methods are aliases that return the same selector as another.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;

import java.util.ArrayList;
import java.util.List;

/**
 * The method selectors of the JDBC rules, built on the java.sql interfaces' method names.
 */
public class JdbcMatchers {

    /**
     * bindMatcher starts its signature with the first name and adds the rest one by one.
     */
    private static final String[] bindNames = {
        "setNull", "setBoolean", "setByte", "setShort", "setInt", "setLong", "setFloat", "setDouble", "setBigDecimal",
        "setString", "setNString", "setBytes", "setDate", "setTime", "setTimestamp", "setObject"
    };

    /** The overloads of an execute method that take the SQL first: (String), (String, int), (String, int[]), (String, String[]). */
    public static List<MethodSignature> signaturesFor(String methodName, String returnType) {
        // Example: ("executeQuery", "java.sql.ResultSet") gives four signatures that differ only
        // in what follows the SQL string.
        List<MethodSignature> list = new ArrayList<MethodSignature>();
        list.add(new MethodSignature(methodName, returnType, new String[] {"java.lang.String"}));
        list.add(new MethodSignature(methodName, returnType, new String[] {"java.lang.String", "int"}));
        list.add(new MethodSignature(methodName, returnType, new String[] {"java.lang.String", "int[]"}));
        list.add(new MethodSignature(methodName, returnType, new String[] {"java.lang.String", "java.lang.String[]"}));
        return list;
    }

    /**
     * Same list as signaturesFor, under a second name.
     */
    public static List<MethodSignature> signatures(String methodName, String returnType) {
        return signaturesFor(methodName, returnType);
    }

    public static BaseInterceptor methodMatcher(String methodName, String returnType) {
        // The four overloads are combined into one rule by the factory.
        return InstrumentationRuleFactory.fromSignatures(signaturesFor(methodName, returnType));
    }

    /** The parameter setters of a prepared statement. */
    public static BaseInterceptor bindMatcher() {
        // No return type is given; the loop starts at 1 because index 0 is already the
        // constructor's name.
        MethodSignature signature = new MethodSignature(bindNames[0], (String) null);
        for (int i = 1; i < bindNames.length; i++) {
            signature.addMethodName(bindNames[i]);
        }
        return signature;
    }

    /**
     * bindMethods and getMethodNames both return a fresh bindMatcher selector.
     */
    public static BaseInterceptor bindMethods() {
        return bindMatcher();
    }

    public static BaseInterceptor getMethodNames() {
        return bindMatcher();
    }

    public static BaseInterceptor batchMatcher() {
        return new MethodSignature("addBatch", (String) null);
    }

    public static BaseInterceptor batchMethods() {
        return batchMatcher();
    }

    public static BaseInterceptor updateBatchMatcher() {
        // Both batch execute methods share one selector, so the same interceptor sees either one.
        MethodSignature signature = new MethodSignature("executeBatch", (String) null);
        signature.addMethodName("executeLargeBatch");
        return signature;
    }

    public static BaseInterceptor executeBatchMethods() {
        return updateBatchMatcher();
    }

    public static BaseInterceptor getConnectionMethods() {
        // Matches only getConnection declared to return java.sql.Connection.
        return new MethodSignature("getConnection", "java.sql.Connection");
    }

    public static BaseInterceptor closeMethods() {
        // Built with an empty String array where the other two-argument signatures pass a return
        // type string.
        return new MethodSignature("close", new String[0]);
    }
}
