/*
 * Keeps what one request gathers for its snapshot: its request key, its current exit call and an
 * invocation data collector. The nested SnapshotExitCallLocal is bound to one store; when a detail
 * string is set, it writes the detail onto the store's exit call and records a key and detail pair
 * in the store's collector. The static accessors let the nested class read and replace the store's
 * fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvocationDataCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The data one request gathers for its snapshot: its current exit call and the values that its
 * data gatherers collect.
 */
public class RequestDataStore {

    private final String requestKey;
    private ExitCall exitCall;
    /**
     * Starts as the shared default instance; setDetailString swaps in a collector of this store's
     * own before its first addValue, so values are added only to this store's collector.
     */
    private InvocationDataCollector invocationDataCollector = InvocationDataCollector.defaultInstance;

    RequestDataStore(String requestKey) {
        this.requestKey = requestKey;
    }

    String getRequestKey() {
        return requestKey;
    }

    static ExitCall getExitCall(RequestDataStore store) {
        return store.exitCall;
    }

    static InvocationDataCollector getInvocationDataCollector(RequestDataStore store) {
        return store.invocationDataCollector;
    }

    static void initInvocationDataCollector(RequestDataStore store) {
        store.invocationDataCollector = new InvocationDataCollector();
    }

    static class SnapshotExitCallLocal extends SnapshotExitCall {
    	private final RequestDataStore requestDataStore;
	
        SnapshotExitCallLocal(RequestDataStore requestDataStore) {
            this.requestDataStore = requestDataStore;
        }

        public boolean isWirePropagated() {
    		return false;
    	}

    	@Override
    	public void setDetailString(String detailString) {
    		// Nothing is recorded when the request has no current exit call, or when its collector
    		// reports that it is full.
    		if (RequestDataStore.getExitCall(this.requestDataStore) == null || RequestDataStore.getInvocationDataCollector(this.requestDataStore).isFull()) {
    			return;
    		}
    		// An identity comparison with the first table entry: in that case the exit call's
    		// detail is cleared, and unless AgentFlags.controlFlag is set, the method stops there.
    		if (detailString == decodedStrings[0]) {
    			RequestDataStore.getExitCall(this.requestDataStore).setDetail(null);
    			if (!AgentFlags.controlFlag) return;
    		}
    		RequestDataStore.getExitCall(this.requestDataStore).setDetail(detailString);
		
    		// The key joins a table entry, the exit call's identifier and the request key; the
    		// value joins the detail, a table entry and the exit call's description.
    		StringBuilder apOidKey = new StringBuilder();
    		apOidKey.append(decodedStrings[2]).append(RequestDataStore.getExitCall(this.requestDataStore).getIdentifier()).append(this.requestDataStore.getRequestKey());
    		StringBuilder slowCallDetail = new StringBuilder();
    		slowCallDetail.append(detailString).append(decodedStrings[1]).append(RequestDataStore.getExitCall(this.requestDataStore).getDescription());
		
    		// Replaces the shared default collector on the first write.
    		if (RequestDataStore.getInvocationDataCollector(this.requestDataStore) == InvocationDataCollector.defaultInstance) {
    			RequestDataStore.initInvocationDataCollector(this.requestDataStore);
    		}
		
    		RequestDataStore.getInvocationDataCollector(this.requestDataStore).addValue(apOidKey.toString(), slowCallDetail.toString());
    	}

        /*decode start*/
        private static final String[] decodedStrings;
        static
        {
            String [] ds = new String[3];
            ds[0] = "".intern();
            ds[1] = "".intern();
            ds[2] = "".intern();
            decodedStrings = ds;
        }
        /*decode end*/
    }
}
