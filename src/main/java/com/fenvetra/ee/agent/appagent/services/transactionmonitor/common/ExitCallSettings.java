package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How exit calls are named for display. No setting of this agent switches naming by identifier on:
 * calls are displayed under the names their backend definitions give them.
 */
public final class ExitCallSettings {

    private static volatile boolean identifierAsDisplayName;

    private ExitCallSettings() {
    }

    public static boolean useIdentifierAsDisplayName() {
        return identifierAsDisplayName;
    }
}
