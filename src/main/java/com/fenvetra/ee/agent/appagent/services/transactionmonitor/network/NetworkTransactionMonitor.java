/*
 * Routes transaction-monitor events to a replaceable network dispatcher, using the collector's
 * buffer of recorded network transactions as a gate. handleTransaction unwraps the invocation's
 * transaction context into its network transaction and dispatches it as an entry.
 * forwardTransaction and processExitCall first fetch the buffer's transactions and return without
 * dispatching unless at least one exists. Collector and dispatcher are volatile and can be swapped
 * at run time, so each call uses whichever pair is current. The enabled flag starts false and is
 * only reported back; none of the dispatch methods read it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class NetworkTransactionMonitor
{
    private static final Logger logger = Logger.getLogger(stringSwitch(stringSwitch("")));

    /**
     * Volatile so a value set through setEnabled on one thread is seen by threads calling
     * isEnabled.
     */
    private volatile boolean enabled;
    /**
     * The collector's buffer is what flush and findTransactions read.
     */
    private volatile NetworkCollector collector = new SocketConnectionRecorder();
    private volatile NetworkDispatcher dispatcher = new DefaultNetworkDispatcher();

    /**
     * Debug messages built once at class load: indexes 0 to 3 serve handleTransaction, 5 and 4
     * forwardTransaction, and 7, 6 and 4 processExitCall.
     */
    private static final String[] stringSet = {
      stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch("")), stringSwitch(stringSwitch(""))
    };

    public NetworkTransactionMonitor()
    {
        enabled = false;
    }

    public NetworkCollector getCollector()
    {
        return collector;
    }

    public void setCollector(NetworkCollector collector)
    {
        this.collector = collector;
    }

    public NetworkDispatcher getDispatcher()
    {
        return dispatcher;
    }

    public void setDispatcher(NetworkDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Active means exactly the enabled flag.
     */
    public boolean isActive()
    {
        return isEnabled();
    }

    /**
     * Starting an exit call only flushes the collector's buffer, so its contents are flushed
     * before the call proceeds.
     */
    public void beginExitCall()
    {
        flush();
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Three guards each log at debug and return: no transaction context, a context that is not a
     * NetworkEndpoint, and an endpoint without a network transaction. The dispatcher sees the
     * entry only when all three pass.
     */
    public void handleTransaction(TransactionContext2 invocationContext)  {

        TransactionContext4 tx = invocationContext.getTransactionContext();
        if (tx == null) {
            if (logger.isDebugEnabled())logger.debug(stringSet[0]);
            return;
        }

      // Needed before the cast below, which would otherwise throw ClassCastException for any other
      // context type.
      if (!(tx instanceof NetworkEndpoint)) {
          if (logger.isDebugEnabled())
                logger.debug(stringSet[1] + tx + stringSet[3] + tx.getClass() + "");
          return;
      }

        NetworkTransaction networkTx = ((NetworkEndpoint) tx).getNetworkTransaction();
      if (networkTx == null) {
          if (logger.isDebugEnabled())logger.debug(stringSet[2]);
          return;
      }

        dispatcher.dispatchEntry(networkTx, invocationContext);
    }

    /**
     * The buffered transactions only decide whether to dispatch; the dispatcher receives just the
     * invocation context.
     */
    public void forwardTransaction(TransactionContext2 invocationContext)
    {
        Collection<NetworkTransaction> transactions = findTransactions();

      if (null == transactions || transactions.size() == 0) {
          if (logger.isDebugEnabled())logger.debug(stringSet[5] + invocationContext + stringSet[4]);
          return;
      }

        dispatcher.dispatch(invocationContext);
    }

    /**
     * Unlike findTransactions this uses the buffer without a null check, so a collector whose
     * buffer is null makes flush throw NullPointerException.
     */
    public void flush()
    {
        collector.getBuffer().flush();
    }

    public void processExitCall(ExitCall exitCall, SnapshotExitCall snapshotExitCall, Object currentContext)
    {
        Collection<NetworkTransaction> transactions = findTransactions();
        if (null == transactions || transactions.size() == 0) {
            if (logger.isDebugEnabled())logger.debug(stringSet[7] + exitCall + stringSet[6] + currentContext + stringSet[4]);
            return;
        }
        dispatcher.dispatchExitCalls(transactions, exitCall, snapshotExitCall, currentContext);
    }

    /**
     * Skips the buffer lookup and the empty check; the caller supplies the transactions directly.
     */
    public void processExitCalls(Collection<NetworkTransaction> ntx, ExitCall exitCall, SnapshotExitCall snapshotExitCall, Object currentContext)
    {
        dispatcher.dispatchExitCalls(ntx, exitCall, snapshotExitCall, currentContext);
    }

    /**
     * Yields null when either the buffer or its collection is null, otherwise the buffer's
     * collection as returned, which may be empty; callers treat null and empty alike.
     */
    private Collection<NetworkTransaction> findTransactions()
    {
        NetworkBuffer buffer = collector.getBuffer();
      if (null == buffer) return null;
      Collection<NetworkTransaction> transactions = buffer.getTransactions();
      if (null == transactions) return null;

        return transactions;
    }

    /**
     * Only a one-character input is changed, by XOR with 22; empty and longer strings pass through
     * unchanged.
     */
    private static char[] stringSwitch(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1)
        chars[0] ^= 22;
        return chars ;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, then
     * interns the resulting string.
     */
    private static String stringSwitch(char[] chars) {
        for (int i = 0, z = chars.length; i < z; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 69; break;
                case 1: chars[i] ^= 88; break;
                case 2: chars[i] ^= 21; break;
                case 3: chars[i] ^= 103; break;
                default: chars[i] ^= 22; break;
            }
        }
        return new String(chars).intern() ;
    }
}
