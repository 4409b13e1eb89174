/*
 * Holds a business transaction's registration: its id, internal name, component id, entry point
 * type, match criteria, background flag, data gatherer config ids and async configuration ids. The
 * fields are plain accessors with no checks between them.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import java.util.Collection;

/** A business transaction as registered with the controller. */
public class BusinessTransaction {
    private boolean background;
    /**
     * Starts as an empty ArrayList. The getter returns the live collection, so a caller can add
     * ids through it and this object sees them.
     */
    private Collection<String> async2ConfigurationIds = new java.util.ArrayList<String>();
    private long componentId;
    /**
     * Unlike the collection above, this array starts null, so getDataGathererConfigIds can return
     * null until the field is filled.
     */
    private long[] dataGathererConfigIds;
    private TransactionEntryPointType entryPointType;
    private long id;
    private String internalName;
    private MatchCriteria matchCriteria;

    public Collection<String> getAsync2ConfigurationIds() {
        return async2ConfigurationIds;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public long[] getDataGathererConfigIds() {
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

    public void setBackground(boolean background) {
        this.background = background;
    }
}
