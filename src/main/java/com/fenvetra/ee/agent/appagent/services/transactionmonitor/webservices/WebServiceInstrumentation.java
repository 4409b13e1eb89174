/*
 * Sets up web-service entry instrumentation in its own instrumentation session. The constructor
 * registers a servlet-type entry point with the snapshot service and makes
 * JBossWsServiceInterceptor known to the boot interceptor registry by class name.
 * registerInterceptors must then be called to add two bindings: a class rule that sends matching
 * calls to TransactionGuardInterceptor, and an annotation rule that sends them to
 * JBossWsServiceInterceptor. apply contributes nothing to the exit session. AgentCounters holds a
 * shared flag and counter that both the constructor and registerInterceptors read and update.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceInstrumentation {
    public static final String servletKey;

    private static final Logger logger;
    public static final String annotationName;
    public static final String methodName;
    public static final String expectedValue;
    /**
     * Created per instance in the constructor with this class's logger; registerInterceptors
     * begins and commits bindings on it.
     */
    private final InstrumentationSession session;

    public WebServiceInstrumentation(AgentContext agentContext, SnapshotService snapshotService) {
        boolean enabled = AgentCounters.instrumentationEnabled;
        this.session = new InstrumentationSession(logger, agentContext);

        snapshotService.registerEntryPoint(servletKey, CallType.SERVLET, strings[0]);
        // Maps the interceptor's fully qualified class name to its class in the boot registry.
        InterceptorClassRegistryBoot.bindClass(JBossWsServiceInterceptor.class.getName(), JBossWsServiceInterceptor.class);
        if (enabled) {
            // The counter is raised only when the flag read at the start of the constructor was
            // set.
            AgentCounters.registrationCount++;
        }
    }


    /**
     * The web-service rules in the transaction monitor's exit instrumentation: none, the entry rules of
     * web services being bound by {@link #registerInterceptors()} in this instrumentation's own session.
     */
    public static void apply(ConfigDataSource config, InstrumentationSession exitSession) {
    }

    public void registerInterceptors() {
        boolean enabled = AgentCounters.instrumentationEnabled;
        try {
            // Bindings are added between begin and commit. An InstrumentationException from any of
            // these steps skips the remaining steps and is logged with this class's simple name.
            session.begin();


            // Both rules match the same expectedValue exactly with EQUALS: this rule is built from
            // methodName, the next one from annotationName.
            ClassMatchRule matchRule = new ClassMatchRule(methodName, new StringMatch(StringMatchType.EQUALS, expectedValue));
            InterceptorBinding interceptorBinding = new InterceptorBinding(matchRule, TransactionGuardInterceptor.class);
            session.addBinding(interceptorBinding);

            ClassMatchRule4 matchRule2 = new ClassMatchRule4(annotationName, new StringMatch(StringMatchType.EQUALS, expectedValue));
            InterceptorBinding interceptorBinding2 = new InterceptorBinding(matchRule2, JBossWsServiceInterceptor.class);
            session.addBinding(interceptorBinding2);

            session.commit();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + WebServiceInstrumentation.strings[1]);
        }
        if (AgentCounters.registrationCount != 0) {
            AgentCounters.instrumentationEnabled = !enabled;
        }
    }


    private static char[] toXorChars(String _str_) {
        char _chars_[] = _str_.toCharArray();
        if (_chars_.length == 1) {
            _chars_[0] ^= 0x17;
        }
        return _chars_;
    }

    private static String xorDecode(char _chars_[]) {
        int i = 0, len = 0;
        for (len = _chars_.length, i = 0; i < len; ++i) {
            // Keys cycle 34, 39, 29, 59, 23 by index modulo 5, so index 5 reuses 34. toXorChars
            // first XORs a lone character with 0x17.
            _chars_[i] = (char) (_chars_[i] ^ (i % 5 == 0 ? 34 : (i % 5 == 1 ? 39 : (i % 5 == 2 ? 29 : (i % 5 == 3 ? 59 : 23)))));
        }
        return new java.lang.String(_chars_).intern();
    }

    static {
        // Each constant is decoded once here. Class initialization finishes before any constructor
        // runs, so servletKey is set by the time it is registered.
        servletKey = xorDecode(toXorChars(""));
        strings = new String[]{
                /* 0 */ xorDecode(toXorChars("")),
                /* 1 */ xorDecode(toXorChars(""))};
        annotationName = xorDecode(toXorChars(""));
        methodName = xorDecode(toXorChars(""));
        expectedValue = xorDecode(toXorChars(""));
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    private static final String[] strings;
}
