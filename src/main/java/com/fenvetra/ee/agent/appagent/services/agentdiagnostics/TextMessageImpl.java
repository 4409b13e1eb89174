package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * The diagnostics collected in the {@link DiagnosticsXmlStore}: their text, and saving them to its file.
 */
public class TextMessageImpl {

    /** @return the text of the collected diagnostics, or null when the store has none */
    public String getMessage() {
        return DiagnosticsXmlStore.getText();
    }

    /** Saves the collected diagnostics. */
    public void execute() {
        DiagnosticsXmlStore.save();
    }
}
