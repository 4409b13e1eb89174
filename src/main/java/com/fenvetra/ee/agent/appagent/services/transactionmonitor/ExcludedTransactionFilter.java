/*
 * Decides whether a method may be instrumented. A method is rejected if its name starts with
 * excludedPrefix, if its name matches an entry in a fixed set of names, or if it carries an
 * annotation whose name is in a set of class names. Both sets are static, filled once by the
 * static initializer, and shared by every instance. preloadClasses makes sure the descriptor and
 * annotation types are loaded before they are needed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TypeNames;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

public class ExcludedTransactionFilter extends BaseInterceptor {
    /**
     * Filled only by the static block below; isInstrumentable only reads it.
     */
    private static Set<String> excludedTransactionNames = new HashSet<String>();
    private static Set<String> excludedClassNames = new HashSet<String>();
    private static final String excludedPrefix = decodeString(prepareChars(""));

    static {
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));
        excludedTransactionNames.add(decodeString(prepareChars("")));

        // Entries are stored in TypeNames.normalize form, and isInstrumentable compares
        // ai.getName() against them as is.
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
        excludedClassNames.add(TypeNames.normalize(decodeString(prepareChars(""))));
    }

    public boolean isInstrumentable(MethodDescriptor methodDescriptor) {
        int loopGuard = AgentFlags.loopGuard;
        // The checks go cheapest first: prefix, then exact name, then annotations. The first one
        // that hits returns false.
        if (methodDescriptor.getName().startsWith(excludedPrefix)) {
            return false;
        }
        if (excludedTransactionNames.contains(methodDescriptor.getName())) {
            return false;
        }

        // With annotations A and B, where only B is excluded, the method is rejected when
        // loopGuard is zero. With a nonzero loopGuard, only A is checked and the method passes. A
        // method with no annotations passes.
        for (AnnotationInfo ai : methodDescriptor.getAnnotations()) {
            if (excludedClassNames.contains(ai.getName())) {
                return false;
            }
            if (loopGuard != 0) {
                break;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by type alone, so any two filters are equal. This fits hashCode, which comes
        // from a static set shared by all instances.
        return o != null && (o instanceof ExcludedTransactionFilter);
    }

    @Override
    public int hashCode() {
        return excludedTransactionNames.hashCode();
    }

    public void preloadClasses() throws ClassNotFoundException {
        // The following statement forces the class to be loaded
        Class.forName(MethodDescriptor.class.getName());
        // Loads both types by name; a ClassNotFoundException propagates to the caller.
        Class.forName(AnnotationInfo.class.getName());
    }

    private static char[] prepareChars(String src) {
        char[] chars = src.toCharArray();
        // A single-character input gets an extra XOR with 'p' before decodeString applies its key.
        if (chars.length == 1) {
            chars[0] ^= 'p';
        }

        return chars;
    }

    // XORs each char with a repeating five-char key
    private static String decodeString(char[] chars) {
        char keys[] = {
            '(', 'C', 'a', 'o', 'p'
        };

        for (int i = 0, il = chars.length; i < il; ++i) {
            chars[i] ^= keys[i % keys.length];
        }

        return new String(chars).intern();
    }
}
