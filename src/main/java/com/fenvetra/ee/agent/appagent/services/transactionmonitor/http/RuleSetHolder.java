package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.HashSet;

/**
 * The rules that the HTTP monitor installs before its own bindings. No line of the monitor names a
 * binding of this set, so it holds none.
 */
public class RuleSetHolder {
    public static final InterceptorRegistry defaultSet = new InterceptorRegistry(RuleSetHolder.class.getSimpleName(), new HashSet<InterceptorBinding>());
}
