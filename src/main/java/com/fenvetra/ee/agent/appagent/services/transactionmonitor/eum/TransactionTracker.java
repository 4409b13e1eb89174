package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks which transaction ids are active and removes inactive ones from the transaction monitor.
 */
public class TransactionTracker {	
	private static Logger logger;	
	private BoundedMap<Long, String> activeTransactions = new BoundedMap<Long, String>();
	private BoundedMap<Long, String> pendingTransactions = new BoundedMap<Long, String>();
	private Map<Long, String> stagedTransactions = null;

	public void setEumEnabled(Long transactionId, boolean active) {
		if (stagedTransactions == null) {
			throw new IllegalStateException(messages[3]);
		}
		
		boolean contained = isActive(transactionId);
		if (active != contained) {
			logger.info(messages[1] + transactionId + messages[2] + contained
					+ messages[0] + active + "");
		}
		if (active) {
			stagedTransactions.put(transactionId, "");
		}
	}
	
	public boolean isActive(long rid) {
		return activeTransactions.containsKey(rid);
	}
	
	/**
	 * Records the transaction of the provided rid as pending while EUM has not activated it.
	 */
	public void register(long rid) {
		if (rid > 0 && !isActive(rid)) {
			pendingTransactions.put(rid, "");
		}
	}
	
	public void commitUpdate() {
		if (stagedTransactions == null) {
			throw new IllegalStateException(messages[3]);
		}
		
		// swap old staged transactions out
		activeTransactions.clear();
		activeTransactions.putAll(stagedTransactions);
		stagedTransactions = null;
	}

	public void beginUpdate() {
		stagedTransactions = new HashMap<Long, String>();
	}
	
	/**
	 * Determines whether the transaction with the provided rid may be removed, i.e. whether
	 * the rid is positive, not active and already pending. A rid not yet pending is recorded as pending.
	 * @param rid The transaction request identity (rid) to check
	 * @return whether or not the transaction may be removed
	 */
	private boolean shouldRemove(long rid) {
		// Non-positive rids are unused and cannot be removed.
		if (rid <= 0) {
			return false;
		}
		
		// Active rids are not removed.
		if (isActive(rid)) {
			return false;
		}
		
		// A rid that is already pending may be removed.
		if (pendingTransactions.containsKey(rid)) {
			return true;
		}
		
		// Otherwise record the rid as pending; it may be removed at a later check.
		pendingTransactions.put(rid, "");
		return false;
	}
	
	/**
	 * Checks whether the transaction for the provided rid can be removed, and if so,
	 * removes the rid from the pending transactions and, unless it is active, removes
	 * the transaction from the transaction monitor.
	 * 
	 * @param rid The transaction request identity (rid) to check, and potentially remove.
	 */
	public void removeTransaction(long rid) {
		if (shouldRemove(rid)) {
			pendingTransactions.remove(rid);
			
			// If the rid became active meanwhile, the transaction is kept in the monitor
			if (!isActive(rid)) {
				TransactionMonitorAgentService.getTransactionMonitor().getTransactionRegistry().removeTransaction(rid);
			}
		}
	}
  private static final String[] messages;

  static {
    String[] tmp = new String[4];
    tmp[0] = decodeString(decodeChars(""));
    tmp[1] = decodeString(decodeChars(""));
    tmp[2] = decodeString(decodeChars(""));
    tmp[3] = decodeString(decodeChars(""));
    messages = tmp;
    logger = Logger.getLogger(decodeString(decodeChars("")));
  }

  private static char[] decodeChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length == 1) cs[0] = ((char) (cs[0] ^ '?'));
    return cs;
  }

  private static String decodeString(char[] cs) {
    char[] res = cs;
    for (int i = 0; i < res.length; i++) {
      res[i] = ((char) (res[i] ^ getXorVal(i)));
    }

    return new String(res).intern();
  }

  private static int getXorVal(int i) {
    switch (i % 5) {
    case 0:
      return 57;
    case 1:
      return 120;
    case 2:
      return 115;
    case 3:
      return 125;
    default:
    }
    return 63;
  }
}
