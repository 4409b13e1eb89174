package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.HashSet;
import java.util.Set;

/**
 * The Play match points beside the Scala ones ({@code ScalaTransactionDefinitions}): the response,
 * into which the request's parameters are written. No line shows the name of the Play method it
 * stands on, so it is the empty name.
 */
final class PlayTransactionDefinitions {

    static final InterceptorRegistry MATCH_POINTS = createRegistry();

    private PlayTransactionDefinitions() {
    }

    private static InterceptorRegistry createRegistry() {
        Set<InterceptorBinding> bindings = new HashSet<InterceptorBinding>();
        bindings.add(bind(PlayResponseTrackingInterceptor.class));
        return new InterceptorRegistry(PlayTransactionDefinitions.class.getSimpleName(), bindings);
    }

    private static InterceptorBinding bind(Class interceptor) {
        return new InterceptorBinding(new ClassMatchRule("", new StringMatch(StringMatchType.EQUALS, "")), interceptor);
    }
}
