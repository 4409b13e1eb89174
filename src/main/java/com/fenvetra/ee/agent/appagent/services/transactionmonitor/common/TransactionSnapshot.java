package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.RestRequestConfig;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The controller's answer to a registration of business transactions: the transactions it registered (with their
 * ids), those it ignores and those it disabled, each an argument of the answer with the parameters that the request
 * gives a business transaction (id, internalName, componentId, entryPointType).
 */
public class TransactionSnapshot {

    public static final String DISCOVERED = "discovered";
    public static final String IGNORED = "ignored";
    public static final String DISABLED = "disabled";

    private final ControllerRequest response;

    public TransactionSnapshot(ControllerRequest response) {
        this.response = response;
    }

    public Collection<BusinessTransaction> getDiscovered() {
        return read(DISCOVERED);
    }

    public Collection<BusinessTransaction> getIgnored() {
        return read(IGNORED);
    }

    public Collection<BusinessTransaction> getDisabled() {
        return read(DISABLED);
    }

    /** @return the backend calls the answer resolves; the registration answer names none */
    public Collection<UnresolvedBackendCallInfo> getUnresolvedCalls() {
        return new ArrayList<UnresolvedBackendCallInfo>();
    }

    private List<BusinessTransaction> read(String name) {
        List<BusinessTransaction> transactions = new ArrayList<BusinessTransaction>();
        for (RestRequestConfig argument : response.getArguments()) {
            if (name.equals(argument.getName())) {
                Map<String, String> p = argument.getParameters();
                BusinessTransaction bt = new BusinessTransaction();
                bt.setId(p.get("id") == null ? 0L : Long.parseLong(p.get("id")));
                bt.setInternalName(p.get("internalName"));
                bt.setComponentId(p.get("componentId") == null ? 0L : Long.parseLong(p.get("componentId")));
                if (p.get("entryPointType") != null) {
                    bt.setEntryPointType(TransactionEntryPointType.valueOf(p.get("entryPointType")));
                }
                transactions.add(bt);
            }
        }
        return transactions;
    }
}
