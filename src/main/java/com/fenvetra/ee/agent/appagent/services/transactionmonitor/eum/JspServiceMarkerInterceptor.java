/*
 * Does nothing on method entry or exit: begin returns null, end is empty and shouldCallOnMethodEnd
 * returns false. What it supplies is its identity, the EUMJspServiceMarker ordinal, plus a name
 * and description taken from its string table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JspServiceMarkerInterceptor
  extends AbstractInterceptor
{
  private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));
  private static final String[] encodedStrings = { xorDecode(toXorChars("")),
    xorDecode(toXorChars("")) };
  
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int trackingId)
  {
    return null;
  }
  
  public void onMethodEndTracked(Object invokedObject, Object state, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int trackingId) {}
  
  /**
   * An ordinal, so the id follows the constant's position in FastInterceptorClassRegistry.Id.
   */
  public int getInterceptorId()
  {
    return FastInterceptorClassRegistry.Id.EUMJspServiceMarker.ordinal();
  }
  
  public String getName()
  {
    return encodedStrings[1];
  }
  
  public String getDescription()
  {
    return encodedStrings[0];
  }
  
  public boolean shouldCallOnMethodEnd()
  {
    return false;
  }
  
  private static char[] toXorChars(String data)
  {
    char[] xor = data.toCharArray();
    // Only single-character input is pre-XORed, here with 0x17.
    if (xor.length == 1)
    {
      xor[0] = ((char)(xor[0] ^ 0x17));
    }
    return xor;
  }
  
  /**
   * Same in-place XOR as the service class but with keys 35, 22, 126, 77 and 23 by index modulo 5.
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
        key = 35;
        break;
      case 1: 
        key = 22;
        break;
      case 2: 
        key = 126;
        break;
      case 3: 
        key = 77;
        break;
      default: 
        key = 23;
      }
      xor[i] = ((char)(c ^ key));
    }
    return new String(xor).intern();
  }
}
