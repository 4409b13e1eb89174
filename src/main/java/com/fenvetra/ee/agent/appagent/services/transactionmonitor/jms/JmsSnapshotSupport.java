package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchySpec;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Registers the JMS message listeners with the snapshot service: in call graphs, calls into a class that
 * implements the JMS listener interface are JMS message-listener calls.
 */
public class JmsSnapshotSupport {
    private static final String MESSAGE_LISTENER = "javax.jms.MessageListener";

    private final SnapshotService snapshotService;

    public JmsSnapshotSupport(SnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }

    public void install() {
        snapshotService.registerCallType(new ClassHierarchySpec(MESSAGE_LISTENER), CallType.JMS_MESSAGE_LISTENER);
    }
}
