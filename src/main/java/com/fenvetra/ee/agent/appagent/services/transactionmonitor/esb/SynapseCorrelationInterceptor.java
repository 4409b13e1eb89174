/*
 * Reads a correlation header from an incoming message through reflection and, while correlation is
 * enabled, passes it to CorrelationHelper to load the caller's metadata onto the current thread.
 * onMethodBeginTracked returns a non-null marker only when that processing reports success.
 * onMethodEndTracked resets the tracker's thread state only when its state argument is non-null.
 * As a result, a call whose begin step loaded nothing leaves thread state untouched at the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseCorrelationInterceptor extends AbstractInterceptor
{

  private static final int interceptorId = Id.SynapseServerWorkerCorrelationInterceptor.ordinal();
  private static final String interceptorName = decodeString(stringToChars(""));
  private static final String description = decodeString(stringToChars(""));

  /**
   * The monitor is fetched once per instance and used both for the correlation-enabled check and
   * for resetting thread state.
   */
  private final TransactionMonitor tracker = TransactionMonitorAgentService.getTransactionMonitor();
  private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));

  private static final String[] lookupStrings=new String[]{
      decodeString(stringToChars("")), /* 0 */
      decodeString(stringToChars("")), /* 1 */
      decodeString(stringToChars("")), /* 2 */
      decodeString(stringToChars("")), /* 3 */
      decodeString(stringToChars("")), /* 4 */
  };

  public SynapseCorrelationInterceptor()
  {
  }

  @Override
  public int getInterceptorId() {
    return interceptorId;
  }

  @Override
  public String getName() {
    return interceptorName;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    // Returning true asks for the end callback, which is where metadata loaded at begin is
    // cleared.
    return true;
  }

  @Override
  public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] params, int sequenceId)
  {
    boolean metaDataPopulated = false;


    try
    {
      if(object!=null)
      {
        // A null intercepted object or a null field value skips all processing, and null is
        // returned.
        Object messageContext = ReflectionUtil.readField(object, lookupStrings[3]);

        if ( messageContext != null )
        {
          // If the field value's class name contains lookupStrings[1], the header is read from
          // that value; otherwise it is read from the intercepted object itself.
          if ( ReflectionUtil.getClassName(messageContext).contains( lookupStrings[1] ) ) {
            object = messageContext;
          }
          Object corrId = ReflectionUtil.invokeMethod( object, lookupStrings[4] );
          if( logger.isDebugEnabled() ) {
            logger.debug( lookupStrings[2] + corrId );
          }
          // Only a String header is processed, and only while correlation is enabled.
          if ( corrId != null && corrId instanceof String ){
            if( tracker.isCorrelationEnabled() )
              metaDataPopulated = CorrelationHelper.processIncomingHeader( ( String )corrId );
          }
        }
      }
    }
    catch (ReflectionException2 re2)
    {
      // Reflection failures are logged at debug level only and leave the result null, so the end
      // callback does nothing.
      if(logger.isDebugEnabled())
      {
        logger.debug(lookupStrings[0], re2);
      }
    }

    // A Byte of 1 serves only as a non-null flag that metadata was populated.
    return metaDataPopulated ? (byte) 1 : null;
  }

  public void onMethodEndTracked(Object object, Object retVal, String className, String methodName, Object[] params, Throwable thrown, Object state, int sequenceId)
  {
    if(state!=null)
    {
      tracker.resetThreadState();
    }
  }

  private static char[] stringToChars( String in ) {
    char[] chars = in.toCharArray();
    // single-character strings get an extra mask
    if (chars.length == 1) {
      // A one-character input gets an extra XOR on that character before decodeString applies its
      // own key.
      chars[0] ^= 0x66;
    }
    return chars;
  }

  private static String decodeString( char[] arr ) {
    char[] c = new char[]{123,76,112,52,102};
    int i = 0;
    int j = arr.length;
    // Each character is XORed in place with a five-character key, cycling by index. For example,
    // index 5 wraps back to key position 0. The result is interned.
    while( j > i ) {
      arr[i] ^= c[i%c.length];
      i++;
    }
    return new String( arr ).intern();
  }
}
