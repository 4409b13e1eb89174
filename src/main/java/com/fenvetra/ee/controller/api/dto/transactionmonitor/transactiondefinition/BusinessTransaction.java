package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/** TODO */
public class BusinessTransaction {
    private String async2ConfigurationIds;
    private long componentId;
    private String dataGathererConfigIds;
    private TransactionEntryPointType entryPointType;
    private long id;
    private String internalName;
    private MatchCriteria matchCriteria;

    public String getAsync2ConfigurationIds() {
        return async2ConfigurationIds;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public String getDataGathererConfigIds() {
        return dataGathererConfigIds;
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

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public MatchCriteria getMatchCriteria() {
        return matchCriteria;
    }

    public void setMatchCriteria(MatchCriteria matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    public void setId(long id) {
        this.id = id;
    }
}
