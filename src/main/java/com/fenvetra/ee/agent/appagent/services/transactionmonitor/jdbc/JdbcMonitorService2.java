/*
 * Runs two JDBC rule sets, a JdbcMonitorService and a JdbcRuleInstaller, as one lifecycle service.
 * init hands the agent configuration to both and builds a JdbcMonitorConfig over the first. start
 * then starts each set and applies its rules, A before B. configure resolves JDBC identities on
 * the exit-point config's backend discoveries and passes them, with the enabled flag, to the
 * JdbcExitCall singleton. stop always throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleSet;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.ExitPointTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JdbcMonitorService2 extends AbstractLifecycleService {

    /**
     * These fields are package-visible. The cast in init depends on ruleSetA still holding the
     * JdbcMonitorService that the constructor assigns.
     */
    RuleSet ruleSetA;
    RuleSet ruleSetB;
    private static final String serviceName = decodeString("".toCharArray());

    public JdbcMonitorService2() {
        super();
        this.ruleSetA = new JdbcMonitorService();
        this.ruleSetB = new JdbcRuleInstaller();
    }

    @Override
    public void init(AgentConfigData agentConfigData,
                     IConfigManager configManager) {
        // Both rule sets receive the same configuration objects, A first.
        this.ruleSetA.init(agentConfigData, configManager);
        this.ruleSetB.init(agentConfigData, configManager);
        // The instance is not stored
        new JdbcMonitorConfig(agentConfigData, configManager, (JdbcMonitorService) ruleSetA);
    }

    @Override
    public void configure(ExitPointConfig config, boolean enabled) {
        // When this counter is nonzero, the loop stops after the first discovery, so only that one
        // is resolved and forwarded. When it is zero, every discovery is processed in iteration
        // order.
        int n = AgentCounters.flowFlag;
        List<BackendDiscovery> discoveries = new ArrayList<BackendDiscovery>(config.getBackendDiscoveries().size());
        Iterator<BackendDiscovery> iterator = config.getBackendDiscoveries().iterator();
        while (iterator.hasNext()) {
            BackendDiscovery discovery = iterator.next();
            // Resolves each discovery in place against the JDBC exit-point type and registry
            // properties before it is added to the list.
            discovery.resolveIdentities(ExitPointTypes.JDBC, ExitPointRegistry.jdbcProperties);
            discoveries.add(discovery);
            if (n != 0) break;
        }
        // Called even when the config has no discoveries, in which case an empty list goes to the
        // exit-call singleton.
        JdbcExitCall.getInstance().updateMatchState(discoveries, enabled);
    }

    @Override
    public void start(AgentContext agentContext, SnapshotService snapshotService) {
        this.ruleSetA.start(agentContext, snapshotService);
        // Rule set A is fully started and its rules applied before B starts, so B never runs ahead
        // of A.
        this.ruleSetA.applyRules();
        this.ruleSetB.start(agentContext, snapshotService);
        this.ruleSetB.applyRules();
    }

    @Override
    public void stop() {
        // Any caller that stops this service gets an exception; neither rule set is ever stopped
        // here.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getName() {
        return serviceName;
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decodeString(char[] charArray) {
        int n = charArray.length;
        int n2 = 0;
        while (n > n2) {
            char c = charArray[n2];
            int key;
            switch (n2 % 5) {
                case 0: {
                    key = 96;
                    break;
                }
                case 1: {
                    key = 18;
                    break;
                }
                case 2: {
                    key = 114;
                    break;
                }
                case 3: {
                    key = 107;
                    break;
                }
                default: {
                    key = 16;
                }
            }
            charArray[n2] = (char)((int)c ^ key);
            ++n2;
        }
        return new String(charArray).intern();
    }
}
