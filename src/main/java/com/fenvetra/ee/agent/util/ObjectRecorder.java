package com.fenvetra.ee.agent.util;

/**
 * Receives an object found in a watched place, with the class and member that hold it.
 */
public interface ObjectRecorder {

    void recordObject(Object object, String className, String memberName);
}
