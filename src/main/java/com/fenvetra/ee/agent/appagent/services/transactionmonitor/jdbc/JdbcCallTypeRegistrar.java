/*
 * Registers two string-match conditions with the snapshot manager: the first under the
 * DB_CONNECTION call type and the second under JDBC_DATASOURCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchCondition;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.controller.api.constants.CallType;

public class JdbcCallTypeRegistrar implements JdbcRuleProvider {

    private SnapshotManager2 snapshotManager;

    public JdbcCallTypeRegistrar(SnapshotManager2 snapshotManager) {
		super();
        this.snapshotManager = snapshotManager;
    }

    /**
     * Each condition is a new instance; the local variable is reused only to hold the second one
     * before it is registered.
     */
    public void registerExitCalls() {
        StringMatchCondition registry = new StringMatchCondition("".intern());
        snapshotManager.registerCallType(registry, CallType.DB_CONNECTION);
        registry = new StringMatchCondition("".intern());
        snapshotManager.registerCallType(registry, CallType.JDBC_DATASOURCE);
    }

}
