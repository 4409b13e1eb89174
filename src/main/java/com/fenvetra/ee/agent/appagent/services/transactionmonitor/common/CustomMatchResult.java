package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Which business transaction rules an intercepted call matched: the matched rule definitions (none
 * when the call matched no rule and its transaction is to be discovered), the names the call was
 * given, and the definition that stands for them.
 */
public class CustomMatchResult {

    private final long timestamp;
    private final Set<CustomMatchPointDefinition> matchedDefinitions;
    private Set<String> names;
    private CustomMatchPointDefinition definition;

    public CustomMatchResult(long timestamp) {
        this(timestamp, new LinkedHashSet<CustomMatchPointDefinition>());
    }

    CustomMatchResult(long timestamp, Set<CustomMatchPointDefinition> matchedDefinitions) {
        this.timestamp = timestamp;
        this.matchedDefinitions = matchedDefinitions;
    }

    void addMatch(CustomMatchPointDefinition match) {
        matchedDefinitions.add(match);
        if (definition == null) {
            definition = match;
        }
    }

    /**
     * The rules the call matched; null when it matched none.
     */
    public Set<CustomMatchPointDefinition> getMatchedDefinitions() {
        return matchedDefinitions;
    }

    public Set<String> getMatchedNames() {
        return names;
    }

    public Set<String> getEntryPointNames() {
        return getMatchedNames();
    }

    public void setNames(Set<String> names) {
        this.names = names;
    }

    public CustomMatchPointDefinition getDefinition() {
        return definition;
    }

    public CustomMatchPointDefinition getDefaultDefinition() {
        return getDefinition();
    }

    public void setDefinition(CustomMatchPointDefinition definition) {
        this.definition = definition;
    }

    @Override
    public String toString() {
        return "CustomMatchResult{matched=" + matchedDefinitions + ", names=" + names + ", definition=" + definition + "}";
    }
}
