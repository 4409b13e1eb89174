package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

/** TODO */
public class CustomMatchPointDefinition {
    private String businessTransactionName;
    private TransactionEntryPointType entryPointType;
    private long id;
    private POJOMatchRule matchPointRule;
    private String name;
    private boolean localToAgent;
    private AgentType agentType;

    public String getBusinessTransactionName() {
        return businessTransactionName;
    }

    public void setBusinessTransactionName(String businessTransactionName) {
        this.businessTransactionName = businessTransactionName;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public POJOMatchRule getMatchPointRule() {
        return matchPointRule;
    }

    public void setMatchPointRule(POJOMatchRule matchPointRule) {
        this.matchPointRule = matchPointRule;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLocalToAgent() {
        return localToAgent;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    // OTHERS: [('setLocalToAgent', '')]
}
