package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Sorts what an interceptor caught while it handled a call: an Error (the VM, linkage or memory in
 * trouble) is severe and logged as an error; any other throwable only at debug level.
 */
public final class ThrowableClassifier {

    private ThrowableClassifier() {
    }

    public static boolean isSevere(Throwable th) {
        return th instanceof Error;
    }
}
