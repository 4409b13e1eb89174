/*
 * Registers two interceptor classes with InterceptorClassRegistryBoot, then installs two bindings
 * on one instrumentation session. The first binding pairs a rule built from listenerClassName with
 * ServletEUMInterceptor. The second pairs a rule built from interceptorClassName with
 * JaxRsServiceListener. Both rules use an exact EQUALS match on matchValue. register() binds the
 * classes first and then installs the pointcuts. A failure while applying the bindings is logged
 * rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JaxRsInterceptorRegistrar {
    private static final Logger logger = Logger.getLogger(decodeXorChars(toXorChars("")));
    /**
     * Every constant here is built during class initialization by passing through toXorChars and
     * then decodeXorChars.
     */
    private static final String errorTitle = decodeXorChars(toXorChars("")); public static final String matchValue = decodeXorChars(toXorChars("")); public static final String interceptorClassName = decodeXorChars(toXorChars("")); public static final String listenerClassName = decodeXorChars(toXorChars(""));

    /**
     * One session per registrar, created with this class's logger and the agent context; each
     * installPointcuts call reuses it.
     */
    private final InstrumentationSession engine;

    public JaxRsInterceptorRegistrar(AgentContext agentContext)
    {
        this.engine = new InstrumentationSession(logger, agentContext);
    }

    public void register()
    {
        InterceptorClassRegistryBoot.bindClass(JaxRsServiceListener.class.getName(), JaxRsServiceListener.class);
        InterceptorClassRegistryBoot.bindClass(ServletEUMInterceptor.class.getName(), ServletEUMInterceptor.class);

        installPointcuts();
    }

    private void installPointcuts()
    {
        // The session is reset before the two bindings are added, so each call starts from a reset
        // session before it applies.
        this.engine.reset();

        // Each rule uses the same exact-equality StringMatch on matchValue and differs only in its
        // first argument.
        ClassMatchRule tomcatEngineRule = new ClassMatchRule(listenerClassName, new StringMatch(StringMatchType.EQUALS, matchValue));
        InterceptorBinding tomcatBinding = new InterceptorBinding(tomcatEngineRule, ServletEUMInterceptor.class);
        this.engine.addBinding(tomcatBinding);

        ClassMatchRule jbossEngineRule = new ClassMatchRule(interceptorClassName, new StringMatch(StringMatchType.EQUALS, matchValue));
        InterceptorBinding jbossBinding = new InterceptorBinding(jbossEngineRule, JaxRsServiceListener.class);
        this.engine.addBinding(jbossBinding);
        try {
            // An InstrumentationException from apply is logged under errorTitle and swallowed, so
            // register() returns normally even when instrumentation fails.
            this.engine.apply();
        } catch (InstrumentationException e) {
            e.log(logger, errorTitle);
        }
    }

    /**
     * Only a one-character input is changed, XORed with 0x38; empty and longer inputs come back as
     * their plain char arrays.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] = ((char)(chars[0] ^ 0x38));
        return chars;
    }

    // XORs each character with a key that repeats every five positions
    private static String decodeXorChars(char[] chars) {
        int i = 0;

        for (int len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = ((char)(chars[i] ^ key));
        }

        // The result is interned, so equal results share one String instance.
        return new String(chars).intern();
    }
}
