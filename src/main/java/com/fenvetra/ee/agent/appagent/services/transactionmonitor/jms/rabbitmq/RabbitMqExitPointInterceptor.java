/*
 * Turns intercepted RabbitMQ client calls into JMS exit calls that need backend resolution and
 * carry snapshot detail. Both capture flags return false, and the work is done in the overridden
 * hooks. createExitCallState returns null when the property named by disabledCheckKey is enabled.
 * Otherwise it clears the CorrelationStore and returns a new WebServiceFastInterceptor built from
 * the interceptor, target and parameters. createHandler returns the shared
 * RabbitMqExitCallInterceptor, whose match rules RabbitMqMonitoringModule.configure updates.
 * captureExit writes the first two call arguments into the snapshot detail string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqExitPointInterceptor extends ExitCallInterceptor
{
  private static final String name = decode("".toCharArray());

  private static final Logger logger = Logger.getLogger(name);

  private static final int interceptorId = FastInterceptorClassRegistry.Id.RabbitMqExitPointInterceptor.ordinal();

  private static final String disabledCheckKey = decode("".toCharArray());

  @Override
  protected boolean shouldCaptureEntry(int suspendedFlags)
  {
    return false;
  }

  @Override
  protected boolean shouldCaptureExit(int suspendedFlags)
  {
    return false;
  }

  @Override
  protected void captureEntry(Object invoked, String className, String method, Object[] params, Throwable thrown, Object returnValue, TransactionContext4 ctx, int suspendedFlags)
  {
  }

  @Override
  protected void captureExit(ExitCall state, Object invoked, String className, String method, Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall snapshotExitCall)
  {
    // The detail string holds params[0] followed by params[1], each skipped when null. Two nulls
    // give an empty detail string, and fewer than two parameters throws an index exception.
    StringBuilder paramStrings = new StringBuilder();
    if (params[0] != null)
      paramStrings.append(params[0]).append("");
    if (params[1] != null)
      paramStrings.append(params[1]);
    snapshotExitCall.setDetailString(paramStrings.toString());
  }

  @Override
  protected ExitCallResult createHandler(Object invoked, String className, String method, Object[] params, Throwable thrown, Object returnValue, ExecutionContext ctx, ExitCall state)
  {
    // Every call shares the same handler instance, so backend matching follows whatever configure
    // last pushed to it.
    return RabbitMqExitCallInterceptor.getInstance();
  }

  @Override
  protected TransactionExitPointType getExitPointType()
  {
    return TransactionExitPointType.JMS;
  }

  @Override
  protected boolean isSnapshotActive()
  {
    return true;
  }

  @Override
  protected boolean requiresBackend(ExitCall state) {
    // Every exit call from this interceptor asks for a backend, which the shared handler resolves
    // from the discovery rules.
    return true;
  }

  @Override
  protected ExitCall createExitCallState(TransactionContext2 ctx, ExitCallInterceptor interceptor, Object invoked, String className, String method, Object[] params, int suspendedFlags)
  {
    TransactionMonitor ngTm = TransactionMonitorAgentService.getTransactionMonitor();

    // A null state means no exit call is recorded for this invocation.
    if (ngTm.isPropertyEnabled(disabledCheckKey))
    {
      return null;
    }

    // Called on the class, not on an instance, before each new exit-call state is created.
    CorrelationStore.clear();

    return new WebServiceFastInterceptor(interceptor, invoked, params);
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
    for (int i = 0; i < buffer.length; i++) {
      switch (i % 5) {
      case 0:
        buffer[i] = (char)(buffer[i] ^ 96);
        break;
      case 1:
        buffer[i] = (char)(buffer[i] ^ 27);
        break;
      case 2:
        buffer[i] = (char)(buffer[i] ^ 89);
        break;
      case 3:
        buffer[i] = (char)(buffer[i] ^ 8);
        break;
      default:
        buffer[i] = (char)(buffer[i] ^ 64);
      }
    }

    return new String(buffer).intern();
  }
}
