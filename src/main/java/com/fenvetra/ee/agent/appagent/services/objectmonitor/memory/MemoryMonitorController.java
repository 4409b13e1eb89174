/*
 * Turns memory monitoring off and on through a shared static flag, stopping or starting the
 * MemoryCacheMonitor and publishing an INFO-level MEMORY agent event with a message for each
 * change. The flag starts true, so activate does nothing until deactivate has run, while
 * deactivate runs every time it is called. deactivateIfRequired applies ObjectMonitorConfig's
 * decision, and reactivate simply calls activate.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdLookup;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryMonitorController {
   private static final Logger log;
   private MemoryCacheMonitor cacheHandler;
   /**
    * Static and public, so it is shared by all instances and visible to other code; it is set to
    * true in the static initializer.
    */
   public static AtomicBoolean enabled;
   private CommonServices eventService;
   private static final String[] encodedStrings;

   public MemoryMonitorController(MemoryCacheMonitor cacheHandlerInst, CommonServices eventServiceInst) {
      this.cacheHandler = cacheHandlerInst;
      this.eventService = eventServiceInst;
   }

   /**
    * Clears the flag before stopping the monitor, then passes the current configurations with the
    * now-false flag to the monitor. Repeated calls repeat the stop, the log line and the event.
    */
   public void deactivate() {
      boolean flowFlag = AgentFlags.flowFlag;
      log.info(encodedStrings[2]);
      enabled.set(false);
      this.cacheHandler.stop();
      CustomCacheConfiguration[] zeroedConfig = ThresholdLookup.getCacheConfigurations();
      this.cacheHandler.updateCacheConfigurations(zeroedConfig, enabled.get());
      String message = encodedStrings[1];
      log.info(message);
      this.sendEvent(message);
      if (flowFlag) {
         int counter = AgentFlags.flowCounter;
         counter += 1;
         AgentFlags.flowCounter = counter;
      }

   }

   /**
    * When the flag is false it sets it, reloads the interceptors before starting the monitor, and
    * then calls clearMemory on the memory manager before logging and publishing the event.
    */
   public void activate() {
      if(!enabled.get())
      {
    	  enabled.set(true);
          this.cacheHandler.reloadInterceptors();
          this.cacheHandler.start();
          ObjectMonitorService.getMemoryManager().clearMemory();
          String message = encodedStrings[3];
          log.info(message);
          this.sendEvent(message);
      }
   }

   public void deactivateIfRequired() {
      if (ObjectMonitorConfig.shouldDeactivate()) {
         this.deactivate();
      }

   }

   public void reactivate() {
      this.activate();
   }

   /**
    * Stamps the event with the current time, attaches an empty attribute map, and sets the subtype
    * from entry 0; activate and deactivate both use it.
    */
   private void sendEvent(String message) {
      AgentEventData agentEvent = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY, Collections.emptyMap(), message);
      agentEvent.setSubType(encodedStrings[0]);
      this.eventService.publishEvent(agentEvent);
   }

   private static char[] prepareChars(String source) {
      char[] chars = source.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 97);
      }

      return chars;
   }

   /**
    * XORs each character in place with a key chosen by position modulo 5, then interns the result.
    */
   private static String decodeString(char[] source) {
      char[] chars = source;
      int length = source.length;

      for(int index = 0; length > index; ++index) {
         char current = chars[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 63;
               break;
            case 1:
               key = 97;
               break;
            case 2:
               key = 58;
               break;
            case 3:
               key = 79;
               break;
            default:
               key = 97;
         }

         chars[index] = (char)(current ^ key);
      }

      return (new String(chars)).intern();
   }

   static {
      // Four message entries, the logger name and the enabled flag are set once when the class
      // loads.
      encodedStrings = new String[]{decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars(""))};
      log = Logger.getLogger(decodeString(prepareChars("")));
      enabled = new AtomicBoolean(true);
   }
}
