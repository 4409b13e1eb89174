package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Gives the name under which the backend of an exit-call key is reported.
 */
public final class ExitCallKeyResolver {

    private ExitCallKeyResolver() {
    }

    /**
     * The display name of the key's backend identity, else the key's own name; null when neither is known.
     */
    public static String resolveName(ExitCallKey key) {
        ExitCallInfo info = key.getExitCallInfo();
        if (info != null && info.getDisplayName() != null) {
            return info.getDisplayName();
        }
        return key.getName();
    }

    /**
     * Names the backend of an exit call that its handler identified: the backend it was given, else
     * the display name of its identity; a call already named keeps its name.
     */
    public static void resolve(ExitCall exitCall) {
        if (exitCall.getResolvedName() == null) {
            exitCall.setResolvedName(exitCall.getBackend() != null ? exitCall.getBackend() : exitCall.getDisplayName());
        }
    }
}
