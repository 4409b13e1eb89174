package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * JVM type descriptors of Java type names.
 */
public final class DescriptorUtil {

    private DescriptorUtil() {
    }

    /** The descriptor of a dotted type name such as java.io.InputStream, int or byte[]. */
    public static String toDescriptor(String typeName) {
        if (typeName.endsWith("[]")) {
            return "[" + toDescriptor(typeName.substring(0, typeName.length() - 2));
        }
        switch (typeName) {
            case "void": return "V";
            case "boolean": return "Z";
            case "byte": return "B";
            case "char": return "C";
            case "short": return "S";
            case "int": return "I";
            case "long": return "J";
            case "float": return "F";
            case "double": return "D";
            default: return "L" + typeName.replace('.', '/') + ";";
        }
    }
}
