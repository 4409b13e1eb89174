/*
 * Sends one business-transaction registration round trip to the controller and turns the reply
 * into a TransactionSnapshot. fetch builds the request from the controller channel's host, port,
 * machine id and node id, and adds any pending registrations. It then lets the ExitCallManager2
 * write its own data, adds snapshot periods, executes the request and parses the reply through the
 * runtime's request factory. Failures after execution return null instead of throwing, while
 * exceptions from building or executing the request propagate. The warningCount field is the only
 * state kept between calls and limits repeated warnings when a reply parses to nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager2;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class BusinessTransactionFetcher {
    /**
     * Log texts for fetch, filled once at class load by running each char array through xorDecode;
     * the indices are fixed by the log calls below.
     */
    private static final String[] strings;

    static {
        final String[] localstrs = new String[6];
        localstrs[0] = xorDecode("".toCharArray());
        localstrs[1] = xorDecode("".toCharArray());
        localstrs[2] = xorDecode("".toCharArray());
        localstrs[3] = xorDecode("".toCharArray());
        localstrs[4] = xorDecode("".toCharArray());
        localstrs[5] = xorDecode("".toCharArray());
        strings = localstrs;
    }

    private final IConfigurationChannel controllerChannel;
    private final AgentLogger logSink;
    private final Logger log;
    private final ExitCallManager2 requestDecorator;
    /**
     * Counts consecutive fetches whose reply parsed to null, and any reply that parses resets it
     * to 0. The post-increment check against warningLimit lets counts 0 to 4 warn, so five
     * warnings are logged in a row; from the sixth on, the count grows without logging.
     */
    private int warningCount = 0;
    private static final int warningLimit = 5;

    BusinessTransactionFetcher(final ExitCallManager2 requestDecorator, final IConfigurationChannel controllerConn, final Logger log, final AgentLogger logSink) {
        this.requestDecorator = requestDecorator;
        this.controllerChannel = controllerConn;
        this.log = log;
        this.logSink = logSink;
    }

    /**
     * Returns null when the reply is an error or aborted, when parsing throws, or when parsing
     * yields nothing. A ControllerRequestException from building or executing the request is not
     * caught here and reaches the caller.
     */
    TransactionSnapshot fetch(final List<BusinessTransaction> registrationList, final long[] perfSnapshotPeriods) throws ControllerRequestException {
        final ControllerRequest controllerRequest = AgentRuntime.getRequestFactory().createBTRegistrationRequest(this.controllerChannel.getControllerHost(), this.controllerChannel.getControllerPort(), this.controllerChannel.getMachineID(), this.logSink);
        controllerRequest.setNodeId(this.controllerChannel.getNodeIDString());
        // An empty list adds no transactions, but the request is still decorated and sent.
        if (!registrationList.isEmpty()) {
            controllerRequest.setBusinessTransactions(registrationList);
            this.log.info(BusinessTransactionFetcher.strings[5] + CollectionUtil.describe(registrationList));
        }
        // Runs after the registrations are attached and before execute, so whatever the manager
        // writes travels with this request.
        this.requestDecorator.writeToRequest(controllerRequest);
        // A null or zero-length array leaves the request without snapshot periods and skips the
        // log line.
        if (perfSnapshotPeriods != null && perfSnapshotPeriods.length > 0) {
            this.log.info(BusinessTransactionFetcher.strings[2] + StringUtils.join(perfSnapshotPeriods));
            controllerRequest.setPerfSnapshotPeriods(perfSnapshotPeriods);
        }
        if (AgentDebugEventSender.hasBTChannelListeners) {
            BTRegistrationDebugReporter.reportRegistration(controllerRequest);
        }
        final ControllerResponse controllerResponse = controllerRequest.execute();
        // Rejected replies are not parsed and leave warningCount unchanged.
        if (controllerResponse.isError() || controllerResponse.isAborted()) {
            this.log.error(BusinessTransactionFetcher.strings[1] + controllerResponse.getErrorMessage());
            return null;
        }
        ControllerRequest responseRequest = null;
        try {
            responseRequest = AgentRuntime.getRequestFactory().parseBTRegistrationResponse(controllerResponse, this.logSink);
            if (responseRequest != null) {
                // A parsed reply ends the run of failures, so the next null reply can warn again.
                this.warningCount = 0;
                if (responseRequest.hasConfigChanges()) {
                    ConfigChangeLogger.logChange(BusinessTransactionFetcher.strings[4], controllerRequest, responseRequest);
                    // Because warningCount was just reset to 0, the limit check passes here, so
                    // with AgentFlags.alternateFlow set each reply carrying config changes logs
                    // strings[3] and leaves the count at 1.
                    if (AgentFlags.alternateFlow && this.warningCount++ < warningLimit) {
                        this.log.warn(BusinessTransactionFetcher.strings[3]);
                    }
                }
            } else if (this.warningCount++ < warningLimit) {
                this.log.warn(BusinessTransactionFetcher.strings[3]);
            }
        }
        catch (ControllerRequestException e) {
            this.log.warn(BusinessTransactionFetcher.strings[0] + e);
            return null;
        }
        // Covers the null parse result, which above only logged a warning.
        if (responseRequest == null) {
            return null;
        }
        if (AgentDebugEventSender.hasBTChannelListeners) {
            BTRegistrationDebugReporter.reportRegistrationWithDiagnostics(controllerRequest, responseRequest, null);
        }
        // The snapshot wraps the parsed response request, not the outgoing one.
        return new TransactionSnapshot(responseRequest);
    }

    // Decodes an obfuscated string constant.
    private static String xorDecode(final char[] chars) {
        for (int len = chars.length, i = 0; i < len; ++i) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
