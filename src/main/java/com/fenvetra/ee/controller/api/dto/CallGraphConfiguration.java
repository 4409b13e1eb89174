/*
 * Says whether call graphs capture raw SQL text; the Java-agent default is a new instance, so raw
 * SQL starts out false.
 */
package com.fenvetra.ee.controller.api.dto;

/** How call graphs are captured. */
public class CallGraphConfiguration {
    private boolean rawSQL;

    public void setRawSQL(boolean rawSQL) {
        this.rawSQL = rawSQL;
    }

    public static CallGraphConfiguration getJavaAgentDefaultValue() {
        return new CallGraphConfiguration();
    }

    public boolean isRawSQL() {
        return rawSQL;
    }
}
