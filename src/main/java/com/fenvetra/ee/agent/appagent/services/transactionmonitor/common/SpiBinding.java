/*
 * Pairs a ConfigurationChangeEvent with an integer id, exposing the event's current state and the
 * id, and builds a text form from two fixed fragments, the event and the id, closed by a brace.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;

class SpiBinding {
	private ConfigurationChangeEvent event;
	private int id;

    /**
     * The two fragments are produced once at class load by the xorDecode below, which uses the
     * same five-key scheme as DataGatherFilter but with its own keys.
     */
    private static final String[] strings;
    static
        {
            strings = new String[2];
            strings[0] = xorDecode("".toCharArray());
            strings[1] = xorDecode("".toCharArray());
        }
    
	SpiBinding(ConfigurationChangeEvent event, int id) {
		super();
		this.event = event;
		this.id = id;
	}

	/**
	 * The state is read from the event on every call instead of being cached, so it follows any
	 * later change in the event.
	 */
	int getState() {
		return event.getState();
	}

	int getId() {
		return id;
	}

	@Override
	public String toString() {
        return (new StringBuilder()).append(strings[0]).append(event).append(strings[1]).append(id).append('}').toString();
    }
    
    /**
     * Picks one of five keys by index modulo 5 and XORs each character in place before interning
     * the result.
     */
    private static String xorDecode(final char[] strings)
    {
        final char[] chars = strings;
        for(int i = 0, length = chars.length; i < length; i++)
        {
        	char key;
            switch(i % 5)
			            {
			            case 0: key = 'l';
			                break;
			            case 1: key = '*';
			                break;
			            case 2: key = '&';
			                break;
			            case 3: key = 'C';
			                break;
			            default:
			                key = 0x29;
			                break;
            }
            
            chars[i] ^= key;
        }

        return new String(chars).intern();
    }

}
