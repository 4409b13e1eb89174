/*
 * Keeps one request's snapshot state: timing, sampling, eligibility, the snapshot policy and the
 * BT info response built for it. buildBtInfoResponse attaches any pending process call-graph
 * request from the proxy kernel and keeps the built response. recordSnapshot creates a snapshot
 * request from the policy, fills it with the call graph, match point, exit calls and user data,
 * submits it, and marks the state reported. If the policy is null or disabled, nothing is recorded
 * and reported stays false. The static is* accessors expose the flags that have no public getter.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.AbstractProxyKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.ConstantKeys;

public class SnapshotState {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private long timestamp;
    private long elapsedTime;
    private boolean reported;
    private boolean active;
    private PHPAgentProtobufs.BTInfoResponse btInfoResponse;
    private long lastUpdate;
    private boolean sampled;
    private boolean enabled;
    /**
     * Starts as the default config; setPolicy may replace it with null, which makes createSnapshot
     * refuse to build a snapshot.
     */
    private SnapshotConfig2 policy = SnapshotConfig2.defaultInstance;
    private boolean eligible;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

    public void setElapsedTime(long timeForAnalytics) {
        elapsedTime = timeForAnalytics;
    }

    public PHPAgentProtobufs.BTInfoResponse getBtInfoResponse() {
		return btInfoResponse;
	}

    /**
     * The kernel's call-graph request is attached only when it returns one, and the built response
     * is kept for getBtInfoResponse and for createSnapshot's error message.
     */
    public PHPAgentProtobufs.BTInfoResponse buildBtInfoResponse(PHPAgentProtobufs.BTInfoResponse.Builder builder) {
        PHPAgentProtobufs.ProcessCallGraphRequest req = AbstractProxyKernel.getInstance().buildCallGraphRequest();
        if (req != null) {
            builder.setProcessCallGraphReq(req);
        }
        btInfoResponse = builder.build();
        return btInfoResponse;
    }

    /**
     * Records the start time and whether the request was sampled, leaving the other fields
     * unchanged.
     */
    public void begin(long timestamp, boolean sampled) {
		this.timestamp = timestamp;
		this.sampled = sampled;
	}

    public long getTimestamp() {
		return timestamp;
	}

    public boolean isEligible() {
        return eligible;
    }

    public void setEligible(boolean eligible) {
        this.eligible = eligible;
    }

    public long getLastUpdate() {
		return lastUpdate;
	}

    public void setLastUpdate(long newTimestamp) {
		lastUpdate = newTimestamp;
	}

    public void setPolicy(SnapshotConfig2 policy) {
        this.policy = policy;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The snapshot's time spent is the call graph root's milliseconds when a root exists; with no
     * graph or root, elapsedTimeNs is used as given. Submission happens only after the call graph,
     * match point and user data are in place. The cast requires the context to be a
     * TransactionContext2.
     */
    public void recordSnapshot(TransactionContext4 context, CallGraph callGraph, com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary snapshotTrigger, String userData, String userData1, String userData2, MatchPoint matchPoint, int elapsedTimeNs) {
        com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest snapshotRequest = createSnapshot(context, snapshotTrigger);
        if (snapshotRequest == null)
            return;
        snapshotRequest.setCallGraph(callGraph);
        snapshotRequest.setTimeSpent((callGraph == null || callGraph.getRoot() == null) ? elapsedTimeNs : callGraph.getRoot().getTimeSpentInMilliSec());

        TransactionMonitor.finishSnapshot(context);

        ((TransactionContext2) context).getMatchPoints().add(matchPoint);
        // userData is always added, while the two optional values are added only when non-null,
        // and the asserts expect them to be non-empty.
        snapshotRequest.addData(STRINGS[0], userData);
        if (userData1 != null) {
            assert (!userData1.isEmpty());
            snapshotRequest.addData(STRINGS[1], userData1);
        }
        if (userData2 != null) {
            assert (!userData2.isEmpty());
            snapshotRequest.addData(STRINGS[2], userData2);
        }
        TransactionMonitorAgentService.getTransactionMonitor().submitSnapshot(context);
        reported = true;
    }

    /**
     * Returns null when the policy is null, after logging the IDs from btInfoResponse, or when the
     * policy is disabled. Otherwise the new request is set on the context before the trigger's
     * exit calls are copied in.
     */
    private com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest createSnapshot(TransactionContext4 context, com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary snapshotTrigger) {
        if (policy == null) {
            RequestResponseCache.log.error(STRINGS[4] + btInfoResponse.getRequestID() + STRINGS[3] + btInfoResponse.getMessageID());
            return null;
        }
        com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest snapshotRequest = null;
        if (policy.isEnabled()) {
            snapshotRequest = context.createSnapshotRequest(policyName(policy), policy.getName(), RequestResponseCache.getSnapshotService());
            context.setSnapshot(snapshotRequest);
            // Copies each exit call from the trigger summary into the snapshot's own summary, one
            // by one.
            for (com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall exitCall : snapshotTrigger.getExitCalls()) {
                snapshotRequest.getExitCallSummary().add(exitCall);
            }
            snapshotRequest.setTag(policy.getTag());
            snapshotRequest.setStrategy(policy.getStrategy());
        } else {
            if (RequestResponseCache.log.isDebugEnabled()) RequestResponseCache.log.debug(STRINGS[5]);
        }
        return snapshotRequest;
    }

    /**
     * Continuing policies are keyed by the CONTINUING constant; others are keyed by their own
     * policy value, which serves as both arguments.
     */
    private static String policyName(SnapshotConfig2 policy) {
        return SnapshotPolicyUtil.isContinuing(policy) ? ConstantKeys.of(SnapshotPolicy.CONTINUING, SnapshotPolicy.CONTINUING) : ConstantKeys.of(policy.getPolicy(), policy.getPolicy());
    }

	/**
	 * Static accessors for flags that have no instance getter; each reads the given state's field
	 * directly.
	 */
	static boolean isActive(SnapshotState s) {
		return s.active;
	}

	static boolean isReported(SnapshotState s) {
		return s.reported;
	}

	static boolean isSampled(SnapshotState s) {
		return s.sampled;
	}

    /**
     * XORs each character with a key picked by its position mod 5 and interns the result.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
