/*
 * Builds and tracks business transactions for POJO entry points and the exit calls made inside
 * them. createTransactionFromSpec parses a property-style specification into exit-point entries
 * and asks the transaction monitor to create an active transaction, while createTransaction
 * rebuilds one from stored TransactionInfo. beginExitCall and endExitCall bracket one outgoing
 * call: the first may record a SnapshotExitCall and park it in currentCall, and the second reads
 * it back to fill in time and detail, then removes it. Entry-point creation is capped by the
 * monitor's maximum entry count, and overflow is reported through the warning registry under
 * warnKey.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.protocol.CorrelationIdParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTransactionConfigService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.AgentServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.ThreadLocalPropagator;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExitCallTracker2 {
	/**
	 * Message and property-key texts looked up by index throughout the class; filled once in the
	 * static initializer.
	 */
	private static final String[] strings;
	private static final Logger logger;
	/**
	 * Holds the SnapshotExitCall that beginExitCall recorded and that endExitCall or setCallDetail
	 * later completes; it is a ThreadLocalHolder, which is why inheritCallState can pass it to
	 * ThreadLocalPropagator.
	 */
	private static final ObjectPool<SnapshotExitCall> currentCall;
	static {
		// warnKey is assigned here, before reportEntryPointLimit can use it, even though the field
		// is declared further down; each text goes through decodeToChars and then decodeString.
		warnKey = decodeString(decodeToChars(""));
		// The array is filled from index 35 down to 0, and each entry is interned so that
		// identical texts share one instance.
		String[] decoded = new String[36];
		decoded[35] = decodeString(decodeToChars("")).intern();
		decoded[34] = decodeString(decodeToChars("")).intern();
		decoded[33] = decodeString(decodeToChars("")).intern();
		decoded[32] = decodeString(decodeToChars("")).intern();
		decoded[31] = decodeString(decodeToChars("")).intern();
		decoded[30] = decodeString(decodeToChars("")).intern();
		decoded[29] = decodeString(decodeToChars("")).intern();
		decoded[28] = decodeString(decodeToChars("")).intern();
		decoded[27] = decodeString(decodeToChars("")).intern();
		decoded[26] = decodeString(decodeToChars("")).intern();
		decoded[25] = decodeString(decodeToChars("")).intern();
		decoded[24] = decodeString(decodeToChars("")).intern();
		decoded[23] = decodeString(decodeToChars("")).intern();
		decoded[22] = decodeString(decodeToChars("")).intern();
		decoded[21] = decodeString(decodeToChars("")).intern();
		decoded[20] = decodeString(decodeToChars("")).intern();
		decoded[19] = decodeString(decodeToChars("")).intern();
		decoded[18] = decodeString(decodeToChars("")).intern();
		decoded[17] = decodeString(decodeToChars("")).intern();
		decoded[16] = decodeString(decodeToChars("")).intern();
		decoded[15] = decodeString(decodeToChars("")).intern();
		decoded[14] = decodeString(decodeToChars("")).intern();
		decoded[13] = decodeString(decodeToChars("")).intern();
		decoded[12] = decodeString(decodeToChars("")).intern();
		decoded[11] = decodeString(decodeToChars("")).intern();
		decoded[10] = decodeString(decodeToChars("")).intern();
		decoded[9] = decodeString(decodeToChars("")).intern();
		decoded[8] = decodeString(decodeToChars("")).intern();
		decoded[7] = decodeString(decodeToChars("")).intern();
		decoded[6] = decodeString(decodeToChars("")).intern();
		decoded[5] = decodeString(decodeToChars("")).intern();
		decoded[4] = decodeString(decodeToChars("")).intern();
		decoded[3] = decodeString(decodeToChars("")).intern();
		decoded[2] = decodeString(decodeToChars("")).intern();
		decoded[1] = decodeString(decodeToChars("")).intern();
		decoded[0] = decodeString(decodeToChars("")).intern();
		strings = decoded;
		logger = Logger.getLogger(decodeString(decodeToChars("")));
		currentCall = new ObjectPool<SnapshotExitCall>();
	}

	/**
	 * Private constructor, because every member is static.
	 */
	private ExitCallTracker2() {
	}

	/**
	 * Clears every value held by currentCall's pool. A ReflectionException2 is caught and logged
	 * as a warning only if it was not already reported, so one failure is not logged twice.
	 */
	public static void resetState() {
		try {
			currentCall.resetAll();
		} catch (ReflectionException2 ree) {
			if (!ree.isReported()) {
				logger.warn(strings[35], ree);
			}
		}
	}

	/**
	 * Looks up the POJO business transaction for name and creates it only when it is absent. The
	 * cap counts registered plus pending transactions: with a maximum of 50, 48 registered and 2
	 * pending make 50, so the request is logged, reported and refused with null. An excluded name
	 * also yields null, but without a warning. An existing transaction is returned even when the
	 * count is over the cap.
	 */
	public static TransactionContext getOrCreateEntryPoint(String name) {
		TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
		TransactionContext context = transactionMonitor.getBusinessTransactionRegistry().findTransaction(name, TransactionEntryPointType.POJO);
		if (context == null) {
			int numEntryPoints = transactionMonitor.getBusinessTransactionRegistry().getRegisteredCount() + transactionMonitor.getBusinessTransactionRegistry().getPendingCount();
			int maxNumEntryPoints = TransactionMonitorAgentService.getMaxEntries();
			if (numEntryPoints >= maxNumEntryPoints) {
				logger.warn(strings[2] + name + "");
				logger.warn(strings[4] + TransactionMonitorAgentService.getMaxEntries() + strings[0]);
				reportEntryPointLimit(name);
				return null;
			}
			
			// Exclusion is checked only after the cap, so a full registry reports the limit even
			// for names that would have been excluded.
			if (transactionMonitor.isTransactionExcluded(name, TransactionEntryPointType.POJO)) {
				if (logger.isDebugEnabled()) {
					logger.debug(strings[32] + name + strings[31] + TransactionEntryPointType.POJO + "");
				}
				return null;
			}
			context = transactionMonitor.getBusinessTransactionRegistry().createOrGetTransaction(name, TransactionEntryPointType.POJO, null, null);
		}
		return context;
	}

	/**
	 * Turns a specification string into an active TransactionContext4. It returns null when the
	 * spec is marked excluded, when its exit points exceed the correlation limit, when it names no
	 * endpoint components, or when the monitor declines to create the transaction. Flags read with
	 * Boolean.parseBoolean ignore case and treat a missing property as false.
	 */
	public static TransactionContext4 createTransactionFromSpec(String exitCallString, boolean isJMS) {
		if (logger.isDebugEnabled()) {
			logger.debug(strings[19] + exitCallString + strings[16] + isJMS);
		}
		ClassNameConstants properties = new ClassNameConstants(exitCallString);
		boolean excluded = Boolean.parseBoolean(properties.getProperty(strings[29]));
		if (excluded) {
			return null;
		}
		String matchClass = properties.getProperty(strings[9]);
		String matchMethod = properties.getProperty(strings[13]);
		String matchHTTP = properties.getProperty(strings[18]);
		String matchSpring = properties.getProperty(strings[11]);
		String matchThrift = properties.getProperty(strings[25]);
		String resolved = properties.getProperty(strings[23]);
		List<String> classes = splitList(matchClass);
		List<String> methods = splitList(matchMethod);
		List<String> http = splitList(matchHTTP);
		List<String> spring = splitList(matchSpring);
		List<String> thrift = splitList(matchThrift);
		String matchURL = properties.getProperty(strings[27]);
		List<String> urls = splitList(matchURL);
		List<ExitPointEntry> syncExitTemplates = parseExitPoints(properties);
		if (CorrelationHelper.exceedsLimit(syncExitTemplates)) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[10] + CollectionUtil.toLogString(syncExitTemplates));
			}
			return null;
		}

		List<String> endPointList = splitList(properties.getProperty(strings[14]));
		// This is the same component-name property that parseExitPoints reads, and the JMS branch
		// takes its last element, so an empty list has to stop here.
		if (endPointList.size() == 0) {
			return null;
		}
		// For JMS, an extra exit point is appended only when the last listed exit type is the JMS
		// enum name; it reuses the last endpoint component and takes this agent's component id as
		// its detail.
		if (isJMS) {
			List<String> endPointTypeTemplate = splitList(properties.getProperty(strings[20]));
			if (endPointTypeTemplate.size() > 0)
			{
				if (endPointTypeTemplate.get(endPointTypeTemplate.size() - 1).equals(
						ConstantKeys.enumName(TransactionExitPointType.JMS, TransactionExitPointType.JMS))) {
					syncExitTemplates.add(new ExitPointEntry(endPointList.get(endPointList.size() - 1), TransactionMonitorAgentService
							.getComponentIdString(), TransactionExitPointType.JMS, null));
				}
			}
		}
		// Acts on the last template, which is the JMS one when that entry was just appended.
		updateSequenceFromExitPoint(syncExitTemplates);

		TransactionContext4 result = TransactionMonitorAgentService.getTransactionMonitor().createActiveTransaction(classes, methods, http, spring, thrift, urls, BusinessTransactionType.POJO,
				TransactionEntryPointType.POJO, syncExitTemplates);

		if (result == null)
		{
			return null;
		}
		
		// Unlike the flags read with parseBoolean, resolved is set only for the exact lowercase
		// text true.
		if ((resolved != null) && (Boolean.TRUE.toString().equals(resolved))) {
			result.setResolved(true);
		}

		String autoDiscovered = properties.getProperty(strings[26]);
		boolean lateCorrelating = Boolean.parseBoolean(properties.getProperty(strings[15]));

		if (lateCorrelating) {
			result.setLateCorrelating(true);
		}

		String customEPName = properties.getProperty(strings[22]);
		// The custom name and auto-discovered value are set even when null, while the async
		// continuation template below is set only when present, leaving the transaction's value
		// untouched otherwise.
		result.setCustomEntryPointName(customEPName);
		result.setAutoDiscovered(autoDiscovered);
		result.setSpecification(exitCallString);

		String asyncContinuationTemplateProperties = properties.getProperty(strings[21]);
		if (asyncContinuationTemplateProperties != null)
		{
			result.setAsyncContinuationTemplate(asyncContinuationTemplateProperties);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(strings[28] + matchClass + "" + matchURL + "");
			logger.debug(strings[17] + ExitCallProperties.buildExitCallData(syncExitTemplates));
			logger.debug(strings[24] + autoDiscovered + "");
			logger.debug(strings[12] + result.getEntryPoint() + ']');
		}
		return result;
	}

	/**
	 * Rebuilds a transaction from saved TransactionInfo under the given entry point and marks it
	 * restored. It copies late correlation, exit points, async template, custom name and start
	 * timestamp from the info, and also attaches the info object itself.
	 */
	public static TransactionContext4 createTransaction(TransactionInfo ti, TransactionContext entryPoint) {
		TransactionContext4 transaction = new TransactionContext4(entryPoint, AgentServices.getInstance().getDefaultSettings());
		transaction.setRestored(true);
		transaction.setLateCorrelating(ti.isLateCorrelating());
		transaction.setExitPoints(ti.getExitPoints());
		transaction.setAsyncContinuationTemplate(ti.getAsyncContinuationTemplate());
		transaction.setCustomEntryPointName(ti.getCustomEntryPointName());
		transaction.setTransactionInfo(ti);
		transaction.setStartTimestamp(ti.getStartTimestamp());
		return transaction;
	}

	/**
	 * Builds one ExitPointEntry per id by reading the id, type, detail and component-name lists at
	 * the same index, so those lists must be at least as long as the id list. When
	 * AgentFlags.shortCircuit is set, only the first entry is built. The result is a
	 * ThreadSafeList, which the JMS branch of createTransactionFromSpec appends to.
	 */
	public static List<ExitPointEntry> parseExitPoints(ClassNameConstants properties) {
		boolean shortCircuit = AgentFlags.shortCircuit;
		List<ExitPointEntry> result = new ThreadSafeList<ExitPointEntry>();
		List<String> ids = splitList(properties.getProperty(strings[34]));
		List<String> types = splitList(properties.getProperty(strings[20]));
		List<String> details = splitList(properties.getProperty(strings[33]));
		List<String> componentNames = splitList(properties.getProperty(strings[14]));
		int i = 0;
		while (i < ids.size()) {
			String id = ids.get(i);
			String componentName = componentNames.get(i);
			TransactionExitPointType type = ConstantKeys.parseEnum(TransactionExitPointType.class,
					types.get(i));
			String detail = details.get(i);
			ExitPointEntry exitPoint = new ExitPointEntry(componentName, detail, type, null);
			exitPoint.setId(id);
			result.add(exitPoint);
			i++;
			if (shortCircuit) {
				break;
			}
		}
		return result;
	}

	/**
	 * Looks only at the last entry: when its detail contains the sequence marker, the parsed
	 * sequence goes to the tracker from createTracker. The list must not be empty, and a sequence
	 * that Long.parseLong cannot read throws NumberFormatException to the caller.
	 */
	public static void updateSequenceFromExitPoint(List<ExitPointEntry> correlation) {
		ExitPointEntry exitPoint = correlation.get(correlation.size() - 1);
		if (exitPoint.getDetail().contains(strings[30])) {
			String seq = CorrelationIdParser.parseSequence(exitPoint.getDetail());
			TransactionMonitorAgentService.getTransactionMonitor().createTracker().track(Long.parseLong(seq));
		}
	}

	private static List<String> splitList(String arg) {
		return StringUtils.splitToList(arg);
	}

	/**
	 * Starts an outgoing call and returns the correlation header to send with it. The sequence
	 * number is read once at the start so that the snapshot record and the header carry the same
	 * counter. A SnapshotExitCall is recorded only while the transaction is snapshotting and its
	 * exit calls are not suppressed; the header is built in every case.
	 */
	public static String beginExitCall(TransactionContext4 transaction, String detail, TransactionExitPointType type) {
		int snapshotCounter = transaction.getSequenceNumber();
		if ((transaction.isSnapshotting()) && (!transaction.isExitCallsSuppressed())) {
			SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
			String callerCounter = transaction.getIdentifier();
			// With an identifier, the counter is prefixed by it unless AgentFlags.shortCircuit
			// asks for the bare counter; without an identifier, the bare counter is used.
			if (callerCounter != null) {
				snapshotExitCall.setSnapshotSequenceCounter(callerCounter + "" + snapshotCounter);
				if (AgentFlags.shortCircuit) {
					snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(snapshotCounter));
				}
			} else {
				snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(snapshotCounter));
			}
			snapshotExitCall.setToComponentId(TransactionMonitorAgentService.getTransactionMonitor().getAgentIdentity().getComponentIDString());
			snapshotExitCall.setType(type);
			if (detail != null) {
				snapshotExitCall.setDetailString(detail);
			}
			// Recording and header building both lock the transaction object, so they are
			// serialised against other threads that lock the same transaction.
			synchronized (transaction) {
				TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().recordExitCall(transaction, snapshotExitCall);
			}
			// Parked here so that endExitCall, setCallDetail and getCurrentCall can reach it
			// later.
			currentCall.set(snapshotExitCall);
		}
		String componentId = TransactionMonitorAgentService.getTransactionMonitor().getAgentIdentity().getComponentIDString();
		synchronized (transaction) {
			
			String id = CorrelationHelper.buildCorrelationHeader(transaction, type, componentId, snapshotCounter, false);
			if (logger.isDebugEnabled()) {
				logger.debug(strings[8] + id + "");
			}
			return id;
		}
	}


	/**
	 * Completes a call begun by beginExitCall. When snapshotting, the parked SnapshotExitCall gets
	 * the elapsed time and, if no detail was set, a description of the current thread's stack; it
	 * is then removed so the next call starts clean. Metrics are recorded whenever the entry point
	 * exists and is enabled, whether or not the transaction is snapshotting.
	 */
	public static void endExitCall(TransactionContext4 transaction, int timeInMillis, TransactionExitPointType exitPointType, boolean handledException) {
		if (transaction.isSnapshotting()) {
			SnapshotExitCall snapshotExitCall = currentCall.get();
			if (snapshotExitCall != null) {
				String details = snapshotExitCall.getDetailString();
				if (StringUtils.isEmpty(details)) {
					details = ThreadUtils.describeStack(Thread.currentThread());
					snapshotExitCall.setDetailString(details);
				}
				snapshotExitCall.setTimeTakenInMillis(timeInMillis);
				currentCall.remove();
			}
		}
		TransactionContext entryPoint = transaction.getTransactionContext();
		if ((entryPoint != null) && (entryPoint.isEnabled())) {
			// Any exception from metric recording is logged and dropped, so the instrumented call
			// never sees it.
			try {
				entryPoint.getMetricService().recordExitCall(transaction, TransactionMonitorAgentService.getComponentIdString(), exitPointType,
						transaction.getRequestGuid(), transaction.getExitPoints(), true, timeInMillis, handledException, false, null, true);
			} catch (Exception e) {
				logger.warn(e.toString(), e);
			}
		}
	}

	/**
	 * Overwrites the detail of the call parked by beginExitCall. It returns false and changes
	 * nothing when details is null or no call is parked.
	 */
	public static boolean setCallDetail(String details) {
		if (details == null) {
			return false;
		}
		SnapshotExitCall snapshotExitCall = currentCall.get();
		if (snapshotExitCall == null) {
			return false;
		}
		snapshotExitCall.setDetailString(details);
		return true;
	}

	/**
	 * Warning-registry key for the entry-point limit, assigned in the static initializer above.
	 */
	public static final String warnKey;

	/**
	 * Records a limit warning only when the registry's shouldWarn allows it for warnKey. The
	 * warning's message includes the configured maximum, and a one-entry context map carries the
	 * rejected name.
	 */
	public static void reportEntryPointLimit(String pojoName) {
		TransactionMonitor localTransactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
		if (localTransactionMonitor.getServiceContext().getWarningRegistry().shouldWarn(warnKey)) {
			StringBuilder buf = new StringBuilder();
			buf.append(strings[7]).append(TransactionMonitorAgentService.getMaxEntries()).append(strings[6])
					.append(strings[5]).append(strings[3]);
			Map<String, String> context = new HashMap<String, String>(1);
			context.put(strings[1], pojoName);
			localTransactionMonitor.getServiceContext().getWarningRegistry().recordWarning(warnKey, buf.toString(), context);
			logger.warn(strings[2] + pojoName + "");
			logger.warn(strings[4] + TransactionMonitorAgentService.getMaxEntries() + strings[0]);
		}
	}

	/**
	 * Returns the call parked by beginExitCall, or null once endExitCall has removed it.
	 */
	public static SnapshotExitCall getCurrentCall() {
		return currentCall.get();
	}

	/**
	 * Passes currentCall to ThreadLocalPropagator together with parentThread and logger;
	 * currentCall is the only holder passed.
	 */
	public static void inheritCallState(Thread parentThread) {
		ThreadLocalPropagator.propagate(parentThread, logger, new ThreadLocalHolder[] { currentCall });
	}

	/**
	 * Returns whether the correlation manager has configuration for the transaction and stores the
	 * same answer on it. A missing manager counts as no match; for a null transaction the method
	 * returns false and stores nothing.
	 */
	public static boolean applyFilter(TransactionContext4 transaction) {
		boolean hasMatch = false;
		AsyncTransactionConfigService correlationManager = TransactionMonitorAgentService.getCorrelationManager();
		if (correlationManager != null) {
			if (transaction != null) {
				hasMatch = correlationManager.hasConfigFor(transaction);
			}
		}
		if (transaction != null) {
			transaction.setHasCorrelationConfig(hasMatch);
		}
		return hasMatch;
	}

    /**
     * Copies into transactionInfo the async configs registered for the id of the snapshot
     * transaction's entry point. Unlike applyFilter, it expects both a correlation manager and an
     * entry point to be present.
     */
    public static void bindTransactionContext(TransactionContext4 snapshotTransaction, TransactionInfo transactionInfo)
    {
    	transactionInfo.setAsyncConfigs(TransactionMonitorAgentService.getCorrelationManager().getConfigs(snapshotTransaction.getTransactionContext().getId()));
    }
	
	/**
	 * Converts the text to a char array. A single-character input has that character XORed with a
	 * fixed key; longer input is returned unchanged.
	 */
	private static char[] decodeToChars(String n) {
	    char[] c = n.toCharArray();
	    if (c.length == 1) {
	      c[0] ^= 'Z';
	    }
	    return c;
	  }

	  /**
	   * XORs each character in place with one of five fixed keys chosen by its index modulo 5, so
	   * indexes 0 and 5 share a key, then interns the result. The array passed in is overwritten.
	   */
	  private static String decodeString(char[] a)
	  {
	    String result = null;
	    
	    char c;
	    int l = a.length;
	    for (int i = 0; l > i; i++)
	    {
	      c = a[i];
	      switch (i % 5)
	      {
	      case 0: 
	        c = (char)(c ^ 's');
	        break;
	      case 1: 
	        c = (char)(c ^ 0x14);
	        break;
	      case 2: 
	        c = (char)(c ^ 0x8);
	        break;
	      case 3: 
	        c = (char)(c ^ '(');
	        break;
	      default: 
	        c = (char)(c ^ 'Z');
	      }
	      a[i] = c;
	    }
	    result = new String(a).intern();
	    return result;
	  }
}
