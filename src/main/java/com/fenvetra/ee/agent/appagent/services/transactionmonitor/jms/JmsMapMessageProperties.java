/*
 * Wraps a JMS map message and reads typed values by name through `JmsReflectionUtil`, passing the
 * matching `JMSPropertyType` for each getter. The constructor fixes the message type to MAP.
 * `toString` places the parent's text between a header and a closing bracket.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public class JmsMapMessageProperties extends ExitCallBase {
   private static final String header;

   public JmsMapMessageProperties() {
      this.messageType = MessageType.MAP;
   }

   /**
    * The result is cast and unboxed to a primitive. A null from `getTypedProperty` would throw a
    * `NullPointerException`, so `propertyExists` is the way to check a name before reading it.
    */
   public boolean getBooleanProperty2(String name) {
      return (Boolean)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.BOOLEAN, name);
   }

   public byte getByteProperty2(String name) {
      return (Byte)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.BYTE, name);
   }

   public char getCharProperty(String name) {
      return (Character)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.CHARACTER, name);
   }

   public double getDoubleProperty2(String name) {
      return (Double)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.DOUBLE, name);
   }

   public float getFloatProperty2(String name) {
      return (Float)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.FLOAT, name);
   }

   public int getIntProperty2(String name) {
      return (Integer)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.INT, name);
   }

   public long getLongProperty2(String name) {
      return (Long)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.LONG, name);
   }

   public short getShortProperty2(String name) {
      return (Short)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.SHORT, name);
   }

   /**
    * Unlike the primitive getters, this one returns the value without unboxing, so a null result
    * is passed straight back.
    */
   public String getStringProperty2(String name) {
      return (String)JmsReflectionUtil.getTypedProperty(this.message, JMSPropertyType.STRING, name);
   }

   /**
    * Reports whether the message has a value under this name, without reading or converting it.
    */
   public boolean propertyExists(String name) {
      return JmsReflectionUtil.isPropertySet(this.message, name);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(header);
      builder.append(super.toString());
      builder.append(']');
      return builder.toString();
   }

   // Decodes the obfuscated header literal.
   static {
      // Decodes the header text in place. The XOR keys cycle every five characters, and the result
      // is interned before being stored in `header`.
      char[] chars = "".toCharArray();
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 113;
            break;
         case 1:
            key = 51;
            break;
         case 2:
            key = 31;
            break;
         case 3:
            key = 52;
            break;
         default:
            key = 86;
         }

         buffer[index] = (char)(current ^ key);
      }

      String decoded = (new String(buffer)).intern();
      int decodedLength = length;
      header = decoded;
   }
}
