package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Recognizes an application server from the JVM's running threads, when the main class does not
 * tell it.
 */
abstract class AppServerDetector {
    static final AppServerDetector[] DETECTORS = {new JBossDetector()};

    abstract AppServerTypeBasedOnMainClass detect();

    static Thread[] getAllThreads() {
        return Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
    }
}
