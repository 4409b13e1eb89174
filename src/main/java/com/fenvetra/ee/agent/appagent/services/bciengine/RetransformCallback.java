package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Told when classes that it asked for have been retransformed.
 */
public interface RetransformCallback {

    void onClassRetransformed(Class retransformed);

    void onClassesRetransformed(Class[] retransformed);
}
