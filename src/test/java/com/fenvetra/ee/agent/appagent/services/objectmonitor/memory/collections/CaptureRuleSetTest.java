/*
 * Checks which methods a CaptureRuleSet lets be instrumented. The rule set is built from two flags
 * and from the set of class names registered statically through register. Each check builds a
 * MethodDescriptor with a no-argument void signature and asks isInstrumentable. Because register
 * changes state that every rule set shares, the after-hook registers an empty set again. Under
 * that empty set the second test shows that the methods of any class are accepted.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class CaptureRuleSetTest {

    @After
    public void captureAllClassesAgain() {
        CaptureRuleSet.register(Collections.<String>emptySet());
    }

    @Test
    public void constructorsOnlyWhenAskedAndNeverClassInitializersOrSyntheticMethods() {
        // With the first flag true and the second false, constructors are accepted and an ordinary
        // method is not. With the first flag false, even a constructor is refused.
        CaptureRuleSet constructorsOnly = new CaptureRuleSet(true, false);
        assertTrue(constructorsOnly.isInstrumentable(method("com/example/Cart", "<init>", 0)));
        assertFalse(constructorsOnly.isInstrumentable(method("com/example/Cart", "add", 0)));

        CaptureRuleSet all = new CaptureRuleSet(true, true);
        assertFalse(all.isInstrumentable(method("com/example/Cart", "<clinit>", 0)));
        // 0x1000 is the JVM's synthetic access flag, so this method is refused even with both
        // flags on, just as the class initializer is.
        assertFalse(all.isInstrumentable(method("com/example/Cart", "access$000", 0x1000)));
        assertFalse(new CaptureRuleSet(false, true).isInstrumentable(method("com/example/Cart", "<init>", 0)));
    }

    @Test
    public void otherMethodsOfTheNamedCaptureClassesOnlyOnceTheControllerNamesAny() {
        // No names are registered yet, so an ordinary method of any class passes.
        CaptureRuleSet methods = new CaptureRuleSet(false, true);
        assertTrue(methods.isInstrumentable(method("com/example/Other", "add", 0)));

        Set<String> names = Collections.singleton("com.example.Cart");
        // Names are registered in dotted form while descriptors carry slashed internal names.
        // After this call, only the named class's methods pass and every other class's are
        // refused.
        CaptureRuleSet.register(names);
        assertTrue(methods.isInstrumentable(method("com/example/Cart", "add", 0)));
        assertFalse(methods.isInstrumentable(method("com/example/Other", "add", 0)));
    }

    private static MethodDescriptor method(String className, String name, int access) {
        // "()V" is the descriptor of a method that takes nothing and returns void. The access
        // value is passed through, so a caller can set flags such as synthetic.
        return new MethodDescriptor(className, name, "()V", access, Collections.emptyList());
    }
}
