package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;

/**
 * A backend rule for the language agents, with the id of the discovery config it was built from.
 */
class BackendRuleHolder
{
    final long id;
    private final BackendCfg.BackendRule rule;

    BackendRuleHolder(long id, BackendCfg.BackendRule rule)
    {
        this.id = id;
        this.rule = rule;
    }

    BackendCfg.BackendRule getRule()
    {
        return rule;
    }
}
