/*
 * Stamps an outgoing web-service call with a correlation header and decides whether the call is
 * tracked as an exit call. onMethodBegin first runs the base class's begin handling. It then reads
 * the current session from the shared TransactionMonitor and walks by reflection from the invoked
 * object to a request, then an HTTP request, then an optional HTTP message, and writes the value
 * from the CorrelationHeaderBuilder onto them. createCallContext and the two createExitCall
 * overloads give the base class a name resolver, a correlated match and a suppression check.
 * Reflective names and log texts come from the static table filled at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AbstractCorrelationInterceptor extends AbstractExitCallInterceptor {
	private static final String description;
	private static final String name;
	private static final Logger logger;
	private static final String[] paramTypes;
	private static final String[] args;
    /**
     * Fetched once per instance; onMethodBegin reads the session through it and createExitCall
     * reads the suppression setting.
     */
    private final TransactionMonitor monitorContext = TransactionMonitorAgentService.getTransactionMonitor();
    private final CorrelationHeaderBuilder correlationIdGenerator = new CorrelationHeaderBuilder();
	
	@Override
	public void onMethodBegin(MethodExecutionEnvironment env) {
		// The base handling runs before any early return below, so it happens even when no header
		// is written.
		super.onMethodBegin(env);
        Object ob = env.getInvokedObject();
        final TransactionContext4 tx = monitorContext.getSession();
        // Without a session or an exit call there is nothing to correlate, so the intercepted call
        // proceeds untouched.
        if(tx == null || tx.getExitCall() == null) {
            logger.debug(strings[6]);
            return;
        }
        if (ob == null) {
            logger.warn(strings[5]);
            return;
        }
        
        try {
            Object request = ReflectionUtil.getFieldValue(ob, strings[2], true);
            if(request == null) {
                logger.warn(strings[7]);
                return;
            }
            // A single String argument is passed to reach the HTTP request; a null result stops
            // the injection.
            final Object httpRequest = ReflectionUtil.invokeMethod(request, strings[8], ReflectionFlags.STRING_PARAMETER, paramTypes);
            if(httpRequest == null) {
                logger.warn(strings[1]);
                return;
            }
            
            final Object httpMessage = ReflectionUtil.getFieldValue(httpRequest, strings[3]);
            // A missing message is only logged: the header is still written to the HTTP request,
            // but the message write and the finishing call below are skipped.
            if (httpMessage == null) {
                logger.debug(strings[4]);
            }
            
            final String correlationId = correlationIdGenerator.build(tx);
            
            // A null or empty id writes no header, yet the finishing call below still runs when a
            // message exists.
            if(StringUtils.isNotEmpty(correlationId)) {
                ReflectionUtil.setFieldValue(httpRequest, strings[10], correlationId, true);
                if(httpMessage != null) {
                    ReflectionUtil.setFieldValue(httpMessage, strings[10], correlationId, true);
                }
            }
            if(httpMessage != null) {
                
                // Its single argument is the same table entry used above as the message field
                // name, since args is built from strings[3].
                ReflectionUtil.invokeMethod(httpRequest, strings[0], ReflectionFlags.STRING_PARAMETER, args);
            }
        } catch (ReflectionException2 e) {
            // Ignorable reflection failures are silent and others are logged; in both cases the
            // intercepted call continues.
            if (!e.isIgnorable()) {
                logger.warn(strings[9], e);
            }
        }
	}
	
	@Override
	protected CallContext createCallContext(MethodExecutionEnvironment env) {
		// Without an invoked object there is nothing to resolve, so null goes back to the base
		// class.
		Object ob = env.getInvokedObject();
		if(ob != null) {
			return new ObjectNameResolver(ob);
		}
		return null;
	}
	
	@Override
	protected ExitCallMatch createExitCall(MethodExecutionEnvironment ctx, CallContext cc) {
		return new CorrelatedExitCall(ctx, cc);
	}
	
	@Override
	protected ExitCall createExitCall(MethodExecutionEnvironment mte) {
		// With suppression on, a target that has a non-empty namespace or any WSDL yields no exit
		// call. For example, an empty namespace with a WSDL present still returns null. All other
		// cases defer to the base class.
		if(this.monitorContext.isWebServiceExitSuppressionEnabled()) {
			Object invokedObject = mte.getInvokedObject();
			if(invokedObject != null) {
				String ns = WebServiceMetadata.getNamespace(invokedObject);
				Object wsdl = WebServiceMetadata.getWsdl(invokedObject);
				if(StringUtils.isNotEmpty(ns) || wsdl != null) {
					return null;
				}
			}
		}
		return super.createExitCall(mte);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	// Applies the single-character mask before XOR decoding.
	private static char[] unmask(String s) {
		// Only a one-character input is changed, and decode then applies its position-0 key as
		// well. Longer inputs pass through unaltered.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '2';
		}
		return chars;
	}

	// XOR-decodes an obfuscated string constant.
	private static String decode(char[] chars) {
		for (int index = 0, length = chars.length; index < length; ++index) {
            char c = chars[index];
            // Each character is XORed with one of five keys chosen by its position modulo 5, so
            // positions 0, 5 and 10 share a key. Running the loop twice restores the input.
            switch (index % 5) {
                case 0: {
                    c = (char)(c ^ 'L');
                    break;
                }
                case 1: {
                    c = (char)(c ^ 'K');
                    break;
                }
                case 2: {
                    c = (char)(c ^ '\b');
                    break;
                }
                case 3: {
                    c = (char)(c ^ '\'');
                    break;
                }
                default: {
                    c = (char)(c ^ '2');
                    break;
                }
            }
            chars[index] = c;
        }
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
	
	private static final String[] strings;
	
	static {
		// Assignment order matters: strings must be set before args reads strings[3].
		String[] decoded = new String[11];
		description = decode(unmask(""));
		name = decode(unmask(""));
		decoded[0] = decode(unmask(""));
		decoded[1] = decode(unmask(""));
		decoded[2] = decode(unmask(""));
		decoded[3] = decode(unmask(""));
		decoded[4] = decode(unmask(""));
		decoded[5] = decode(unmask(""));
		decoded[6] = decode(unmask(""));
		decoded[7] = decode(unmask(""));
		decoded[8] = decode(unmask(""));
		decoded[9] = decode(unmask(""));
		decoded[10] = decode(unmask(""));
		strings = decoded;
        logger = Logger.getLogger(decode(unmask("")));
        paramTypes = new String[] { decode(unmask("")) };
        args = new String[] { strings[3] };
	}
}
