/*
 * Carries a registration exchange's name and data plus two optional properties; each setter stores
 * its value under a fixed key, and calling it again replaces the earlier value.
 */
package com.fenvetra.ee.agent.debug.events;

import java.util.List;

/**
 * A business-transaction registration exchange with the controller, for the debugger.
 */
public class AgentDebugBTRegistrationEvent extends AgentDebugEvent {

    public AgentDebugBTRegistrationEvent(String name, Object... data) {
        super(name, data);
    }

    public void setRequestPayload(Object payload) {
        put("requestPayload", payload);
    }

    public void setApplicationDiagnosticDatas(List<?> datas) {
        put("applicationDiagnosticDatas", datas);
    }
}
