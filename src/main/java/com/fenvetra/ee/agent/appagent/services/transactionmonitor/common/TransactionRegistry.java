/*
 * Holds up to about 2000 transaction contexts in a bounded map, each keyed by its own
 * TransactionInfo acting as a SessionKey. Lookups start from the transaction monitor's current
 * context, and a missing TransactionInfo is created on demand with a generated id. Renaming goes
 * through updateTransaction, which creates the entry if needed, wires async contexts into exit
 * call tracking and correlation, and rekeys the entry. Lookup by session id, name generation, name
 * binding and session names throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTransactionConfigService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EndToEndLatencyCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Registry of transaction contexts keyed by their transaction entries.
 */
public class TransactionRegistry implements ContextRegistry {
	private static final Logger log = Logger.getLogger(decode(toChars("")));

	// Only keep ~ 2000 transactions in here. 
	private final BoundedMap<SessionKey, TransactionContext4> contextMap = new BoundedCache<SessionKey, TransactionContext4>(
			2000, strings[4], strings[3]);

	/**
	 * The static block fills this at class initialization, before any instance exists, so
	 * contextMap's initializer can read strings[3] and strings[4] even though it appears first.
	 */
	private static final String[] strings;

	static {
		String[] stringCodes = new String[] { decode(toChars("")),
				decode(toChars("")),
				decode(toChars("")),
				decode(toChars("")),
				decode(toChars("")),
				decode(toChars("")), decode(toChars("")) };
		strings = stringCodes;
	}

	/**
	 * Reading the name can create an entry as a side effect; the result is null only when no
	 * context is current.
	 */
	public String getTransactionName() {

		TransactionInfo transactionInfo = findTransactionContext();
		if (transactionInfo != null) {
			return transactionInfo.getMatchKey();
		}

		return null;
	}

	private TransactionInfo findTransactionContext() {
		TransactionContext4 context = TransactionMonitorAgentService
				.getTransactionMonitor().getCurrentContext();

		if (context == null)
			return null;

		TransactionInfo transactionEntry = context.getTransactionInfo();
		// Create an entry if the context has none yet
		if (transactionEntry == null)
			transactionEntry = createTransactionContext(context);
		return transactionEntry;
	}

	/**
	 * Returns false for a null name, for no current context, or for a locked name (after logging a
	 * warning). Otherwise it returns true, and updateTransaction also covers a context that has no
	 * entry yet.
	 */
	public boolean setTransactionName(String newName) {

		if (newName == null) {
			return false;
		}

		TransactionContext4 context = TransactionMonitorAgentService
				.getTransactionMonitor().getCurrentContext();
		if (context == null)
			return false;
		else if (context.isNameLocked()) {
			log
					.warn(strings[2] + context.getBusinessTransaction().getName()
							+ "");
			return false;
		}
		updateTransaction(context.getTransactionInfo(), newName, context);
		return true;
	}

	public TransactionContext4 findSession(String sessionId) {
		throw new UnsupportedOperationException();
	}

	public String generateName(TransactionContext4 context,
			String girthImplProvidedValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * putIfAbsent keeps the first context stored under a key, and later puts with an equal key are
	 * ignored.
	 */
	public void putSession(SessionKey key, TransactionContext4 context) {
		contextMap.putIfAbsent(key, context);
	}

	public void register(TransactionContext4 context, String sessionKey) {
		putSession(new CorrelationKey(sessionKey, false), context);
	}

	public TransactionContext4 getSession(SessionKey key) {
		return contextMap.get(key);
	}

	/**
	 * Returns true whenever the context has an entry, whether or not the map still held it.
	 */
	public boolean removeSession(TransactionContext4 context) {
		TransactionInfo entry = context.getTransactionInfo();
		if (entry != null) {
			contextMap.remove(entry);
			if (log.isDebugEnabled()) {
				log.debug(strings[1] + context);
			}
			return true;
		}
		return false;
	}

	public void bindName(String sessionId, String agentProvidedName,
			TransactionContext4 context) {
		throw new UnsupportedOperationException(strings[0]);
	}

	/**
	 * A null entry is replaced by a new one carrying newName, which is attached to the context and
	 * stored. Processing stops there for synchronous contexts and for async ones the filter
	 * rejects. Otherwise the entry is bound for exit call tracking and, when a correlation manager
	 * exists, gets a collector with count 1. The rename below then runs only if
	 * asyncTransactionRename is set.
	 */
	public void updateTransaction(TransactionInfo entryToUpdate,
			String newName, TransactionContext4 liveContext) {
		boolean registerTransaction = false;
		boolean nameBoundLocally = false;

		if (entryToUpdate == null) {
			entryToUpdate = new TransactionInfo(liveContext, registerTransaction, nameBoundLocally, newName);
			liveContext.setTransactionInfo(entryToUpdate);
			contextMap.put(entryToUpdate, liveContext);

			if (!liveContext.isAsync() || !ExitCallTracker2.applyFilter(liveContext)) {
				return;
			}
			
			ExitCallTracker2.bindTransactionContext(liveContext, entryToUpdate);
			
			AsyncTransactionConfigService correlationManager = TransactionMonitorAgentService.getCorrelationManager();
			EndToEndLatencyCollector initialCollector = null;
			if (correlationManager != null) {
				initialCollector = correlationManager
					.getOrCreateEntry(liveContext);
				initialCollector.setCount(1);
				entryToUpdate.setExitMatch(initialCollector);
			}
			
			if (!AgentFlags.asyncTransactionRename)
				return;
		}

		// The old key is captured before setKey overwrites it, so the demarcator receives the old
		// key paired with newName.
		String key = entryToUpdate.getKey();

		// Update the transaction monitor demarcator now.
		ThreadTransactionContext demarcator = (ThreadTransactionContext) TransactionMonitorAgentService.getDemarcator();
		demarcator.renameTransaction(key, newName);

		// The entry is removed before its key changes and put back afterwards, so the map finds it
		// under the new key if its hashing depends on the key.
		contextMap.remove(entryToUpdate);
		entryToUpdate.setKey(newName);
		contextMap.put(entryToUpdate, liveContext);
	}

	public String getSessionName(TransactionContext4 sessionContext) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		contextMap.clear();
	}

	public TransactionInfo createTransactionContext(
			TransactionContext4 httpContext) {
		// The id comes from IdGenerator, and both flags are false, as for the new entries built in
		// updateTransaction.
		String transactionId = generateTransactionId();
		TransactionInfo transEntry = new TransactionInfo(httpContext, false, false, transactionId);
		httpContext.setTransactionInfo(transEntry);
		contextMap.put(transEntry, httpContext);
		if (log.isDebugEnabled())
			log.debug(strings[6] + httpContext + strings[5]
					+ transactionId);
		return transEntry;
	}

	public void flush() {
	}

	private String generateTransactionId() {
		return IdGenerator.generate();
	}

	// Strings are stored XOR-encoded
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		// Only one-char inputs get this extra XOR, and it is applied before decode's positional
		// keys.
		if (chars.length == 1) {
			chars[0] ^= 0x4b;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		// Each char's key depends on its index modulo 5, and the result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 99;
				break;
			case 1:
				key = 59;
				break;
			case 2:
				key = 55;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 75;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
