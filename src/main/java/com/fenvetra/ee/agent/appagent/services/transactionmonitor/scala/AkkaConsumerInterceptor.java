/*
 * Starts a transaction for an intercepted call only when the current thread has none, and ends it
 * and clears the thread's state afterward. onMethodBeginTracked returns null when a transaction is
 * already active. That null comes back as previousTxContext in onMethodEndTracked, which then does
 * nothing, so only the call that began tracking also finishes it. Both hooks hand the tracking
 * work to RequestTrackingInterceptor and wrap it in debug-level state logging from the shared
 * TransactionMonitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDebugLog;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestTrackingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AkkaConsumerInterceptor extends RequestTrackingInterceptor
{
  /**
   * Fetched once per instance from the agent service and used for the active-transaction check,
   * the debug logging and the final thread reset.
   */
  private final TransactionMonitor transactionMonitor;
  private static Logger logger;
  /**
   * Ordinal of this class's entry in the fast interceptor registry, assigned in the static block.
   */
  private static final int interceptorId;
  private static final String name;
  private static final String description;
  /**
   * Four debug labels: entries 0 and 1 bracket the end hook, and entries 3 and 2 come before and
   * after the begin hook.
   */
  private static final String[] debugMessages;

  public AkkaConsumerInterceptor()
  {
    this.transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  @Override
  public int getInterceptorId()
  {
    return interceptorId;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public Object onMethodBeginTracked(Object objectContext, String className, String methodName, Object[] params, int agentTxId)
  {
    // A transaction already on this thread belongs to an outer call, so this call stays untracked
    // and the null tells the end hook to skip it.
    if (this.transactionMonitor.getCurrentTransaction() != null) {
      return null;
    }
    if (logger.isDebugEnabled()) {
      TransactionDebugLog.logState(logger, debugMessages[3], this.transactionMonitor);
    }
    Object ptc = super.onMethodBeginTracked(objectContext, className, methodName, params, agentTxId);

    if (logger.isDebugEnabled()) {
      TransactionDebugLog.logState(logger, debugMessages[2], this.transactionMonitor);
    }
    return ptc;
  }

  @Override
  public void onMethodEndTracked(Object objectContext, Object returnValue, String className, String methodName, Object[] params, Throwable exception, Object previousTxContext, int agentTxId)
  {
    // Null here means the begin hook declined to track this call, so there is no transaction to
    // end.
    if (previousTxContext == null) {
      return;
    }
    if (logger.isDebugEnabled()) {
      TransactionDebugLog.logState(logger, debugMessages[0], this.transactionMonitor);
    }
    super.onMethodEndTracked(objectContext, returnValue, className, methodName, params, exception, previousTxContext, agentTxId);

    if (logger.isDebugEnabled()) {
      TransactionDebugLog.logState(logger, debugMessages[1], this.transactionMonitor);
    }
    // Runs only after the superclass end logic, so that logic still sees the thread's transaction
    // state before it is reset.
    this.transactionMonitor.resetThreadState();
  }

  // Prepares an obfuscated string constant for decoding
  private static char[] toCharArray(String s)
  {
    char[] chars = s.toCharArray();
    // Only a single-character input gets this extra XOR before decodeString; empty and longer
    // arrays pass through unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x67;
    }
    return chars;
  }

  // Decodes an obfuscated string constant with a rotating XOR key
  private static String decodeString(char[] chars)
  {
    // Each character is XORed with one of five keys picked by its index modulo 5; an empty array
    // yields an empty interned string.
    for (int j = 0; j < chars.length; j++) {
      int key;
      switch (j % 5) {
      case 0:
        key = 77; break;
      case 1:
        key = 27; break;
      case 2:
        key = 95; break;
      case 3:
        key = 37; break;
      default:
        key = 103;
      }
      chars[j] = (char)(chars[j] ^ key);
    }
    return new String(chars).intern();
  }

  static
  {
    String[] messages = new String[4];
    description = decodeString(toCharArray(""));
    name = decodeString(toCharArray(""));
    messages[0] = decodeString(toCharArray(""));
    messages[1] = decodeString(toCharArray(""));
    messages[2] = decodeString(toCharArray(""));
    messages[3] = decodeString(toCharArray(""));
    debugMessages = messages;

    logger = Logger.getLogger(decodeString(toCharArray("")));

    // Class initialization finishes before any instance hook can run, so the logger, labels and id
    // are always set when the hooks use them.
    interceptorId = FastInterceptorClassRegistry.Id.AkkaConsumerInterceptor.ordinal();
  }
}
