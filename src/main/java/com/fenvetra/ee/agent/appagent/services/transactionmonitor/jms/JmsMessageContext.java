/*
 * Holds the data for one JMS message, which is kept as a plain Object and read only through
 * JmsReflectionUtil. Message type, destination name and destination headers are fetched lazily on
 * first access and cached until reset clears them for reuse. Subclasses fill the headers through
 * populate. The typed property getters pass a property-type tag to the reflection helper and cast
 * or unbox the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

/**
 * Abstract base class for specific JMS message implementations.
 */
public abstract class JmsMessageContext 
    extends AbstractTransactionData
{

    /**
     * Set by subclasses. Every reflective read in this class is made against it.
     */
    protected Object message;
    protected MessageType messageType;
    protected String destinationName;
    /**
     * Created once and emptied by reset rather than replaced, so a reference to it stays valid
     * across messages.
     */
    protected DestinationInfo headers = new DestinationInfo();
    private static final String[] strings;

    static {
        // Three labels for toString, built at class load by decode.
        String[] strs = new String[3];
        strs[0] = decode("");
        strs[1] = decode("");
        strs[2] = decode("");
        strings = strs;
    }
    
    
    @Override
    public void reset() {
        // Clearing the cached values makes the lazy getters fetch again for the next message.
        message = null;
        messageType = null;
        destinationName = null;
        headers.clear();
    }
    
    
    // ----------------------------------------------------------------------
    // Data Accessors
    // ----------------------------------------------------------------------
    
    public MessageType getMessageType() {
        // When the helper returns null, the fetch is repeated on every call.
        if (messageType == null) {
            fetchMessageType();
        }
        return messageType;
    }
    
    public DestinationInfo getDestination() {
        // A null header name marks the headers as not yet filled, so populate runs again until a
        // name appears.
        if (headers.getName() == null) {
            populate();
        }
        return headers;
    }
    
    public String getDestinationName() {
        // Filled from the message through JmsReflectionUtil.getTextBody.
        if (destinationName == null) {
            fetchDestinationName();
        }
        return destinationName;
    }

    // ----------------------------------------------------------------------
    // JMS Property Accessors
    // ----------------------------------------------------------------------
    
    public boolean hasProperty(String key) {
        return JmsReflectionUtil.getBooleanProperty(message, key);
    }

    public boolean getBooleanProperty(String key) {
        // The primitive getters cast and unbox. A null result throws NullPointerException, and a
        // value of another type throws ClassCastException.
        return (Boolean) JmsReflectionUtil.getProperty(message, JMSPropertyType.BOOLEAN, key);
    }

    public byte getByteProperty(String key) {
        return (Byte) JmsReflectionUtil.getProperty(message, JMSPropertyType.BYTE, key);
    }

    public double getDoubleProperty(String key) {
        return (Double) JmsReflectionUtil.getProperty(message, JMSPropertyType.DOUBLE, key);
    }

    public float getFloatProperty(String key) {
        return (Float) JmsReflectionUtil.getProperty(message, JMSPropertyType.FLOAT, key);
    }

    public int getIntProperty(String key) {
        return (Integer) JmsReflectionUtil.getProperty(message, JMSPropertyType.INT, key);
    }

    public long getLongProperty(String key) {
        return (Long) JmsReflectionUtil.getProperty(message, JMSPropertyType.LONG, key);
    }

    /**
     * The object and string getters return the helper's value without unboxing, so null passes
     * through.
     */
    public Object getObjectProperty(String key) {
        return JmsReflectionUtil.getProperty(message, JMSPropertyType.OBJECT, key);
    }

    public short getShortProperty(String key) {
        return (Short) JmsReflectionUtil.getProperty(message, JMSPropertyType.SHORT, key);
    }

    public String getStringProperty(String key) {
        return (String) JmsReflectionUtil.getProperty(message, JMSPropertyType.STRING, key);
    }

    
    // ----------------------------------------------------------------------
    // Fetchers
    // ----------------------------------------------------------------------

    private void fetchMessageType() {
        messageType = JmsReflectionUtil.getMessageType(message);
    }

    private void fetchDestinationName() {
        destinationName = JmsReflectionUtil.getTextBody(message);
    }

    
    // ----------------------------------------------------------------------
    // Utilities
    // ----------------------------------------------------------------------
    
    @Override
    public String toString() {
        // flow flags shared across the agent
        boolean toggle = AgentFlags.primaryToggle;
        // Building the text calls the lazy getters, which may fetch values and trigger populate.
        StringBuilder sb = new StringBuilder();
        sb.append(strings[0]);
        sb.append(strings[2]).append(getMessageType());
        sb.append(strings[1]).append(getDestination());
        sb.append("]");
        sb.append("]");
        String result = sb.toString();
        // Inverts the agent-wide primaryToggle, but only when AgentFlags.counter is non-zero.
        if (AgentFlags.counter != 0) {
            AgentFlags.primaryToggle = !toggle;
        }
        return result;
    }

    /**
     * XORs each character with one of five keys chosen by index mod 5, then interns the result.
     */
    private static String decode(String data) {
        char[] ca = data.toCharArray();
        for (int i = 0, j = ca.length; i < j; ++i) {
            char c = ca[i];
            int r;
            switch (i % 5) {
                case 0:
                    r = 99;
                    break;
                case 1:
                    r = 91;
                    break;
                case 2:
                    r = 48;
                    break;
                case 3:
                    r = 62;
                    break;
                default:
                    r = 38;
                    break;
            }
            ca[i] = (char) (c ^ r);
        }
        return new String(ca).intern();
    }
    

    // ----------------------------------------------------------------------
    // Abstract Methods
    // ----------------------------------------------------------------------

    /**
     * Subclasses must implement this method to populate the "headers" instance variable.
     */
    protected abstract void populate();
}
