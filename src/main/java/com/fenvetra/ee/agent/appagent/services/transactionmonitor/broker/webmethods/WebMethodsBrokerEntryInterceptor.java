/*
 * Marks a transaction entry point for webMethods broker messages and records whether the incoming
 * message carries a correlation header that the transaction monitor recognizes.
 * onMethodBeginTracked reads the header from the first parameter through
 * WebMethodsCorrelationHelper, asks the monitor about it, and wraps the superclass's tracked
 * result together with that inbound flag. It also increases AgentFlags.entryFlag by one while
 * AgentFlags.flowFlag is set. The name, description and logger name come from toCharArray2 and
 * decodeString during class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.agent.util.MethodResults;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor for webMethods broker entry points.
 */
public class WebMethodsBrokerEntryInterceptor extends AbstractPojoEntryPoint {

	private static final Logger LOGGER;
	private static final String name;
	private static final String description = decodeString(toCharArray2(""));
	private static final int interceptorId;

	static {
		name = decodeString(toCharArray2(""));
		LOGGER = Logger.getLogger(decodeString(toCharArray2("")));
		// The id is the enum constant's position, so reordering the registry's Id constants
		// changes the value returned here.
		interceptorId = FastInterceptorClassRegistry.Id.WebMethodsBrokerEntry.ordinal();
	}

	/**
	 * Fetched once, when each interceptor instance is constructed, and reused for every
	 * intercepted call.
	 */
	private final TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] params, int type) {
		// Read before the superclass call; when flowFlag is set, this earlier value plus one is
		// written back, replacing any change made to entryFlag during that call.
		int flag = AgentFlags.entryFlag;
		// Requires at least one parameter; an empty array throws ArrayIndexOutOfBoundsException.
		Object message = params[0];
		String correlationHeader = WebMethodsCorrelationHelper.readCorrelationHeader(LOGGER, message);
		
		// Correlated when the monitor recognizes the message's correlation header
		boolean inbound = false;
		// Without a header the monitor is not consulted and the call is treated as not inbound.
		if(correlationHeader != null) {
			inbound = monitor.isCorrelated(correlationHeader);
		}
		
		// The superclass begin runs whether or not a header was found; only the flag stored
		// alongside its result differs.
		Object result = MethodResults.wrap(
				super.onMethodBeginTracked(invokedObject, className, methodName, params, type), inbound);
		if (AgentFlags.flowFlag) {
			flag++;
			AgentFlags.entryFlag = flag;
		}
		return result;
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	private static char[] toCharArray2(String str) {
        char[] chars = str.toCharArray();
        // Only a one-char input gets this extra XOR, ahead of decodeString's key of 127 for index
        // 0.
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    private static String decodeString(char[] arr) {
        // Keys cycle by position as 127, 3, 102, 99 and 74, so index 5 uses 127 again; the initial
        // 74 is always replaced.
        for (int i = 0, j = arr.length; j > i; ++i) {
            int key = 74;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;

                case 1:
                    key = 3;
                    break;

                case 2:
                    key = 102;
                    break;

                case 3:
                    key = 99;
                    break;

                case 4:
                    key = 74;
                    break;
            }
            arr[i] = (char)(arr[i] ^ key);
            j = arr.length;
        }
        return new String(arr).intern();

    }

}
