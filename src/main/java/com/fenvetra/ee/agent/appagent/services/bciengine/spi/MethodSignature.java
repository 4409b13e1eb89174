/*
 * Checks a method against each set criterion in order: name, exact descriptor, return type,
 * parameter types, then annotation. A criterion left null is skipped, and the first one that fails
 * answers false. Adding names widens the match, and adding parameter types narrows it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

/**
 * Selects methods by name (with alternative names), and optionally by return type, parameter
 * types (dotted Java names such as java.lang.String or int[]) and a method annotation.
 * With no parameter types given, every overload of the names matches.
 */
public class MethodSignature extends BaseInterceptor {
    private final List<String> names = new ArrayList<String>();
    private String returnType;
    private String descriptor;
    /**
     * Null accepts any parameter list, while an empty list accepts only methods without
     * parameters.
     */
    private List<String> parameterTypes;
    private String annotation;

    /** @param returnTypeOrDescriptor a return type, or a whole JVM method descriptor when it starts with '(' */
    public MethodSignature(String name, String returnTypeOrDescriptor) {
        names.add(name);
        // A descriptor leaves returnType null, so the descriptor alone fixes both the return and
        // the parameter types.
        if (returnTypeOrDescriptor != null && returnTypeOrDescriptor.startsWith("(")) {
            this.descriptor = returnTypeOrDescriptor;
        } else {
            this.returnType = returnTypeOrDescriptor;
        }
    }

    public MethodSignature(String name, String[] parameterTypes) {
        this(name, (String) null);
        setParameterTypes(parameterTypes);
    }

    public MethodSignature(String name, String returnType, String[] parameterTypes) {
        this(name, returnType);
        setParameterTypes(parameterTypes);
    }

    /**
     * Replaces any earlier types with a copy of the array; an empty array limits the signature to
     * no-argument overloads.
     */
    private void setParameterTypes(String[] types) {
        parameterTypes = new ArrayList<String>();
        for (String type : types) {
            parameterTypes.add(type);
        }
    }

    public void addMethodName(String name) {
        names.add(name);
    }

    /** Another name that the signature selects. */
    public void addVariant(String name) {
        addMethodName(name);
    }

    /**
     * The first call creates the list, which ends matching of every overload of the names.
     */
    public void addParameterType(String type) {
        if (parameterTypes == null) {
            parameterTypes = new ArrayList<String>();
        }
        parameterTypes.add(type);
    }

    public void addParameter(String type) {
        addParameterType(type);
    }

    public void addType(String type) {
        addParameterType(type);
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public boolean isInstrumentable(MethodDescriptor method) {
        if (!names.contains(method.getMethodName())) {
            return false;
        }
        String desc = method.getDescriptor();
        if (descriptor != null && !descriptor.equals(desc)) {
            return false;
        }
        // ASM gives the dotted name, so ()Ljava/lang/String; reads java.lang.String; returnType is
        // not normalized here, so it must be written dotted.
        if (returnType != null && !returnType.equals(Type.getReturnType(desc).getClassName())) {
            return false;
        }
        if (parameterTypes != null) {
            Type[] args = Type.getArgumentTypes(desc);
            if (args.length != parameterTypes.size()) {
                return false;
            }
            for (int i = 0; i < args.length; i++) {
                // For (I[Ljava/lang/String;)V the arguments read int and java.lang.String[], each
                // compared by position with the normalized configured type.
                if (!args[i].getClassName().equals(TypeNames.normalize(parameterTypes.get(i)))) {
                    return false;
                }
            }
        }
        if (annotation != null) {
            // One annotation of the normalized type name is enough, and a method with no
            // annotations fails.
            for (AnnotationInfo info : method.getAnnotations()) {
                if (TypeNames.normalize(annotation).equals(info.getTypeName())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
