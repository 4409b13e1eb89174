/*
 * On method entry, when the transaction monitor's correlation context is enabled and the third
 * argument is present, sets two attributes on that argument through a reflectively invoked
 * (String, Object) method: the correlation header and the context's text from appendTo. The other
 * branches only log, and every path returns null. Arguments are passed in because
 * shouldPassParamsToOnMethodBegin returns true, and end callbacks are switched off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class VelocityAttributeBindInterceptor
  extends AbstractInterceptor
{
  private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));
  private static final String[] encodedStrings = { xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
  
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int trackingId)
  {
    // Read once per call; when it is 0, each branch returns right after its own step instead of
    // continuing into the later logging.
    int flowMode = AgentFlags.flowMode;
    try
    {
      CorrelationContext correlationContext = TransactionMonitorAgentService.getTransactionMonitor().getCorrelationContext();
      if (correlationContext.isEnabled())
      {
        // Index 2 is the third argument; the signature bound in the service class's static block
        // has four parameter types.
        if ((paramValues != null) && (paramValues[2] != null))
        {
          if (LOG.isDebugEnabled()) {
            LOG.debug(encodedStrings[6] + className + "" + methodName);
          }
          setAttribute(paramValues[2], encodedStrings[3], correlationContext.getCorrelationHeader());
          setAttribute(paramValues[2], encodedStrings[5], correlationContext.appendTo((StringBuilder) null).toString());
          if (flowMode == 0) {
            return null;
          }
        }
        if (LOG.isTraceEnabled())
        {
          LOG.trace(encodedStrings[9] + ThreadUtils.describe(Thread.currentThread()));
          if (flowMode == 0) {
            return null;
          }
        }
        // With debug off this returns, so the outer trace and debug logging below runs only when
        // correlation is disabled or debug is on.
        if (!LOG.isDebugEnabled()) {
          return null;
        }
        LOG.info(encodedStrings[10]);
        if (flowMode == 0) {
          return null;
        }
      }
      if (LOG.isTraceEnabled())
      {
        LOG.trace(encodedStrings[7] + ThreadUtils.describe(Thread.currentThread()));
        if (flowMode == 0) {
          return null;
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.info(encodedStrings[4]);
      }
    }
    catch (ReflectionException2 exception)
    {
      // Logs only failures not already logged, then falls through to return null.
      if (!exception.isLogged()) {
        LOG.error(encodedStrings[8]);
      }
    }
    return null;
  }
  
  public boolean shouldPassParamsToOnMethodBegin()
  {
    return true;
  }
  
  public boolean shouldCallOnMethodEnd()
  {
    return false;
  }
  
  /**
   * Calls a method named by encodedStrings[1] taking (String, Object) on the target's runtime
   * class; failures surface as ReflectionException2 to the caller's catch.
   */
  private void setAttribute(Object target, String name, Object value)
    throws ReflectionException2
  {
    ReflectionUtil.invokeMethod(target, encodedStrings[1], new Class[] { String.class, Object.class }, new Object[] { name, value });
  }
  
  public void onMethodEndTracked(Object invokedObject, Object state, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int trackingId) {}
  
  public int getInterceptorId()
  {
    // An ordinal, so it depends on the constant's position in FastInterceptorClassRegistry.Id.
    return FastInterceptorClassRegistry.Id.EUMVelocityAttributeBindInterceptor.ordinal();
  }
  
  public String getName()
  {
    return encodedStrings[2];
  }
  
  public String getDescription()
  {
    return encodedStrings[0];
  }
  
  private static char[] toXorChars(String data)
  {
    char[] xor = data.toCharArray();
    // Only single-character input is pre-XORed, here with 0xB.
    if (xor.length == 1)
    {
      xor[0] = ((char)(xor[0] ^ 0xB));
    }
    return xor;
  }
  
  /**
   * Same in-place XOR scheme with keys 124, 51, 20, 115 and 11 by index modulo 5; index 3, for
   * example, uses 115.
   */
  private static String xorDecode(char[] xor)
  {
    int n = xor.length;
    for (int i = 0; i < n; i++)
    {
      char c = xor[i];
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 124;
        break;
      case 1: 
        key = 51;
        break;
      case 2: 
        key = 20;
        break;
      case 3: 
        key = 115;
        break;
      default: 
        key = 11;
      }
      xor[i] = ((char)(c ^ key));
    }
    return new String(xor).intern();
  }
}
