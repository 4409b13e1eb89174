/*
 * Declares the entry point that marks RabbitMQ consumer deliveries as JMS-type transaction
 * entries. Its identity is two static constants: a name decoded at class load, used for both
 * getName and getDescription, and an interceptor id. The id is the ordinal of
 * RabbitMqConsumerInterceptor in the fast interceptor registry. What gets matched and how it is
 * handled is left to RabbitMqInstrumentation.getConsumerHandler, which getEntryPointSpec returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.RabbitMqInstrumentation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class RabbitMqConsumerEntryPoint extends AbstractPojoEntryPoint
{
  private static final String name = decode(""
    .toCharArray());

  /**
   * Because the id is an enum ordinal, reordering the registry's Id enum changes this value.
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.RabbitMqConsumerInterceptor
    .ordinal();

  public String getName()
  {
    return name;
  }

  public int getInterceptorId() {
    return interceptorId;
  }

  public String getDescription()
  {
    return name;
  }

  @Override
  protected EntryPointSpec getEntryPointSpec()
  {
    return RabbitMqInstrumentation.getConsumerHandler();
  }

  @Override
  public TransactionEntryPointType getEntryPointType() {
    return TransactionEntryPointType.JMS;
  }

  // Reverses the XOR masking of the string constants.
  private static String decode(char[] buffer) {
    // Five-value XOR cycle by index modulo 5, with values specific to this class. The array is
    // changed in place and the result is interned.
    for (int i = 0; i < buffer.length; i++) {
      switch (i % 5) {
      case 0:
        buffer[i] = (char)(buffer[i] ^ 123);
        break;
      case 1:
        buffer[i] = (char)(buffer[i] ^ 98);
        break;
      case 2:
        buffer[i] = (char)(buffer[i] ^ 25);
        break;
      case 3:
        buffer[i] = (char)(buffer[i] ^ 116);
        break;
      default:
        buffer[i] = (char)(buffer[i] ^ 49);
      }
    }

    return new String(buffer).intern();
  }
}
