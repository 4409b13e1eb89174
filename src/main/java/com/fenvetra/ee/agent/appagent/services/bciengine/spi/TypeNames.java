package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Type-name conversions between the JVM's internal form and the dotted form that rules use.
 */
public class TypeNames {

    /** a/b/C or a.b.C to a.b.C. */
    public static String normalize(String name) {
        return name == null ? null : name.replace('/', '.');
    }
}
