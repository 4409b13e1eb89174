package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

/**
 * An error whose entity the controller has not registered yet: the diagnostic data sent to register
 * it, and the index under which its timing is kept once the controller answers.
 */
class PendingEntry {

    final ApplicationDiagnosticData data;
    final int index;

    PendingEntry(ApplicationDiagnosticData data, int index) {
        this.data = data;
        this.index = index;
    }
}
