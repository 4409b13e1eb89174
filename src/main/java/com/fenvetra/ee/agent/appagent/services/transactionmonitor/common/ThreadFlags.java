package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The flag bits that one thread's transaction context keeps between its instances (entry point,
 * servlet, async, HTTP).
 */
public class ThreadFlags {

    private int bits;

    public ThreadFlags(int bits) {
        this.bits = bits;
    }

    public boolean isSet(int flag) {
        return (bits & flag) != 0;
    }

    /**
     * Sets or clears the given flag and returns the bits left set.
     */
    public int set(int flag, boolean value) {
        bits = value ? bits | flag : bits & ~flag;
        return bits;
    }
}
