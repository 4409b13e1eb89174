/*
 * Defines servlet-based HTTP transaction discovery for BaseTransactionDiscovery. It reports the
 * HTTP business-transaction type and the SERVLET entry-point type. It supplies a
 * ServletEntryResolver built on its own RequestParser as the match-point matcher. It decides
 * entry-point matches from a correlation value read from the request under a decoded key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class ServletTransactionDefinition extends BaseTransactionDiscovery {
	private final RequestParser requestParser = new RequestParser();
	/**
	 * Field initializers run in textual order, so requestParser is already set when the resolver
	 * receives it.
	 */
	private final ServletEntryResolver resolver = new ServletEntryResolver(
			requestParser);

	public ServletTransactionDefinition(TransactionMonitor s) {
		super(s);
	}

	@Override
	protected BusinessTransactionType getTransactionType() {
		return BusinessTransactionType.HTTP;
	}

	@Override
	protected TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.SERVLET;
	}

	@Override
	protected MatchPointMatcher getMatchPointMatcher() {
		return resolver;
	}

	@Override
	protected boolean matchesEntryPoint(TransactionContext4 tc) {
		// The context is assumed to be an ObjectRequestWrapper; any other TransactionContext4 type
		// throws ClassCastException.
		ObjectRequestWrapper objRequest = (ObjectRequestWrapper) tc;
		return matchesCorrelationId(objRequest.getPropertyString(key));
	}

	private static final String key;

	static {
		// Decodes the property key once with the positional XOR cycle 93, 75, 52, 34, 33, picked
		// by index mod 5.
		char chars[];
		int len = (chars = "".toCharArray()).length;
		for (int k = 0; len > k; k++) {
			char c = chars[k];
			int mask;
			switch (k % 5) {
			case 0: // '\0'
				mask = 93;
				break;

			case 1: // '\001'
				mask = 75;
				break;

			case 2: // '\002'
				mask = 52;
				break;

			case 3: // '\003'
				mask = 34;
				break;

			default:
				mask = 33;
				break;
			}
			chars[k] = (char) (c ^ mask);
		}

		key = (new String(chars)).intern();
	}
}
