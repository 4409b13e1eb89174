/*
 * Marks the current transaction as a POJO entry point and then hands the tracked method start to
 * AbstractPojoEntryPoint, so the superclass begins tracking with that entry type already set.
 * Backend handling is reported as disabled for this interceptor. Its registry id comes from the
 * PlayFrameworkEntryPointInterceptor slot of the fast interceptor registry, not from a slot named
 * after this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.util.org.apache.log4j.Logger;

@Deprecated
public class PojoEntryPointInterceptor extends AbstractPojoEntryPoint
{
  private static final int interceptorId;
  /**
   * Static initializers run in textual order, so name and description are set before the static
   * block assigns the id and logger.
   */
  private static final String name = decodeString(toCharArray2(""));
  private static final String description = decodeString(toCharArray2(""));
  private static final Logger logger;

  @Override
  public Object onMethodBeginTracked(Object apiObject, String className, String methodName, Object[] params, int agentTxId)
  {
    // Looked up on every call instead of being cached in a field.
    TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();

    // Sets POJO for both the entry-point and business-transaction types with no match rule or
    // name, and must come before super so the superclass sees it.
    transactionMonitor.setEntryPoint(TransactionEntryPointType.POJO, BusinessTransactionType.POJO, (IMatchPointRule) null, (String) null);

    return super.onMethodBeginTracked(apiObject, className, methodName, params, agentTxId);
  }

  @Override
  protected boolean isBackendDisabled() {
    // A constant true, so the superclass is always told to skip backend handling for these entry
    // points.
    return true;
  }

  public int getInterceptorId() {
    return interceptorId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  // Prepares an obfuscated string constant for decoding
  private static char[] toCharArray2(String s) {
    char[] chars = s.toCharArray();
    // Only a single-character input gets this extra XOR with 0xf; other lengths are returned
    // unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0xf;
    }
    return chars;
  }

  // Decodes an obfuscated string constant with a rotating XOR key
  private static String decodeString(char[] chars) {
    // Each character is XORed with one of five keys picked by its index modulo 5, and the result
    // is interned.
    for (int j = 0; j < chars.length; j++) {
      int key;
      switch (j % 5) {
        case 0:
          key = 113;
          break;
        case 1:
          key = 101;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 39;
          break;
        default:
          key = 15;
          break;
      }
      chars[j] = (char) (chars[j] ^ key);
    }
    return new String(chars).intern();
  }

  static
  {
    interceptorId = FastInterceptorClassRegistry.Id.PlayFrameworkEntryPointInterceptor.ordinal();

    logger = Logger.getLogger(decodeString(toCharArray2("")));
  }
}
