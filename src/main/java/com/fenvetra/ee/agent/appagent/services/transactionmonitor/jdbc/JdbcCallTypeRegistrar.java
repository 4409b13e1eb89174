package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchCondition;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.controller.api.constants.CallType;

public class JdbcCallTypeRegistrar implements JdbcRuleProvider {

    private SnapshotManager snapshotManager;

    public JdbcCallTypeRegistrar(SnapshotManager snapshotManager) {
		super();
        this.snapshotManager = snapshotManager;
    }

    public void registerExitCalls() {
        StringMatchCondition registry = new StringMatchCondition("".intern());
        snapshotManager.register(registry, CallType.DB_CONNECTION);
        registry = new StringMatchCondition("".intern());
        snapshotManager.register(registry, CallType.JDBC_DATASOURCE);
    }

}
