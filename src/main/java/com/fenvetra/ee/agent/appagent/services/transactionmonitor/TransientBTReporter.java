/*
 * Marks the current thread's transaction context as transient, resolves the business transaction
 * id from its name and entry point type, and reports the business transaction to the transient
 * discovery service. For HTTP requests it may first record a URL data item and, when the snapshot
 * config names this exact business transaction, a snapshot of host, URL, parameters, cookies and
 * headers. Every path through report makes exactly one reportBT call, either early after the URL
 * item or at the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.ServiceKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshot;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshotConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLDataItem;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;

public class TransientBTReporter {

    public static void report(String btName, Logger logger, TransactionEntryPointType entryPointType, boolean isHttpRequest, TransactionContext4 entryPointData) {

        TransactionMonitor txnMonitor = TransactionMonitorAgentService.getTransactionMonitor();
        TransactionContext2 context = txnMonitor.getThreadContext();
        BtDiscoveryService transientBTService = ServiceKernel.getSharedServiceContext().getTransientBTService();
        context.setTransientBTFlag(true);
        // The registry can return null when no id is known; every use below substitutes 0 rather
        // than passing null.
        Long btId = txnMonitor.getBusinessTransactionRegistry().getTransactionId(btName, entryPointType);
        TransientBTSnapshotConfig snapshotConfig = transientBTService.getSnapshotConfig();
        if (isHttpRequest) {
            // Callers passing isHttpRequest as true must pass an HttpRequestData here, or the cast
            // throws.
            HttpRequestData httpRequest = (HttpRequestData) entryPointData;
            TransientBTURLConfig transientBTURLConfig = transientBTService.getURLConfig();
            // With no URL config, no URL item is recorded and control goes straight to the
            // snapshot check.
            if (null != transientBTURLConfig) {
                TransientBTURLDataItem transientBTURLDataItem = new TransientBTURLDataItem();
                transientBTURLDataItem.setNodeId(TransactionMonitorAgentService.getNodeId());
                transientBTURLDataItem.setUrl(httpRequest.getRequestUri());
                transientBTURLDataItem.setBtId(btId != null ? btId : 0);
                transientBTURLDataItem.setTimestamp(Clock.now());
                transientBTURLDataItem.setTransientSessionId(transientBTURLConfig.getTransientSessionId());
                transientBTURLDataItem.setTransientSessionOpId(transientBTURLConfig.getTransientSessionOpId());
                transientBTService.addURLDataItem(transientBTURLDataItem);
                // When the flag is off, the business transaction is reported right after its URL
                // item and the method returns, so no snapshot is taken; when it is on, control
                // falls through to the snapshot check and the final report.
                if (!AgentFlags.fullTransientReporting) {
                    transientBTService.reportBT(btName, ConstantKeys.toCode(entryPointType, entryPointType), btId != null ? btId : 0);
                    return;
                }
            }

            if (null != snapshotConfig) {
                // A snapshot is taken only when both the entry point type decoded from the
                // config's code and the configured name match this business transaction.
                if (entryPointType == (ConstantKeys.fromCode(TransactionEntryPointType.class, snapshotConfig.getEntryPointType()))) {
                    if (snapshotConfig.getBtName().equals(btName)) {
                        TransientBTSnapshot transientBTSnapshot = new TransientBTSnapshot();
                        transientBTSnapshot.setBtName(btName);
                        transientBTSnapshot.setBtID(btId != null ? btId : 0);
                        transientBTSnapshot.setHost(httpRequest.getServerName());
                        transientBTSnapshot.setUrl(httpRequest.getRequestUri());
                        // Each of the three maps is new and filled by a collector call, then
                        // attached to the snapshot whole.
                        HashMap<String, String> httpParamsOutput = new HashMap<String, String>();
                        RequestParameterCollector.collectRequestParameters(httpParamsOutput, null, httpRequest, logger);
                        transientBTSnapshot.setHttpParams(httpParamsOutput);
                        HashMap<String, String> cookieOutput = new HashMap<String, String>();
                        RequestParameterCollector.collectParameters(cookieOutput, httpRequest, logger);
                        transientBTSnapshot.setCookies(cookieOutput);
                        HashMap<String, String> httpHeadersOutput = new HashMap<String, String>();
                        RequestParameterCollector.collectAllParameters(httpHeadersOutput, httpRequest, logger);
                        transientBTSnapshot.setHttpHeaders(httpHeadersOutput);
                        transientBTSnapshot.setNodeID(TransactionMonitorAgentService.getNodeId());
                        transientBTSnapshot.setTimestamp(Clock.now());
                        // The discovery operation id links the snapshot back to the operation that
                        // requested it.
                        transientBTSnapshot.setOpID(snapshotConfig.getDiscoveryOperationID());
                        transientBTService.addSnapshot(transientBTSnapshot);
                    }
                }
            }
        }
        // Non-HTTP requests, and HTTP requests that did not return early, are reported here, once.
        transientBTService.reportBT(btName, ConstantKeys.toCode(entryPointType, entryPointType), btId != null ? btId : 0);
    }
}
