/*
 * Attaches a correlation header to intercepted RabbitMQ client calls without creating exit calls
 * itself. On method entry, captureEntry builds a header from the current transaction context, or
 * takes a disabled header when there is no context. It stores the header in this instance's
 * CorrelationStore, keyed by the call's first argument. onMethodEndTracked removes that entry
 * before delegating to the superclass, so each stored header lasts for one intercepted call. Exit
 * capture, handler creation, exit-call state, backend resolution and snapshots are all turned off
 * by returning false or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqClientCorrelationInterceptor extends ExitCallInterceptor
{
  /**
   * Per-instance store mapping a call's first argument to its header. It is filled in captureEntry
   * and emptied in onMethodEndTracked.
   */
  private final CorrelationStore correlationStore = new CorrelationStore();

  private static final String disabledCheckKey = decode("".toCharArray());

  private static final String name = decode("".toCharArray());

  /**
   * Taken from the registry enum ordinal, so the id stays in step with the
   * Id.RabbitMqClientCorrelationInterceptor position.
   */
  private static int interceptorId = FastInterceptorClassRegistry.Id.RabbitMqClientCorrelationInterceptor
    .ordinal();

  private static final Logger logger = Logger.getLogger(name);

  /**
   * Entry is always captured, so every intercepted call reaches captureEntry unless the disable
   * property is set.
   */
  @Override
  protected boolean shouldCaptureEntry(int suspendedFlags)
  {
    return true;
  }

  @Override
  protected boolean shouldCaptureExit(int suspendedFlags)
  {
    // Exit capture is off, so captureExit below stays empty and cleanup happens in
    // onMethodEndTracked instead.
    return false;
  }

  @Override
  protected void captureEntry(Object invoked, String className, String method, Object[] params,
      Throwable thrown, Object returnValue, TransactionContext4 ctx, int suspendedFlags)
  {
    // When the property named by disabledCheckKey is enabled, nothing is stored, and the removal
    // at method end finds no entry for this call.
    if (TransactionMonitorAgentService.getTransactionMonitor().isPropertyEnabled(
        disabledCheckKey)) {
      return;
    }

    String correlationHeader = null;

    // With a context, the header is built from that context and its current exit call. Without
    // one, the disabled header is stored so downstream code still receives a header value.
    if (ctx != null)
      correlationHeader = CorrelationHelper.buildCorrelationHeader(ctx, ctx.getExitCall());
    else {
      correlationHeader = CorrelationHelper.getDisabledHeader();
    }

    // The first parameter is the key, so the intercepted method must take at least one argument.
    this.correlationStore.put(params[0], correlationHeader);
  }

  @Override
  protected void captureExit(ExitCall state, Object invoked, String className, String method,
      Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall snapshotExitCall)
  {
  }

  @Override
  public void onMethodEndTracked(Object invokedPojo, Object returnVal, String methodName, String methodSignature,
      Object[] params, Throwable thrown, Object resultOrError, int state) {
    // Removal runs before the superclass handling, so the header for this call is gone even if
    // that handling throws.
    this.correlationStore.remove(params[0]);

    super.onMethodEndTracked(invokedPojo, returnVal, methodName, methodSignature, params, thrown,
      resultOrError, state);
  }

  @Override
  protected ExitCallResult createHandler(Object invoked, String className, String method, Object[] params,
      Throwable thrown, Object returnValue, ExecutionContext ctx, ExitCall state)
  {
    // No handler is produced; this interceptor only records headers and never reports exit calls.
    return null;
  }

  @Override
  protected TransactionExitPointType getExitPointType()
  {
    return TransactionExitPointType.JMS;
  }

  @Override
  protected boolean requiresBackend(ExitCall state)
  {
    return false;
  }

  @Override
  protected ExitCall createExitCallState(TransactionContext2 ctx, ExitCallInterceptor interceptor, Object invoked,
      String className, String method, Object[] params, int suspendedFlags)
  {
    // Returning null means no exit-call state is created for these calls.
    return null;
  }

  @Override
  protected boolean isSnapshotActive() {
    return false;
  }

  @Override
  public int getInterceptorId() {
    return interceptorId;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getDescription()
  {
    return name;
  }

  // Reverses the XOR masking of the string constants.
  private static String decode(char[] buffer) {
    // XORs each char with one of five values chosen by index modulo 5. This class has no
    // first-char mask step.
    for (int i = 0; i < buffer.length; i++) {
      switch (i % 5) {
      case 0:
        buffer[i] = (char)(buffer[i] ^ 109);
        break;
      case 1:
        buffer[i] = (char)(buffer[i] ^ 100);
        break;
      case 2:
        buffer[i] = (char)(buffer[i] ^ 16);
        break;
      case 3:
        buffer[i] = (char)(buffer[i] ^ 99);
        break;
      default:
        buffer[i] = (char)(buffer[i] ^ 21);
      }
    }

    return new String(buffer).intern();
  }
}
