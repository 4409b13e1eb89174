/*
 * Concrete JMS message context that also identifies the message's network endpoint. One of three
 * init methods stores the message together with a connection or wrapper and a destination spec. It
 * then finds the invoked object and derives the vendor name from class names. populate passes the
 * connection, invoked object, vendor and spec to JmsReflectionUtil.resolveDestination to fill the
 * headers. getNetworkTransaction chooses a resolver from the message's class, and reset clears
 * everything for the next message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkTransaction;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Holder for data for the current JMS message analysis.
 */
public class JmsTransactionContext
    extends JmsMessageContext
    implements TransactionContext4, NetworkEndpoint
{

    private static final Logger log;
    private static final String[] auxiliaryStrings;
    
    private Object connection;
    private String vendorName = null;
    private Object invokedObject;
    private Object wrapper;
    private String destinationSpec;

    /**
     * Sixteen texts built at class load and used as method names, class names and log messages
     * below.
     */
    private static final String[] strings = {
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    static {
        log = Logger.getLogger(decodeString(decodeChars("")));
        auxiliaryStrings = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
    }

    /**
     * Tries an exact class-name match before the broader assignability check. object must be
     * non-null.
     */
    public static boolean isOfClass(Object object, String className) {
        //Check the direct match.
        if (object.getClass().getName().equals(className)) {
            return true;
        }
        return ReflectionUtil.isAssignableTo(object.getClass(), className);
    }
    
    @Override
    public void reset() {
        // Clears this class's fields and then the base class's cached message data.
        connection = null;
        invokedObject = null;
        wrapper = null;
        vendorName = null;
        destinationSpec = null;
        super.reset();
    }
    
    /**
     * Initialize the context from a JMS message.
     * 
     * @param message the JMS message to process
     */
    public void initFromMessage(Object message, Object conn, String destinationName, Logger logger) {
        // The message is checked before any field is assigned.
        JmsReflectionUtil.assertJmsMessage(message);
        
        this.message = message;
        this.connection = conn;
        this.destinationSpec = destinationName;
        
        try {
            // Reads the invoked object by calling the method named strings[10] on the message. On
            // failure the field keeps its previous value, and vendor resolution still runs.
            invokedObject = ReflectionUtil.invoke(message, strings[10]);
        } catch(ReflectionException2 e) {
            if(!e.isSuppressed()){
                logger.warn(strings[9] + e.getMessage(), e);
            }
        }
        
        resolveVendorName();
    }

    /**
     * Initialize the context from a JMS message.
     * 
     * @param msg the JMS message to process
     */
    public void initWithLogger(Object msg, Object wrapper, String destination, Logger logger) {
        JmsReflectionUtil.assertJmsMessage(msg);
        
        resolveTarget(msg, wrapper, destination, logger);
            
        resolveVendorName();
    }

    /**
     * Tries each accessor name on the wrapper in order and returns at the first non-null result.
     * When primaryToggle is true, only the first name is tried before falling back to the message.
     */
    protected void resolveTarget(Object msg, Object wrapper, String destination, Logger logger) {
          boolean toggle = AgentFlags.primaryToggle;
          this.message = msg;
          this.wrapper = wrapper;
          this.destinationSpec = destination;
          
          for (String method: JmsHelperBase.ACCESSOR_NAMES) {
              invokedObject = resolveInvoker(this.wrapper, method, logger);
              if (invokedObject != null){  
                  return;
              }
              if (toggle) {
                  break;
              }
          }
          
          // Fall back to reading the invoked object from the message itself
          try {
              // Used only when no accessor on the wrapper produced an object.
              invokedObject = ReflectionUtil.invoke(this.message, strings[10]);
          } catch(ReflectionException2 e) {
              if(!e.isSuppressed()){
                  logger.warn(strings[9] + ReflectionUtil.describeClass(this.message.getClass()), e);
              }
          }
    }
    
    /**
     * Invokes the named method on the object if it exists, otherwise returns null.
     */
    private Object resolveInvoker(Object obj, String method, Logger logger) {
        Object ret;
        // The method is looked up first, so a missing accessor yields null without an invocation
        // attempt.
        if (ReflectionUtil.findMethod(obj, method) != null) {
            if (logger.isTraceEnabled()) {
                logger.trace(method + strings[5]);
            }
            ret = invokeMethod(obj, method, logger);
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(method + strings[4]);
            }
            ret = null;
        }
        return ret;
    }

    /**
     * Reflection failures are caught and null is returned. A missing method is also reported at
     * info level, and the warning names the wrapper's class.
     */
    private Object invokeMethod(Object obj, String method, Logger logger) {
        Object ret = null;
        try {
            ret = ReflectionUtil.invoke(obj, method);
        } catch (ReflectionException2 e) {
            if (e.getCause() instanceof NoSuchMethodException) {
                logger.info(strings[0] + method + strings[1] + ReflectionUtil.describeClass(obj.getClass()) + strings[2]);
            }
            
            if (!e.isSuppressed()) {
                logger.warn(strings[3] + ReflectionUtil.describeClass(wrapper.getClass()), e);
            }
        }
        return ret;
    }
    
    /**
     * The caller already has the invoked object, so no reflective lookup is made.
     */
    public void initWithInvoked(Object msg, Object wrapper, Object invoked, String destination) {
        JmsReflectionUtil.assertJmsMessage(msg);
        
        this.message = msg;
        this.wrapper = wrapper;
        this.invokedObject = invoked;
        this.destinationSpec = destination;
        
        resolveVendorName();
    }

    /**
     * Checks the invoked object, then the wrapper, then the message. With primaryToggle false, the
     * first non-null one decides the vendor. With it true, each non-null one overwrites, so for
     * example an invoked object plus a message gives the message's lookup.
     */
    private void resolveVendorName() {
        boolean toggle = AgentFlags.primaryToggle;
        if (invokedObject != null) 
        {
            this.vendorName = JmsDestinationNames.lookupName(invokedObject.getClass().getName());
            if (!toggle) {
                return;
            }
        }
        if (wrapper != null)
        {
            this.vendorName = JmsDestinationNames.lookupName(wrapper.getClass().getName());
            if (!toggle) {
                return;
            }
        } 
        if (message != null)
        {
            this.vendorName = JmsDestinationNames.lookupName(message.getClass().getName());
        }
    }

    /**
     * @return the vendorName
     */
    public String getVendorName() {
        return this.vendorName;
    }

    @Override
    protected void populate() {
        // Reads vendorName, which the init methods set beforehand.
        JmsReflectionUtil.resolveDestination(connection, invokedObject, headers, vendorName, destinationSpec);
    }

    public Object getConnection() {
        return this.connection;
    }
    
    public Object getInvokedObject() {
        return invokedObject;
    }

    /** The message's JMS correlation id, or null when it has none or it cannot be read. */
    public String getCorrelationId() {
        try {
            return (String) ReflectionUtil.invokeNoArg(message, "getJMSCorrelationID");
        } catch (ReflectionException2 e) {
            return null;
        }
    }

    /** The context is the thread's, set anew for every message, so it is not handed on once the call is over. */
    public boolean isReleasable() {
        return false;
    }
    
    @Override
    public String toString() {
        // Unlike the base version, this one increments AgentFlags.counter when primaryToggle is
        // true.
        boolean toggle = AgentFlags.primaryToggle;
        StringBuilder sb = new StringBuilder();
        sb.append(strings[7]);
        sb.append(strings[8]).append(getMessageType());
        sb.append(strings[6]).append(getDestination());
        sb.append("]");
        sb.append("]");
        String result = sb.toString();
        if (toggle) {
            AgentFlags.counter++;
        }
        return result;
    }
    
    /**
     * Checks the class named strings[11] first and then strings[12]. Any other message class is
     * logged at debug, and a null message, an unmatched class or a logged reflection failure all
     * give null.
     */
    public NetworkTransaction getNetworkTransaction() {
        try
        {
            if (message != null) 
            {    
            
                if (isOfClass(message, strings[11])) 
                {
                    return JmsAddressResolver.resolveAddressTransport(message);
                } 
                else 
                {
                    if (isOfClass(message, strings[12])) 
                    {
                        return JmsSocketResolver.resolveSocketTransport(message);
                    } 
                    else 
                    {
                        log.debug(strings[14] + message.getClass() + strings[15]);
                    }
                }
            }
        } 
        catch (ReflectionException2 e)
        {
            if(!e.isSuppressed()){
                log.warn(strings[13], e);
            }
        }
        return null;
    }

    /**
     * Only a one-character string is altered, by XOR with a fixed value.
     */
    private static char[] decodeChars(String data) {
        char[] ca = data.toCharArray();
        if (ca.length == 1) {
            ca[0] = (char)(ca[0] ^ 6);
        }
        return ca;
    }
    /**
     * XORs each character in place with one of five keys chosen by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] ca) {
        for (int i = 0, j = ca.length; i < j; ++i) {
            char c = ca[i];
            int r = i % 5;
            switch (r) {
                case 0:
                    r = 41;
                    break;
                case 1:
                    r = 88;
                    break;
                case 2:
                    r = 112;
                    break;
                case 3:
                    r = 41;
                    break;
                default:
                    r = 6;
                    break;
            }
            ca[i] = (char)(c ^ r);
        }
        return new String(ca).intern();
    }
}
