/*
 * Reports, when run as a cleanup hook, how many limit hits the counter reporter has accumulated.
 * run reads the count through TransactionReporter and resets it to zero. Only for a positive count
 * does it build one message, which is both posted as a WARN agent event and written to the
 * counter's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.AgentInfo;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

class CacheWarningNotifier implements CleanupHook{
    
    final TransactionReporter owner;
    private final TransactionReporter counter;
    
    public CacheWarningNotifier(TransactionReporter owner, TransactionReporter counter) {
        super();
        this.owner = owner;
        this.counter = counter;

    }
  
	@Override
    public void run() {
        int currentRmLimitHitCount = TransactionReporter.getLimitHitCount(counter);
		// Resetting right after reading makes each run report only the hits since the previous
		// run: seven hits give one warning with 7, and a following run with no new hits posts
		// nothing.
		TransactionReporter.setLimitHitCount(counter, 0);
        if (currentRmLimitHitCount > 0) {
            StringBuilder message = new StringBuilder();
            message
            .append(strings[1])
            .append(currentRmLimitHitCount)
            .append(strings[0])
            .append(counter.serviceEntityName)
            .append("");
            
            String msg = message.toString();
            // The event is stamped with the current clock time and this agent's id.
            AgentEventData alertEventData = new AgentEventData(Clock.now(),
                    NotificationSeverity.WARN,
                    EventType.AGENT_EVENT,
                    AgentInfo.getAgentId(),
                    msg);
            counter.eventService.postEvent(alertEventData);
            counter.logger.warn(msg);
        }
        
    }
	private static final String[] strings;
	static{
	    
	    strings = new String[2];
	    
	    strings[1] = "";
	    strings[0] = "";
	    
	    decode(strings);
	}
	
	/* Decodes the encoded string constants in place. */
	private static void decode(String[] strs) {
		int numStrings = strs.length;
		int i = numStrings;
		// Walks the strings and their characters from last to first; each character is XORed with
		// a constant picked by its index mod 5, so the walk order does not change the result.
		while(i-- > 0){
			char[] chars = strs[i].toCharArray();
			int len = chars.length;
			int j = len;
			while(j-- > 0){
				char cons = (char) 0;
				switch(j % 5){
				case 0:
					cons = 90;
					break;
				case 1:
					cons = 15;
					break;
				case 2:
					cons = 50;
					break;
				case 3:
					cons = 34;
					break;
				default:
					cons = 86;
					break;
				}
				chars[j] = (char) (chars[j] ^ cons);
			}
			strs[i] = new String(chars).intern();
		}
	}
}
