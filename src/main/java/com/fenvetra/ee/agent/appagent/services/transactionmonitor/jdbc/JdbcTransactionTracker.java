/*
 * Tracks JDBC statement executions and turns slow or failed ones into snapshot exit calls. A
 * single static instance holds an ObjectPool of JdbcExecutionContext, read with get and written
 * with set. startTracking or startTrackingWithCall creates the context on first use and adds a
 * record for the statement. completeTracking and checkExitDuration update that record's times,
 * reportError raises an error and a snapshot exit, and endTracking finishes the record through
 * finishRecord. Calls for a statement that has no record, or made when no context exists, do
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.string.StringUtils;

public class JdbcTransactionTracker {
    private static final JdbcTransactionTracker instance;
    private final ObjectPool<JdbcExecutionContext> contexts = new ObjectPool();
    /**
     * When true, both start methods return before creating a context or record, so later calls
     * find nothing. endTracking and the lookup methods are not gated by this flag.
     */
    public static boolean disabled;
    /**
     * A single property array built from table entries 2 and 3; every snapshot exit call built
     * here is given this same array.
     */
    private static final NameValuePair[] properties;

    private static final String[] strings = new String[4];

    static {
        strings[0] = decodeString("");
        strings[1] = decodeString("");
        strings[2] = decodeString("");
        strings[3] = decodeString("");
        // The instance is created after the table is filled, and properties is built last because
        // it reads entries 2 and 3.
        instance = new JdbcTransactionTracker();
        properties = new NameValuePair[] { new NameValuePair(strings[2], strings[3]) };
    }

    public static void endTracking(Object statement, boolean errorOnly) {
        final JdbcExecutionContext context = JdbcTransactionTracker.instance.contexts.get();
        if (null != context) {
            // errorOnly is passed on as finishRecord's isError argument.
            context.finishRecord(statement, errorOnly);
        }
    }
    
    public static void startTracking(Object statement, String invokedClass, String invokedMethod) {
        if (JdbcTransactionTracker.disabled) {
            return;
        }
        JdbcExecutionContext context = JdbcTransactionTracker.instance.contexts.get();
        // The context is created lazily and stored with set, so the first start call allocates it
        // and later calls reuse it until clearContext drops it.
        if (null == context) {
            context = new JdbcExecutionContext();
            JdbcTransactionTracker.instance.contexts.set(context);
        }
        context.addExitRecord(statement, invokedClass, invokedMethod);
    }

    public static void startTrackingWithCall(Object statement, SnapshotExitCall exitCall) {
        if (JdbcTransactionTracker.disabled) {
            return;
        }
        JdbcExecutionContext context = JdbcTransactionTracker.instance.contexts.get();
        if (null == context) {
            context = new JdbcExecutionContext();
            JdbcTransactionTracker.instance.contexts.set(context);
        }
        context.addExitCallRecord(statement, exitCall);
    }

    public static void completeTracking(Object statement) {
        final JdbcExecutionContext context = JdbcTransactionTracker.instance.contexts.get();
        if (null != context) {
            final JdbcExitRecord entry = context.findRecord(statement);
            if (entry != null) {
                // Only the end time is set here; checkExitDuration computes elapsed from the start
                // time and Clock.now() instead.
                entry.setEndTime(Clock.now());
            }
        }
    }

    public static void reportError(Object statement, String inovokedClass, String invokedMethod, Throwable throwable) {
        final JdbcExecutionContext context = JdbcTransactionTracker.instance.contexts.get();
        if (context != null) {
            final JdbcExitRecord entry = context.findRecord(statement);
            if (null != entry) {
                final StringBuilder builder = new StringBuilder();
                // The error message is a table prefix followed by the record's detail string.
                builder.append(JdbcTransactionTracker.strings[0]).append(entry.getDetailString()).append("");
                final ErrorDetails details = ErrorFactory.create(throwable, builder.toString());
                TransactionMonitorAgentService.getTransactionMonitor().getErrorHandler().reportError(details);
                // The duration is Clock.now() minus the record's start time, narrowed to int. Null
                // is passed as errorDetails, so this exit call carries no error count.
                reportSnapshotExit(inovokedClass, invokedMethod, entry, (int) (Clock.now() - entry.getStartTime()), null);
            }
        }
    }

	public static void checkExitDuration(Object statement, String invokedClass, String invokedMethod) {
		final JdbcExecutionContext context = JdbcTransactionTracker.instance.contexts.get();
        if (context != null) {
            final JdbcExitRecord entry = context.findRecord(statement);
            if (entry != null) {
                // Example: a start time of 1000 and a Clock.now() of 1250 give an elapsed time of
                // 250, which is stored on the record before it is marked complete.
                final int elapsed = (int) (Clock.now() - entry.getStartTime());
                entry.setElapsed(elapsed);
                entry.markComplete();
                // A snapshot is considered only for records not yet finished, and only when
                // elapsed exceeds SnapshotManager2.slowCallThreshold. Once reportSnapshotExit
                // passes its guards it marks the record finished, so later checks for that record
                // skip it.
                if (!entry.isFinished()) {
				if (entry.getElapsed() > SnapshotManager2.slowCallThreshold) {
					reportSnapshotExit(invokedClass, invokedMethod, entry, elapsed, null);
				}
                }
            }
        }
	}

	private static void reportSnapshotExit(final String invokedClass, final String invokedMethod,
			final JdbcExitRecord entry, final int elapsed, ErrorDetails errorDetails) {
		final int geFlag = AgentFlags.geFlag;
		final TransactionContext4 rootContext = TransactionMonitorAgentService.getTransactionMonitor().getInvocationContext();
		// Nothing is built unless an invocation context exists, is snapshotting, is not suppressed
		// and has a snapshot request.
		if (rootContext == null || rootContext.isSnapshotting() == false || rootContext.isSuppressed()) {
			return;
		}
		
		final SnapshotRequest snapshotContext = rootContext.getSnapshotRequest();
		if(null == snapshotContext ) {
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		final SnapshotExitCall exitCall = new SnapshotExitCall();
		if (errorDetails != null) {
			exitCall.setErrorCount(1);
			exitCall.setErrorDetails(errorDetails.getDetails());
		}
		// The calling method is the invoked class and method joined, and the same builder is
		// reused below for the sequence counter.
		builder.append(invokedClass).append("").append(invokedMethod);
		exitCall.setCallingMethod(builder.toString());
		exitCall.setTimeTakenInMillis(elapsed);
		final String snapshotId = rootContext.getRequestGuid();
		final int sequenceCounter = rootContext.getSequenceNumber();
		// With a request guid, the counter is built from the guid and the sequence number, and it
		// is replaced by the bare sequence number when geFlag is nonzero. Without a guid, the
		// counter is the bare sequence number.
		if (snapshotId != null) {
			StringUtils.appendPadding(builder, 0);
			builder.append(snapshotId).append("").append(sequenceCounter);
			exitCall.setSnapshotSequenceCounter(builder.toString());
			if (geFlag != 0) {
				exitCall.setSnapshotSequenceCounter(String.valueOf(sequenceCounter));
			}
		} else {
			exitCall.setSnapshotSequenceCounter(String.valueOf(sequenceCounter));
		}

		exitCall.setToComponentId(entry.getComponentId());
		exitCall.setType(TransactionExitPointType.JDBC);
		exitCall.setExitPointName(JdbcTransactionTracker.strings[1]);
		exitCall.setProperties(JdbcTransactionTracker.properties);
		exitCall.setDetailString(entry.getDetailString());
		// The record's elapsed time and row count are added to the call as result-set iteration
		// time and row count.
		exitCall.addResultSetIterationTime(entry.getElapsed());
		exitCall.addResultSetRowsCount(entry.getRowCount());
		// The exit call is linked back to the record only when the snapshot request accepts it.
		if (snapshotContext.recordExitCall(exitCall)) {
		    entry.setSnapshotCall(exitCall);
		}
		// With error details present and geFlag zero, the method returns before the record is
		// marked finished.
		if (errorDetails != null) {
			exitCall.setErrorCount(1);
			exitCall.setErrorDetails(errorDetails.getDetails().toString());
			if (geFlag == 0) {
				return;
			}
		}
		entry.setFinished(true);
	}
    
    public static void clearContext() {
        // Stores null, so the next start call creates a fresh context and records in the dropped
        // context are no longer found by these methods.
        JdbcTransactionTracker.instance.contexts.set(null);
    }

    public static void resetContext() {
        try {
            // A ReflectionException2 from clear is caught and the method simply returns.
            JdbcTransactionTracker.instance.contexts.clear();
        }
        catch (ReflectionException2 e) {
            return;
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String encoded) {
        // XORs each char in place with one of five keys picked by index modulo 5 and returns the
        // interned result.
        final char[] data = encoded.toCharArray();
        int key;
        for (int index = 0; data.length > index; ++index) {
            switch (index % 5) {
                case 0: {
                    key = 97;
                    break;
                }
                case 1: {
                    key = 39;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 12;
                    break;
                }
                default: {
                    key = 16;
                    break;
                }
            }
            data[index] ^= (char) key;
        }
        return new String(data).intern();
    }
}
