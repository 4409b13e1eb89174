/*
 * Builds a SnapshotRecord from a transaction context and its info by copying the request id, entry
 * type, timings, call graph root, capture level, thread, exit calls and error details. When a user
 * experience is set and a business transaction exists, it also writes a summary: a policy label or
 * trigger value, then the business transaction name. A static map from policy name to description
 * supplies getPolicyLabel. A context without a user experience is logged as an error with a stack
 * trace, and its record is returned without a summary.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class TransactionSnapshotBuilder {
	static final Logger log;

	private static final String[] messages;

	/**
	 * Indexes into messages: two parts of the error log line, a marker searched for in policy
	 * names, and the suffixes appended after a label or a trigger value.
	 */
	private static final int ERROR_RECORD_PART = 0;
	private static final int ERROR_PREFIX = 1;

	private static final int POLICY_MARKER = 2;
	private static final int LABEL_SUFFIX = 3;
	private static final int VALUE_SUFFIX = 4;

	/**
	 * Keyed by SnapshotPolicy.toString(), the same form that getPolicy() is compared with below,
	 * so lookups use the raw policy string.
	 */
	private static final Map<String, String> SNAPSHOT_POLICY_DESCRIPTIONS;

	static {
		String[] values = new String[] {
				decode(prepare("")), // 0
				decode(prepare("")), // 1
				decode(prepare("")), // 2
				decode(prepare("")), // 3
				decode(prepare("")), // 4
		};
		messages = values;
	}

	static {
		log = Logger.getLogger(decode(prepare("")));
		SNAPSHOT_POLICY_DESCRIPTIONS = new HashMap();
		Map<String, String> descriptions = SNAPSHOT_POLICY_DESCRIPTIONS;
		descriptions.put(SnapshotPolicy.SLA_FAILURE.toString(), decode(prepare("")));
		descriptions.put(SnapshotPolicy.TIME_SAMPLING.toString(), decode(prepare("")));
		descriptions.put(SnapshotPolicy.ERROR_SAMPLING.toString(), decode(prepare("")));
		descriptions.put(SnapshotPolicy.STALL_SAMPLING.toString(), decode(prepare("")));
		descriptions.put(SnapshotPolicy.OCCURRENCE_SAMPLING.toString(),
				decode(prepare("")));
		descriptions.put(SnapshotPolicy.ON_DEMAND.toString(), decode(prepare("")));
		descriptions.put(SnapshotPolicy.HOTSPOT.toString(), decode(prepare("")));
		descriptions.put(SnapshotPolicy.HOTSPOT_LEARN.toString(), decode(prepare("")));
		descriptions.put(SnapshotPolicy.APPLICATION_STARTUP.toString(),
				decode(prepare("")));
		descriptions.put(
				SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION.toString(),
				decode(prepare("")));
		descriptions.put(
				SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION.toString(),
				decode(prepare("")));
		descriptions.put(
				SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION
						.toString(), decode(prepare("")));
		descriptions.put(
				SnapshotPolicy.DIAGNOSTIC_SESSION.toString(), decode(prepare("")));
		descriptions.put(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString(),
				decode(prepare("")));
		descriptions.put(SnapshotPolicy.CONTINUING.toString(),
				decode(prepare("")));
	}

	/**
	 * Returns the record in every case; only the summary and the error log depend on the user
	 * experience and the business transaction.
	 */
	public static SnapshotRecord buildSnapshotContext(
			TransactionContext4 txContext, TransactionContext txInfo) {
		boolean flowFlag = AgentFlags.flowFlag;
		SnapshotRecord snapshotRecord = new SnapshotRecord(txInfo,
				txContext.getRequestGuid(), txContext.getEntryPointType());
		TransactionDataCollector.reportCurrent(txContext, txInfo, snapshotRecord);
		snapshotRecord.setStartTime(txContext.getStartTime());
		snapshotRecord.setCallGraphRoot(txContext.getSnapshotController().getCallGraph().getRoot());
		snapshotRecord.setCaptureLevel(txContext.getSnapshotController().getCaptureLevel());
		// The thread may be unknown, and then the thread id and name stay unset.
		Thread t = KernelServiceLocator.getInstance().getThreadFor(txContext);
		if (t != null) {
			snapshotRecord.setThreadId(String.valueOf(ThreadUtils.getThreadId(t)));
			snapshotRecord
					.setThreadName(ThreadUtils.getThreadName(t));
		}
		snapshotRecord.setExitCalls(txContext.getExitCalls());
		snapshotRecord.setErrorDetails(txContext.getErrorDetails());
		snapshotRecord.setTimeTaken(txContext.getTimeTaken());
		if (txContext.getUserExperience() != null) {
			snapshotRecord.setUserExperience(txContext.getUserExperience());
			// A stall overrides the user experience set on the line above.
			if (txContext.getStallInfo() != null) {
				snapshotRecord.setUserExperience(RequestUserExperience.STALL);
			}
			// Without a business transaction the record returns with no summary and no error log.
			if (txContext.getBusinessTransaction() == null) {
				return snapshotRecord;
			}
			StringBuilder snapshotKeyBuilder = new StringBuilder();
			SnapshotRequest snapshotRequest = txContext.getSnapshotRequest();
			if (snapshotRequest != null) {
				// The lowercase form is used only to search for the marker; the other comparisons
				// use the policy exactly as returned.
				String requestType = snapshotRequest.getPolicy().toLowerCase();
				// An INFLIGHT_SLOW_SESSION request adds no prefix, so its summary is just the
				// business transaction name.
				if (!snapshotRequest.getPolicy().equals(
						SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString())) {
					// Policies whose lowercase name has no marker and that are neither occurrence
					// nor time sampling get their label as prefix. For example, a request whose
					// policy is not mapped yields a null label, which StringBuilder appends as the
					// text "null" before the suffix and the name.
					if (!requestType.contains(messages[POLICY_MARKER])
							&& !snapshotRequest.getPolicy().equals(
									SnapshotPolicy.OCCURRENCE_SAMPLING
											.toString())
							&& !snapshotRequest.getPolicy().equals(
									SnapshotPolicy.TIME_SAMPLING.toString())) {
						snapshotKeyBuilder.append("").append(
								getPolicyLabel(snapshotRequest.getPolicy())).append(
								messages[LABEL_SUFFIX]);
					} else {
						// Policies that contain the marker, and occurrence and time sampling, are
						// prefixed with the request's trigger value followed by the value suffix.
						snapshotKeyBuilder.append(snapshotRequest.getTriggerValue())
								.append(messages[VALUE_SUFFIX]);
						if (flowFlag) {
							String append = "";
							snapshotKeyBuilder.append(append).append(
									getPolicyLabel(snapshotRequest.getPolicy())).append(
									messages[LABEL_SUFFIX]);
						}

					}
				}
			}
			snapshotKeyBuilder.append(txContext.getBusinessTransaction().getName());
			snapshotRecord.setSummary(snapshotKeyBuilder.toString());
			if (!flowFlag) {
				return snapshotRecord;
			}
		}
		// Reached when the transaction has no user experience set
		log.error(
				messages[ERROR_PREFIX] + txContext
						+ messages[ERROR_RECORD_PART] + snapshotRecord,
				new Throwable());
		return snapshotRecord;
	}

	/**
	 * Returns null for a policy string that has no entry in the map.
	 */
	public static String getPolicyLabel(String policy) {
		return SNAPSHOT_POLICY_DESCRIPTIONS
				.get(policy);
	}

	/**
	 * Only a one-character input is XORed with a fixed key before decoding; longer inputs pass
	 * through unchanged.
	 */
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 126;
		}

		return chars;
	}
	/**
	 * XORs each character in place with one of five keys picked by its position modulo 5; two of
	 * the five keys are equal. The result is interned.
	 */
	private static String decode(char[] chars) {
		for (int length = chars.length, limit = length, i = 0; limit > i; ++i) {
			char[] buffer = chars;
			int index = i;
			char c = buffer[index];
			int key = 0;
			switch (i % 5) {
			case 0:
				key = 107;
				break;
			case 1:
				key = 20;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 126;
			}
			buffer[index] = (char) (c ^ key);
		}
		return (new String(chars)).intern();
	}
}
