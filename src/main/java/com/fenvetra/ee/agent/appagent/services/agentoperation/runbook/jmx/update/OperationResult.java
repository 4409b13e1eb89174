/*
 * Holds the outcome of one runbook JMX action. The bounded add and subtract helpers fill in
 * success and message.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * The outcome of one JMX attribute update or operation call.
 */
public class OperationResult {

	/**
	 * False until set; the add and subtract helpers only set it to false.
	 */
	private boolean success;

	private String label;

	private String message;

	private String result;

	private Throwable error;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}
}
