/*
 * Registers bytecode interception rules that attach the two appender GUID monitors to logging
 * classes. The constructor creates an InstrumentationSession and binds Log4jAppenderGuidMonitor by
 * name in InterceptorClassRegistryBoot. start() then begins the session, adds three rules for
 * LogbackAppenderGuidMonitor and three for Log4jAppenderGuidMonitor, and applies them, in that
 * order. Each rule pairs a ClassMatchRule, a class name plus a method name with an empty parameter
 * list, with its interceptor class. A failure in apply is logged, so start() returns normally
 * either way.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GuidMonitorInstaller {

    private static final Logger logger;
    private static final String[] strings = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare(""))};
    private final AgentContext context;
    private final InstrumentationSession session;

    static {
        logger = Logger.getLogger(decode(prepare("")));
    }

    /**
     * The session is created with this class's logger and the given context, and the interceptor
     * class is bound before any rule that could refer to it is applied.
     */
    public GuidMonitorInstaller(AgentContext context) {
        this.context = context;
        this.session = new InstrumentationSession(logger, context);
        InterceptorClassRegistryBoot.bindClass(Log4jAppenderGuidMonitor.class.getName(), Log4jAppenderGuidMonitor.class);
    }

    /**
     * Rules are added only between begin and apply; a rule added after apply is not part of this
     * call.
     */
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

    /**
     * All three target classes share the method name strings[2] and map to the same interceptor,
     * so one monitor class serves every match.
     */
    private void registerLogbackBindings() {
        ClassMatchRule match1 = new ClassMatchRule(strings[1], new MethodSignature(strings[2], new String[0]));
        InterceptorBinding rule1 = new InterceptorBinding(match1, LogbackAppenderGuidMonitor.class);
        this.session.addRule(rule1);
        ClassMatchRule match2 = new ClassMatchRule(strings[3], new MethodSignature(strings[2], new String[0]));
        InterceptorBinding rule2 = new InterceptorBinding(match2, LogbackAppenderGuidMonitor.class);
        this.session.addRule(rule2);
        ClassMatchRule match3 = new ClassMatchRule(strings[0], new MethodSignature(strings[2], new String[0]));
        InterceptorBinding rule3 = new InterceptorBinding(match3, LogbackAppenderGuidMonitor.class);
        this.session.addRule(rule3);
    }

    /**
     * The same pattern as above, with method name strings[8] and Log4jAppenderGuidMonitor on three
     * other class names.
     */
    private void registerLog4jBindings() {
        ClassMatchRule match1 = new ClassMatchRule(strings[5], new MethodSignature(strings[8], new String[0]));
        InterceptorBinding rule1 = new InterceptorBinding(match1, Log4jAppenderGuidMonitor.class);
        this.session.addRule(rule1);
        ClassMatchRule match2 = new ClassMatchRule(strings[7], new MethodSignature(strings[8], new String[0]));
        InterceptorBinding rule2 = new InterceptorBinding(match2, Log4jAppenderGuidMonitor.class);
        this.session.addRule(rule2);
        ClassMatchRule match3 = new ClassMatchRule(strings[6], new MethodSignature(strings[8], new String[0]));
        InterceptorBinding rule3 = new InterceptorBinding(match3, Log4jAppenderGuidMonitor.class);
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
