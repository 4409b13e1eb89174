/*
 * Holds one tracked operation: its id, the key its status is reported under, its type, and the
 * start time and timeout in milliseconds that OperationTracker compares with the clock to decide
 * expiry. The constructors cover three cases: an operation with an explicit id, a synthetic one
 * carrying only type and key (so id, start time and timeout stay zero), and one built from an
 * AppAgentOperation that also copies that object's action GUID when it has one. The other fields
 * are annotations set after construction. The finished field is volatile, so a change made on one
 * thread is seen by readers on other threads.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.util.org.apache.log4j.Level;

public class Operation extends AbstractOperation
{
	private AppAgentOperation apiOperation;
	private long operationId;
	/**
	 * Subtracted from System.currentTimeMillis() in evictExpired, so it must be on that clock.
	 */
	private long startTime = 0;
	/**
	 * The deadline is startTime plus this value; an operation left at zero is already expired on
	 * the first eviction pass.
	 */
	private long timeoutMillis = 0;
	private final long key;
	private final OperationInfo.OperationType type;
	/**
	 * A value of -1 means setScheduledAt has not been called yet.
	 */
	private long scheduledAt = -1;
	private volatile boolean finished = false;
	private String traceName = null;
	private Level logLevel = null;

	private String actionGuid;
	private String businessTransaction;
	private String exitPoint;
	private String serviceName;

	public boolean isSynthetic()
	{
		return synthetic;
	}

	/**
	 * Only the two-argument constructor sets this to true.
	 */
	private boolean synthetic = false;
	private static final String[] s;

	public Operation(long operationId, long startTime, long timeoutMillis, OperationInfo.OperationType type, long key)
	{
		this.operationId = operationId;
		this.startTime = startTime;
		this.timeoutMillis = timeoutMillis;
		this.type = type;
		this.key = key;
	}

	public Operation(OperationInfo.OperationType type, long key)
	{
		this.type = type;
		this.key = key;
		this.synthetic = true;
	}

	/**
	 * operationId stays zero here, so an operation built this way is stored under id 0 if it is
	 * passed to OperationTracker.track. apiOperation must not be null, because getActionGUID is
	 * called on it.
	 */
	public Operation(long startTime, long timeoutMillis, OperationInfo.OperationType type, long key, AppAgentOperation apiOperation)
	{
		this.startTime = startTime;
		this.timeoutMillis = timeoutMillis;
		this.type = type;
		this.key = key;
		this.apiOperation = apiOperation;
        
        // A null GUID leaves actionGuid null; a setter call can still supply one later.
        if (apiOperation.getActionGUID() != null) {
            this.actionGuid = apiOperation.getActionGUID();
        }
	}
    
    public String getActionGuid() {
        return actionGuid;
    }
    
    public void setActionGuid(String actionGuid) {
        this.actionGuid = actionGuid;
    }
    
    public String getBusinessTransaction() {
        return businessTransaction;
    }
    
    public void setBusinessTransaction(String businessTransaction) {
        this.businessTransaction = businessTransaction;
    }

    public String getExitPoint() {
        return exitPoint;
    }

    public void setExitPoint(String exitPoint) {
        this.exitPoint = exitPoint;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTraceName() {
		return traceName;
	}

	public void setTraceName(String traceName) {
		this.traceName = traceName;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public AppAgentOperation getApiOperation()
	{
		return apiOperation;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getTimeoutMillis()
	{
		return timeoutMillis;
	}

	public long getOperationId()
	{
		return operationId;
	}

	public long getKey()
	{
		return key;
	}

	public OperationInfo.OperationType getType()
	{
		return type;
	}

	public long getScheduledAt()
	{
		return scheduledAt;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	public void setScheduledAt(long scheduledAt)
	{
		this.scheduledAt = scheduledAt;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Writes the three labels from s around operationId, key and type, with a single space
		// between the parts.
		builder.append(s[1]).append(operationId).append(" ");
		builder.append(s[0]).append(key).append(" ").append(s[2]).append(type);
		return builder.toString();
	}
	
	/**
	 * Builds the three toString labels once, when the class is initialized, so they are ready
	 * before any instance exists.
	 */
	static
	{
		char[] chars;
		chars = "".toCharArray();
		for (int i = 0, n = chars.length; i < n; i++) {
			final char ki = (char) 5;
			switch (i % 5) {
				case 0:
					chars[i] ^= (char) 88;
					break;
				case 1:
					chars[i] ^= (char) 124;
					break;
				case 2:
					chars[i] ^= (char) 92;
					break;
				case 3:
					chars[i] ^= (char) 119;
					break;
				default:
					chars[i] ^= ki;
					break;
			}
		}
		String s1 = new String(chars).intern();
		s = new String[3];
		s[0] = s1;
		chars = "".toCharArray();
		for (int j = 0, n = chars.length; j < n; j++) {
			final char ki = (char) 5;
			switch (j % 5) {
				case 0:
					chars[j] ^= (char) 88;
					break;
				case 1:
					chars[j] ^= (char) 124;
					break;
				case 2:
					chars[j] ^= (char) 92;
					break;
				case 3:
					chars[j] ^= (char) 119;
					break;
				default:
					chars[j] ^= ki;
					break;
			}
		}
		String s2 = new String(chars).intern();
		s[1] = s2;
		chars = "".toCharArray();
		for (int k = 0, n = chars.length; k < n; k++) {
			final char ki = (char) 5;
			switch (k % 5) {
				case 0:
					chars[k] ^= (char) 88;
					break;
				case 1:
					chars[k] ^= (char) 124;
					break;
				case 2:
					chars[k] ^= (char) 92;
					break;
				case 3:
					chars[k] ^= (char) 119;
					break;
				default:
					chars[k] ^= ki;
					break;
			}
		}
		String s3 = new String(chars).intern();
		s[2] = s3;
	}
}
