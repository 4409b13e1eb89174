package com.fenvetra.ee.agent.appagent;

/**
 * A class that the agent instrumented: its name and its instrumented class file.
 */
public class ModifiedClassDefinition {
    private final String className;
    private final byte[] bytecode;

    public ModifiedClassDefinition(String className, byte[] bytecode) {
        this.className = className;
        this.bytecode = bytecode;
    }
}
