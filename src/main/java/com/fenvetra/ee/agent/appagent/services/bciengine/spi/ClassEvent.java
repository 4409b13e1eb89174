package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

/**
 * A class offered to the engine for instrumentation: its names, loader, direct supertypes and
 * annotations. Its whole hierarchy is read on demand from the loader's class files.
 */
public class ClassEvent {
    private final ClassLoader loader;
    private final String internalName;
    private final String superName;
    private final String[] interfaces;
    private final int access;
    private final List<AnnotationInfo> annotations;
    private Set<String> supertypes;
    private final Set<String> interfaceNames = new LinkedHashSet<String>();

    public ClassEvent(ClassLoader loader, String internalName, String superName, String[] interfaces, int access, List<AnnotationInfo> annotations) {
        this.loader = loader;
        this.internalName = internalName;
        this.superName = superName;
        this.interfaces = interfaces;
        this.access = access;
        this.annotations = annotations;
    }

    public String getClassName() {
        return TypeNames.normalize(internalName);
    }

    public String getName() {
        return getClassName();
    }

    public String getInternalClassName() {
        return internalName;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    public boolean isInterface() {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    public List<AnnotationInfo> getAnnotations() {
        return annotations;
    }

    /** The dotted names of every superclass and interface, direct or inherited. */
    public synchronized Set<String> getSupertypes() {
        if (supertypes == null) {
            Set<String> found = new LinkedHashSet<String>();
            collect(superName, interfaces, found);
            supertypes = Collections.unmodifiableSet(found);
        }
        return supertypes;
    }

    /** The dotted names of every interface, direct or inherited. */
    public synchronized Set<String> getInterfaceNames() {
        getSupertypes();
        return interfaceNames;
    }

    private void collect(String superClass, String[] direct, Set<String> found) {
        if (superClass != null && found.add(TypeNames.normalize(superClass))) {
            visit(superClass, found);
        }
        for (String name : direct) {
            interfaceNames.add(TypeNames.normalize(name));
            if (found.add(TypeNames.normalize(name))) {
                visit(name, found);
            }
        }
    }

    private void visit(String name, Set<String> found) {
        InputStream in = loader != null
                ? loader.getResourceAsStream(name + ".class")
                : ClassLoader.getSystemResourceAsStream(name + ".class");
        if (in == null) {
            return;
        }
        try {
            ClassReader reader = new ClassReader(in);
            collect(reader.getSuperName(), reader.getInterfaces(), found);
        } catch (Exception e) {
            // a supertype that cannot be read ends its branch of the hierarchy
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // nothing left to read
            }
        }
    }
}
