/*
 * Adds an entry rule served by AkkaExitPointHandler and an exit rule served by
 * AkkaConsumerInterceptor to an instrumentation session. Each rule is matched by a name and
 * descriptor pair that the static initializer sets when the class is initialized. That always
 * happens before register can run, so both rules get their final strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;

class InterceptorRegistrar
{
    /**
     * No instances: the class is used only through its static register method.
     */
    private InterceptorRegistrar()
    {
    }

    /**
     * Each name is paired with its own descriptor. Swapping the enter and exit fields would attach
     * the handlers to the wrong methods.
     */
    private static void registerHooks(InstrumentationSession session) {
        ScalaRuleSupport.addEntryRule(session, enterName, enterDescriptor, AkkaExitPointHandler.class);
        ScalaRuleSupport.addExitRule(session, exitName, exitDescriptor, AkkaConsumerInterceptor.class);
    }

    static void register(InstrumentationSession session) {
        registerHooks(session);
    }


    private static final String enterName;
    private static final String enterDescriptor;
    private static final String exitName;
    private static final String exitDescriptor;

    static {
        enterName = decodeString(encodeChars(""));
        exitName = decodeString(encodeChars(""));
        enterDescriptor = decodeString(encodeChars(""));
        exitDescriptor = decodeString(encodeChars(""));
    }

    /**
     * Hands back a new array, so XORing it in place cannot change the string literal.
     */
    private static char[] encodeChars(final String s) {
        char[] chars = s.toCharArray();
        return chars;
    }

    /**
     * Each char is XORed with one of five keys picked by index % 5; for index 3, 3 % 5 = 3 selects
     * the case-3 key. The array is changed in place and then interned.
     */
    private static String decodeString(final char[] chars) {
        char[] encrypted = chars;
        int len = encrypted.length;
        for (int index = 0; len > index; ++index) {
            char[] tab = encrypted;
            int idx = index;
            char cypher = tab[idx];
            char secret;
            switch (index % 5) {
                case 0: {
                    secret = ')';
                    break;
                }
                case 1: {
                    secret = '%';
                    break;
                }
                case 2: {
                    secret = 'N';
                    break;
                }
                case 3: {
                    secret = 'Y';
                    break;
                }
                default: {
                    secret = '\u0010';
                    break;
                }
            }

            tab[idx] = (char) (cypher ^ secret);
        }
        return new String(encrypted).intern();
    }

}
