/*
 * Adds a correlation header to an outgoing HttpURLConnection. It reads a handler object from a
 * field of the connection and calls a two-String method on it with a header name and the
 * correlation value. createEndpoint casts the invoked object to HttpURLConnection and builds the
 * endpoint from its URL. The overrides of acceptsExitCall, isSupported and isEnabled each return
 * false to the base AbstractHttpInterceptor. The field name, method name, logger name and log
 * texts come from the static table filled at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.HttpURLConnection;

public class WLSHttpCorrelationInterceptor extends AbstractHttpInterceptor {

	private static final int interceptorId;

	public static final String description;

    public static final String fieldName;
    public static final String methodName;
	public static final Class[] parameterTypes;

	static Logger logger;

	@Override
	protected boolean acceptsExitCall(ExitCall exitCall) {
		return false;
	}

	@Override
	protected boolean isSupported() {
		return false;
	}

	@Override
	protected boolean isEnabled() {
		return false;
	}

    @Override
    protected HttpIdentity createEndpoint(Object invokedObject, String className, String methodName, Object[] parameterValues) {
        int primaryCounter = AgentFlags.primaryCounter;
        // Requires the intercepted object to be an HttpURLConnection; any other type throws
        // ClassCastException here.
        HttpIdentity ib = HttpEndpointFactory.fromUrl(((HttpURLConnection)invokedObject).getURL());
        if(AgentFlags.secondaryCounter != 0) {
            primaryCounter++;
            AgentFlags.primaryCounter = primaryCounter;
        }
        return ib;
    }

	@Override
	protected void captureEntry(Object invokedObject, String className, String calledMethod, Object[] parameterValues, Throwable throwable, Object returnValue, TransactionContext4 txCtx, int userData) {
		int primaryCounter = AgentFlags.primaryCounter;
		if (logger.isDebugEnabled()) {
			// The transaction context is added to the message only when debug logging is on.
			logger.debug(strings[2] + txCtx);
		}
		Object connection = invokedObject;
		try {
			// The field is looked up through the connection's runtime class, so it is found on
			// whichever connection type was intercepted.
			Object handler = ReflectionUtil.getFieldValue(connection.getClass(), connection, fieldName, true);
			// Without a transaction context, a default header is built instead.
			String correlationId = txCtx != null ? CorrelationHelper.createCorrelationHeader(txCtx, txCtx.getExitCall()) : CorrelationHelper.createDefaultCorrelationHeader();
			// A missing handler means no header is sent, and nothing is logged.
			if (handler != null) {
				ReflectionUtil.invokeMethod(handler, methodName, parameterTypes, new Object[] { strings[3], correlationId });
				if (logger.isDebugEnabled()) {
					logger.debug(strings[1] + correlationId + "");
				}
			}
		} catch (Throwable t) {
			// Any Throwable, errors included, is logged as a warning and not rethrown, so
			// injection failures stay out of the intercepted call.
			logger.warn(strings[0] + t.getMessage(), t);
		}
		if(primaryCounter != 0) {
			int secondaryCounter = AgentFlags.secondaryCounter;
			secondaryCounter++;
			AgentFlags.secondaryCounter = secondaryCounter;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

	// Applies the single-character mask before XOR decoding.
	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			// Only a one-character input is changed before decode applies its position-0 key.
			chars[0] ^= 0x77;
		}
		return chars;
	}

	// XOR-decodes an obfuscated string constant.
	private static String decode(char[] chars) {
		for (int index = 0, length = chars.length; index < length; ++index) {
            char c = chars[index];
			// Each character is XORed with one of five keys chosen by position modulo 5.
			switch (index % 5) {
				case 0: {
                	c = (char)(c ^ 0x13);
					break;
				}
				case 1: {
                	c = (char)(c ^ 0x53);
					break;
				}
				case 2: {
                	c = (char)(c ^ 0x6B);
					break;
				}
				case 3: {
                	c = (char)(c ^ 0x30);
					break;
				}
				default: {
                	c = (char)(c ^ 0x77);
					break;
				}
			}
			chars[index] = c;
		}
		return new String(chars).intern();
	}

    private static final String name;

    private static final String[] strings;

    static {
		// Entries 0 to 2 are log texts and entry 3 is the header name passed to the handler.
		String[] decoded = new String[4];
		description = decode(unmask(""));
		fieldName = decode(unmask(""));
		methodName = decode(unmask(""));
		name = decode(unmask(""));
		decoded[0] = decode(unmask(""));
		decoded[1] = decode(unmask(""));
		decoded[2] = decode(unmask(""));
		decoded[3] = decode(unmask(""));
		strings = decoded;
		interceptorId = FastInterceptorClassRegistry.Id.WLSHTTPCorrelationInterceptor.ordinal();
		logger = Logger.getLogger(decode(unmask("")));
		// Matches the name/value String pair passed to the handler method.
		parameterTypes = new Class[]{String.class, String.class};
    }

}
