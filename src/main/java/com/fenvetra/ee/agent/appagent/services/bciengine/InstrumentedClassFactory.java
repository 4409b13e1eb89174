package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The class file of a class that the agent instrumented, read under its internal name.
 */
public class InstrumentedClassFactory {
    private final String internalName;
    private final Class<?> instrumentedClass;

    private InstrumentedClassFactory(String internalName, Class<?> instrumentedClass) {
        this.internalName = internalName;
        this.instrumentedClass = instrumentedClass;
    }

    public static InstrumentedClassFactory create(String internalName, Class<?> instrumentedClass) {
        return new InstrumentedClassFactory(internalName, instrumentedClass);
    }

    /** @return the class file as the given loader (else the class's own loader) finds it, or null when none does */
    public byte[] toBytecode(ClassLoader loader) {
        ClassLoader source = loader != null ? loader : instrumentedClass.getClassLoader();
        try (InputStream in = source == null ? ClassLoader.getSystemResourceAsStream(internalName + ".class")
                : source.getResourceAsStream(internalName + ".class")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
