/*
 * Builds debug events for business transaction registration requests and hands them to the agent's
 * debug event sender. Both package-level entry points call one private dispatcher. The dispatcher
 * logs at debug level and wraps one request's content in an event. It then attaches a second
 * request's content as the payload and a copy of the diagnostic data when these are given, and
 * sends the event. The message texts and the logger name are string constants built once when the
 * class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class BTRegistrationDebugReporter {
	/**
	 * Texts picked by index: 0 and 1 label the two kinds of report, and 2 and 3 surround the
	 * request in the debug log line.
	 */
	private static final String[] strings = {  decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")) };
	private static final Logger LOG = Logger.getLogger(decodeString(toXorChars("")));

	static void reportRegistration(ControllerRequest bTRegistrationRequest) {
		dispatchRegistrationEvent(bTRegistrationRequest, null, strings[1], null);
	}
	
	static void reportRegistrationWithDiagnostics(ControllerRequest bTRegistrationRequest, 
			ControllerRequest mbtRequest, List<ApplicationDiagnosticData> diagnosticDatas) {
		// The arguments change places: the mbt request becomes the event's main content and the
		// registration request becomes its payload.
		dispatchRegistrationEvent(mbtRequest, bTRegistrationRequest, strings[0], diagnosticDatas);
	}
	
	private static void dispatchRegistrationEvent(ControllerRequest bTRegistrationRequest, 
			ControllerRequest mbtRequest, String message, List<ApplicationDiagnosticData> diagnosticDatas) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(strings[2] + bTRegistrationRequest + strings[3]);
		}
		
		// The first request must be non-null, because its content is read without a check.
		AgentDebugBTRegistrationEvent event = new AgentDebugBTRegistrationEvent(message, bTRegistrationRequest.getContent());
		if (mbtRequest != null) {
			event.setRequestPayload(mbtRequest.getContent());
		}
		
		if (diagnosticDatas != null) {
			// The event gets a new list object filled from the caller's list, so later changes to
			// the caller's list object do not reach the event.
			List<ApplicationDiagnosticData> bufList = new ArrayList<ApplicationDiagnosticData>();
			CollectionUtil.addAll(bufList, diagnosticDatas);
			event.setApplicationDiagnosticDatas(bufList);
		}
		
		AgentDebugEventSender.getInstance().onEvent(event);
	}

    /**
     * An input of exactly one character is XORed once more before decodeString runs; any other
     * length passes through unchanged.
     */
    private static char[] toXorChars(String uuid) {
        char c[] = uuid.toCharArray();
        if (c.length == 1)
            c[0] = (char)(c[0] ^ '\033');
        return c;
    }

    /**
     * XORs each character with a key chosen by its index modulo 5, changes the array in place, and
     * returns the interned result.
     */
    private static String decodeString(char c[]) {
        for (int i = 0; i < c.length; i++) {
            char b = c[i];
            int b1;
            switch (i % 5) {
            case 0: // '\0'
                b1 = 98;
                break;

            case 1: // '\001'
                b1 = 92;
                break;

            case 2: // '\002'
                b1 = 78;
                break;

            case 3: // '\003'
                b1 = 127;
                break;

            case 4: // '\004'
                b1 = 27;
                break;

            default:
                b1 = 42;
                break;
            }
            c[i] = (char)(b ^ b1);
        }
        return (new String(c)).intern();
    }
}
