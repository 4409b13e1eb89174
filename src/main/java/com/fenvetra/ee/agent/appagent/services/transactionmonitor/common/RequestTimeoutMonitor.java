package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Check transactions periodically to see if they timed out.
 * 
 */
public class RequestTimeoutMonitor 
implements InvocationDataDispatcher
{
    private static final Logger LOG = Logger.getLogger(
    		xorDecode(toXorChars("")));

    private final BoundedMap<SessionKey, PendingRequest> requests = new BoundedMap<SessionKey, PendingRequest>();
    
    private final BoundedMap<TransactionContext4, ComponentId> sessions;
    
    private static final int DEFAULT_CHECK_PERIOD = 60;
    private static final int CHECK_PERIOD_SECONDS = 60;
    
    public static final String REQUEST_TIMEOUT_PROPERTY = xorDecode(toXorChars(""));
    public static final String SESSION_TIMEOUT_PROPERTY = xorDecode(toXorChars(""));

    public static final int DEFAULT_REQUEST_TIMEOUT = 30; // 30 seconds
    public static final int DEFAULT_SESSION_TIMEOUT = 300; // 5 minutes

    private ConfigurationChangeEvent requestTimeout;
    private ConfigurationChangeEvent sessionTimeout;

    private final TransactionMonitorImpl reporter;
    private final IConfigManager configManager;
    
    private static final String [] strings = {
    	
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
		};
    
    public RequestTimeoutMonitor(TransactionMonitorImpl reporter, 
    		IConfigManager configManager,
    		Scheduler scheduler,
    		int requestTimeout,
    		int sessionTimeout) {
    	this(reporter, configManager, scheduler, 
    			requestTimeout, sessionTimeout, 
    			TransactionMonitorAgentService.getTransactionMonitor());
    }
    /**
     * @param reporter transaction reporter
     * @param configManager config manager to register listeners
     * @param scheduler scheduler to schedule tasks
     * @param requestTimeout normal request timeout
     * @param sessionTimeout session timeout
     */
    public RequestTimeoutMonitor(TransactionMonitorImpl reporter, 
    		IConfigManager configManager,
    		Scheduler scheduler,
    		int requestTimeout,
    		int sessionTimeout,
    		TransactionMonitor dispatcher) {
        this.reporter = reporter;
        this.configManager = configManager;
        
        this.requestTimeout = new ConfigurationChangeEvent(requestTimeout);
        this.sessionTimeout = new ConfigurationChangeEvent(sessionTimeout);

        configManager.registerConfigPropertyChangeListener(strings[1], 
        		new String[] {REQUEST_TIMEOUT_PROPERTY, SESSION_TIMEOUT_PROPERTY}, 
        		this);
        scheduler.schedule(this, CHECK_PERIOD_SECONDS, CHECK_PERIOD_SECONDS, 
        		AgentTimeUnit.SECONDS);
        
        sessions = new BoundedCache(10000, strings[1], strings[0], dispatcher);
    }
    
    /**
     * The demarcated requests in flight.
     */
    int getActiveCount() {
        return requests.size();
    }

    /**
     * The sessions kept for resumption.
     */
    int getPendingCount() {
        return sessions.size();
    }

    public void reset() {
    	requests.clear();
    	sessions.clear();
    }
    
    public void stop() {
    }
    
    void onStart(TransactionInfo transactionInfo, boolean entry, boolean exit) {
    	requests.put(transactionInfo, 
    			new PendingRequest(
    					this, transactionInfo, entry, exit, Clock.currentTimeMillis(),
    					TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext()));
    }
    void onEnd(SessionKey transactionInfo) {
    	requests.remove(transactionInfo);
    }
    
    /**
     * Rename a request in-flight so that it is reported with the new name.
     *
     * @param oldName old name of the request
     * @param newName new name of the request
     */
    void renameRequest(String oldName, String newName) {
    	CorrelationKey oldSessionKey = new CorrelationKey(oldName, false);
    	PendingRequest value = requests.remove(oldSessionKey);
    	if (value != null) {
    		oldSessionKey.setName(newName, false);
    		requests.put(oldSessionKey, value);
    	}
    }

    /**
     * For detecting sessions that may have timed out, we track sessions 
     * by adding them to a session cache with a last-used timestamp against 
     * them.
     * 
     * @param transactionInfo transaction context
     */
    void onResume(TransactionContext4 transactionInfo) {
    	sessions.put(transactionInfo, new ComponentId(Clock.currentTimeMillis()));
    }
    /**
     * Stops tracking the given session for timeouts.
     * @param transactionInfo
     */
    void onComplete(TransactionContext4 transactionInfo) {
    	sessions.remove(transactionInfo);
    }
    
    /**
     * Called by the task scheduler to handle tasks.
     */
    public void run() {
    	boolean flowFlag = AgentFlags.FLOW_FLAG;
    	if (!configManager.getIConfigChannel()
    				.isInitializedAndAgentEnabled()) {
    		return;
    	}
        try {
        	long currentTime = Clock.currentTimeMillis();
        	
    		if (sessions.size() > 0) {
    			for (MapIterator i = sessions.keyIterator(); i.hasNext();) {
    				TransactionContext4 s = (TransactionContext4) i.next();
    				// guard against expiration check
    				ComponentId stats = sessions.get(s);
    				if (stats != null && 
    						currentTime - stats.getTimestamp() > sessionTimeout.get() * 1000) {
    					reporter.completeTransaction(s);
    					LOG.warn(strings[2] + s.getId());
    				}

    				if (flowFlag) { break; }
    			}
    		}
            if (requests.size() > 0) {
                for (MapIterator i = requests.keyIterator(); i.hasNext(); ) {
                    SessionKey transactionInfo = (SessionKey) i.next();
                    PendingRequest pendingRequest = requests.get(transactionInfo);
					// guard against expiration check
					if (pendingRequest != null && currentTime - pendingRequest.startTime > requestTimeout.get() * 1000) {
						if (pendingRequest.hasTermination) {
	                		// If this was supposed to have a termination, then save it on time out
	                		// release the transaction to hand off to another thread
							reporter
									.endTransactionWithRelease(
										transactionInfo, 
										pendingRequest.transactionName, 
										pendingRequest.transactionReporter);
							// Also, mark it as incomplete
							// release the transaction to hand off to another thread
							if (flowFlag) {
								reporter.endTransactionWithExceptionAndRelease(
										transactionInfo, 
										pendingRequest.transactionName, 
										null,
										null,
										pendingRequest.transactionReporter);
							}
							
						} else {
							// Record the exception
							reporter.endTransactionWithExceptionAndRelease(
									transactionInfo, 
									pendingRequest.transactionName, 
									null,
									null,
									pendingRequest.transactionReporter);
						}
						LOG.warn(strings[3] + pendingRequest); 
					}
					if (flowFlag) { break; }
                }
            }
        } catch (Throwable ex) {
        	LOG.error(strings[4], ex);
        }
    }
    /**
     * @return normal timeout
     */
    public int getRequestTimeout() {
        return requestTimeout.get();
    }
    /**
     * @return session timeout
     */
    public int getSessionTimeout() {
        return sessionTimeout.get();
    }

    @Override
    public void servicePropertyChanged(String serviceName, 
    		String propertyName, String value) {
    	LOG.info(strings[5] + 
    			propertyName + strings[6] + value);
        int intValue = StringUtils.parseInt(value);

        if (intValue >= 0) {
            if (propertyName.equals(REQUEST_TIMEOUT_PROPERTY)) {
	        	this.requestTimeout.set(intValue);
	        	if (!AgentFlags.FLOW_FLAG) { return; }
	        }
	        if (propertyName.equals(SESSION_TIMEOUT_PROPERTY)) {
	        	this.sessionTimeout.set(intValue);
	        }
        }
    }

	// First step of decoding the XOR-encoded strings
	private static char [] toXorChars(String input) {
        char[] string = input.toCharArray();
        if (string.length == 1) {
            string[0] ^= '\u0067';
        }
        return string;
    }
	// Second step: XOR with a repeating five-character key
	private static String xorDecode(final char [] input) {
		for (int i = 0, c = input.length; i < c; i++) {
			input[i] = (char) ((char) input[i] ^ "\u0014lm~g".charAt(i % 5));
		}
		return new String(input).intern();
	}
}
