package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.HashSet;

/**
 * The session rules that the HTTP monitor installs last. No line of the monitor names a binding of
 * this set, so it holds none.
 */
public class TopicTransactionFactory {
    public static final InterceptorRegistry factory = new InterceptorRegistry(TopicTransactionFactory.class.getSimpleName(), new HashSet<InterceptorBinding>());
}
