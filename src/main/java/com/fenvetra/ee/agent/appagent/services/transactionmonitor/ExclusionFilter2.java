/*
 * Selects classes as AnyClassSelector does but always rejects two fixed class names, and every
 * instance equals every other, so a set or map keyed by this filter holds at most one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnyClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;

class ExclusionFilter2 extends AnyClassSelector {
   final TransactionMonitorConfigurer owner;
   /**
    * Class names rejected by matches, built once when the class loads.
    */
   private static final String[] strings = new String[]{decryptString("".toCharArray()), decryptString("".toCharArray())};

   private ExclusionFilter2(TransactionMonitorConfigurer owner) {
      super();
      this.owner = owner;
   }

   /**
    * Compares the event's exact class name with both excluded names first and defers to the
    * superclass only when neither is equal.
    */
   @Override
   public boolean matches(ClassEvent event) {
      String className = event.getClassName();
      if (className.equals(strings[0]) || className.equals(strings[1])) {
         return false;
      }
      return super.matches(event);
   }

   @Override
   public int hashCode() {
      return ExclusionFilter2.class.hashCode();
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof ExclusionFilter2;
   }

   // Package-visible entry to the private constructor
   ExclusionFilter2(TransactionMonitorConfigurer owner, ConfigurerAccess access) {
      this(owner);
   }

   /**
    * Each character is XORed with a key picked by its index modulo 5, so index 7 uses 7 % 5 = 2
    * and key 57; the input array is overwritten in place and the result is interned.
    */
   private static String decryptString(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         chars = result;
         int position = index;
         char current = result[index];
         short key;
         switch(index % 5) {
         case 0:
            key = 117;
            break;
         case 1:
            key = 103;
            break;
         case 2:
            key = 57;
            break;
         case 3:
            key = 95;
            break;
         default:
            key = 126;
         }

         chars[position] = (char)(current ^ key);
      }

      return (new String(result)).intern();
   }
}
