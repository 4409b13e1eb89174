package com.fenvetra.ee.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the controller piggy-backs on a response: the transient operation sessions for this node.
 */
public class ResponsePiggyBackObject implements Serializable {

    private List<TransientEvent> transientOperationSessions = new ArrayList<TransientEvent>();

    public List<TransientEvent> getTransientOperationSessions() {
        return transientOperationSessions;
    }

    public void setTransientOperationSessions(List<TransientEvent> sessions) {
        this.transientOperationSessions = sessions;
    }
}
