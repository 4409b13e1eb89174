/*
 * Receives call reports from SafetyManager. While the agent's error flag is raised, it either
 * records the class, method and call depth in a shared report buffer or, if the safety config is
 * active, has SafetyManager swap in the fallback sink. Reports marked as errors are dropped, and
 * any failure during reporting is logged and swallowed, so report never throws to its caller.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.util.org.apache.log4j.Logger;

class DefaultReportSink implements ReportSink {

    private static Logger logger = Logger.getLogger(decode(prepare("")));

    protected ReportBuffer buffer;
    protected SafetyConfig config;

    public DefaultReportSink(ReportBuffer buffer, SafetyConfig config) {
        this.buffer = buffer;
        this.config = config;
    }

    @Override
    public void report(boolean error, String className, String methodName, int depth, Class target) {

        try {

            // Only non-error reports are handled; SafetyManager passes error=true to the sink only
            // after it has switched to the fallback sink.
            if (error) return;

            handle(className, methodName, depth, target);

        } catch (Throwable t) {
            // Logging is guarded as well, so a failing logger cannot make report throw.
            try {
                logger.error(errorTag, t);
            } catch (Throwable gag) {
            }
        }
    }

    protected void recordCall(String className, String methodName, int depth) {

        // no-op

    }

    /**
     * Nothing happens unless the error flag is raised. With an active config the call switches
     * SafetyManager to the fallback sink instead of recording; otherwise the call is appended to
     * the buffer.
     */
    protected void handle(String className, String methodName, int depth, Class target) {
        if ( !isErrorFlagRaised() ) {
            return;
        }
        if (config.isActive()) {
            activateFallback();
            return;
        }

        buffer.record(className, methodName, depth);
    }

    private void activateFallback() {
        SafetyManager.activateFallback();
    }

    protected boolean isErrorFlagRaised() {
        return AgentErrorHandler.safeIsErrorFlagRaised();
    }

    @Override
    public void reportEnvironment(boolean error, MethodExecutionEnvironment env) {
        // The depth is read from CallDepth at the moment of the call, and no target class is known
        // here, so null is passed on.
        int depth = CallDepth.current();
        report(error, env.getClassName(), env.getMethodName(), depth, null);
    }

    @Override
    public void setConfig(SafetyConfig config) {
        this.config = config;
    }

    void setReporter(ReportBuffer buffer) {
        this.buffer = buffer;
    }

    public void flush() {
        // flush does nothing when no buffer has been set.
        if (buffer != null) buffer.flush();
    }

    
	public void reset() {
	}

	private static final String errorTag = decode(prepare(""));

	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x29;
		}
		return chars;
	}

	// Decodes an obfuscated string constant.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 15;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 54;
					break;
				default:
					key = 41;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
