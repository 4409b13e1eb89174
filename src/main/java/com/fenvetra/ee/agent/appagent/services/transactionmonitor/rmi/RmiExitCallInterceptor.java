/*
 * Base class for RMI exit-call interceptors. Subclasses supply the call's target text and endpoint
 * key, and this class turns them into an exit-call match and into properties recorded on a
 * snapshot exit call. The endpoint is resolved once per interceptor instance and cached, with a
 * default key used when none can be made. In correlation-only mode, method begin starts a snapshot
 * with no transaction context, and an agent-wide flag then decides whether normal exit-call
 * handling is skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class RmiExitCallInterceptor extends AbstractExitCallInterceptor
{
	/**
	 * Set on first use and then shared by every later call through this instance, whatever that
	 * call's environment.
	 */
	private RmiServiceKey cachedEndpoint = null;
	private static Logger log =
		Logger.getLogger(decodeString(decodeChars("")));
	private static final String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

	/**
	 * RMI enter/exit capture is supported in snapshots.
	 */
	@Override
	protected boolean shouldResolveEntry()
	{
		return true;
	}


    @Override
    public void onMethodBegin(MethodExecutionEnvironment env){
        // Adds the correlation header when propagation is on.
        if (isSnapshotEligible()) {
            TransactionMonitor txAgentService = 
                    TransactionMonitorAgentService.getTransactionMonitor();
            // Correlation-only mode starts a snapshot with no context and returns early, skipping
            // the base begin handling, unless AgentFlags.instrumentationActive is set.
            if (txAgentService.isCorrelationOnlyMode()) {
                startSnapshot(env, (TransactionContext4) null);
                if (!AgentFlags.instrumentationActive) {
                    return;
                }
            }
        }
        super.onMethodBegin(env);
    }

	@Override
	protected ExitCallMatch getExitPointEntry(
		MethodExecutionEnvironment methodEnv,
		ExecutionContext tcontext)
	{
		// Each match pairs this call's environment with the cached endpoint, not with one resolved
		// from this call.
		return new RmiExitCall(methodEnv, resolveEndpoint(methodEnv));
	}

	@Override
	protected boolean isTrackingEnabled()
	{
		return true;
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.RMI;
	}

	@Override
	protected void recordExitCall(
		MethodExecutionEnvironment env,
		SnapshotExitCall exitCall)
	{
	    boolean instrumentationActive = AgentFlags.instrumentationActive;
		RmiServiceKey key = resolveEndpoint(env);
		// Records two properties keyed by the enum constant names: the subclass's target text and
		// the endpoint's full key.
		exitCall.setProperties(
			new NameValuePair[] {
				new NameValuePair(
					RMIExitCallConstants.TARGET.name(),
					resolveTarget(env)),
				new NameValuePair(
					RMIExitCallConstants.URL.name(),
					key.getFullKey()) });
		if (log.isDebugEnabled()) {
			// resolveTarget is called a second time here when debug logging is on, so it should
			// give the same text for repeated calls.
			String val = resolveTarget(env)+strings[0]+""+key.getFullKey();
			log.debug(strings[1]+""+this.getClass().getSimpleName()+strings[2]+""+val);
		}
        if (instrumentationActive) {
            // When the flag read at entry was set, the agent-wide exit call counter grows by one.
            int exitCallCount = AgentFlags.exitCallCount;
            exitCallCount++;
            AgentFlags.exitCallCount = exitCallCount;
        }
	}

	protected abstract String resolveTarget(MethodExecutionEnvironment env);

	/**
	 * Uses the cached endpoint, falling back to the default key.
	 */
	private RmiServiceKey resolveEndpoint(MethodExecutionEnvironment env)
	{
		// A null from createEndpoint is replaced by the default key, so later calls reuse that key
		// instead of asking again.
		if (cachedEndpoint == null)
		{
			cachedEndpoint = createEndpoint(env);
			if (cachedEndpoint == null) {
				cachedEndpoint = RmiServiceKey.DEFAULT;
			}
		}
		return cachedEndpoint;
	}

	/**
	 * Resolves the endpoint key of the call; null means the default key.
	 */
	protected abstract RmiServiceKey createEndpoint(
		MethodExecutionEnvironment methodEnv);

private static char[] decodeChars(String s) {
	char[] chars = s.toCharArray();
	// A one-character input gets an extra XOR before the per-position pass.
	if (chars.length== 1) chars[0]=(char)(chars[0]^25);
	return chars;
}
/**
 * XORs each character with a five-key cycle by index, then interns the result.
 */
private static String decodeString(char[] chars) {
	int len;
	for (int i=0, a=((len=chars.length)>i?80:0); 
		 len>i; 
		 chars[i] = (char)(chars[i++]^a),a=i%5<2? i%5<1? 80 :10 :i%5<3? 101 :i%5<4? 38 : 25
	);
	return new String(chars).intern();
}
}
