/*
 * Holds one custom business-transaction rule as plain data: the transaction name, the rule's own
 * name, an id, the entry-point type, the match rule and agent settings. The one-argument
 * constructor writes the name into both name fields, and the two-argument one chains to it before
 * adding the rule. So the two names start equal until either setter changes one of them.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/** A custom business-transaction rule: its name, entry-point type and match rule. */
public class CustomMatchPointDefinition {
    private String businessTransactionName;
    private TransactionEntryPointType entryPointType;
    private long id;
    /**
     * Null after the no-argument and one-argument constructors until setMatchPointRule is called.
     */
    private IMatchPointRule matchPointRule;
    private String name;
    /**
     * Starts false, and setLocalToAgent takes no argument and only turns it on, so nothing in this
     * class turns it back off.
     */
    private boolean localToAgent;
    private AgentType agentType;

    public CustomMatchPointDefinition() {
    }

    /** A definition known by its name alone, which also names its business transaction. */
    public CustomMatchPointDefinition(String name) {
        this.name = name;
        this.businessTransactionName = name;
    }

    public CustomMatchPointDefinition(String name, IMatchPointRule matchPointRule) {
        this(name);
        this.matchPointRule = matchPointRule;
    }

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

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public void setMatchPointRule(IMatchPointRule matchPointRule) {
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

    public void setLocalToAgent() {
        this.localToAgent = true;
    }
}
