/*
 * A web-service exit call whose fallback name is one fixed string, built once at class load by
 * XORing each character with keyAt(index % 5). The constructor only forwards the environment and
 * call context to WebServiceExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class ReflectiveInvoker extends WebServiceExitCall {
   private static final String fallbackName;

   static {
      char[] chars = "".toCharArray();
      int length = chars.length;

      for (int index = 0; length > index; ++index) {
         char current = chars[index];
         char key = keyAt(index % 5);
         chars[index] = (char)(current ^ key);
      }

      fallbackName = new String(chars).intern();
   }

   public ReflectiveInvoker(MethodExecutionEnvironment methodExecutionEnvironment, CallContext callContext) {
      super(methodExecutionEnvironment, callContext);
   }

   @Override
   protected String getFallbackName() {
      return fallbackName;
   }

   // XOR key for the given position of the obfuscated string
   private static char keyAt(int position) {
      char key = switch(position) {
         case 0 -> 26;
         case 1 -> 4;
         case 2 -> 115;
         case 3 -> 66;
         default -> 20;
      };
      return key;
   }
}
