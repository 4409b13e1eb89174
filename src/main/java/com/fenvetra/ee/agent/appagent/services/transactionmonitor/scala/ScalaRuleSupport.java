package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnyClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;

/**
 * Binds the Akka interceptors to the methods of a name and JVM descriptor, in whichever class declares them.
 */
final class ScalaRuleSupport {

    private ScalaRuleSupport() {
    }

    /** Binds the interceptor to the methods of that name and descriptor: the message leaves or enters there. */
    static void addEntryRule(InstrumentationSession session, String methodName, String descriptor,
                             Class<? extends AMethodInterceptor> interceptor) {
        session.add(new InterceptorBinding(new InterceptorRule(new AnyClassSelector(), null, null,
                new MethodSignature(methodName, descriptor)), interceptor));
    }

    static void addExitRule(InstrumentationSession session, String methodName, String descriptor,
                            Class<? extends AMethodInterceptor> interceptor) {
        addEntryRule(session, methodName, descriptor, interceptor);
    }
}
