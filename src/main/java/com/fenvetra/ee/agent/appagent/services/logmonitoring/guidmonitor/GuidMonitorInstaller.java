package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GuidMonitorInstaller {

    private static final Logger logger;
    private static final String[] strings = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare(""))};
    private final InstrumentationContext context;
    private final InstrumentationSession session;

    static {
        logger = Logger.getLogger(decode(prepare("")));
    }

    public GuidMonitorInstaller(InstrumentationContext context) {
        this.context = context;
        this.session = new InstrumentationSession(logger, context);
        InterceptorClassRegistryBoot.bindClass(Log4jAppenderGuidMonitor.class.getName(), Log4jAppenderGuidMonitor.class);
    }

    public void start() {
        this.session.begin();
        this.registerLogbackBindings();
        this.registerLog4jBindings();
        try {
            this.session.apply();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + strings[4]);
        }
    }

    private void registerLogbackBindings() {
        MethodMatch match1 = new MethodMatch(new StringMatch(StringMatchType.EQUALS, strings[1]), new MethodSignature(strings[2], new String[0]));
        InterceptorRule rule1 = new InterceptorRule(match1, LogbackAppenderGuidMonitor.class);
        this.session.addRule(rule1);
        MethodMatch match2 = new MethodMatch(new StringMatch(StringMatchType.EQUALS, strings[3]), new MethodSignature(strings[2], new String[0]));
        InterceptorRule rule2 = new InterceptorRule(match2, LogbackAppenderGuidMonitor.class);
        this.session.addRule(rule2);
        MethodMatch match3 = new MethodMatch(new StringMatch(StringMatchType.EQUALS, strings[0]), new MethodSignature(strings[2], new String[0]));
        InterceptorRule rule3 = new InterceptorRule(match3, LogbackAppenderGuidMonitor.class);
        this.session.addRule(rule3);
    }

    private void registerLog4jBindings() {
        MethodMatch match1 = new MethodMatch(new StringMatch(StringMatchType.EQUALS, strings[5]), new MethodSignature(strings[8], new String[0]));
        InterceptorRule rule1 = new InterceptorRule(match1, Log4jAppenderGuidMonitor.class);
        this.session.addRule(rule1);
        MethodMatch match2 = new MethodMatch(new StringMatch(StringMatchType.EQUALS, strings[7]), new MethodSignature(strings[8], new String[0]));
        InterceptorRule rule2 = new InterceptorRule(match2, Log4jAppenderGuidMonitor.class);
        this.session.addRule(rule2);
        MethodMatch match3 = new MethodMatch(new StringMatch(StringMatchType.EQUALS, strings[6]), new MethodSignature(strings[8], new String[0]));
        InterceptorRule rule3 = new InterceptorRule(match3, Log4jAppenderGuidMonitor.class);
        this.session.addRule(rule3);
    }

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x23;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char current = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (current ^ key);
        }
        return new String(chars).intern();
    }
}
