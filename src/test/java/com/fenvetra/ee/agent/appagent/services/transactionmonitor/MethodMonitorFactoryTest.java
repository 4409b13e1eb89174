/*
 * Checks which classes and methods the factory's two monitor bindings select, by running each
 * binding's rule against hand-built class and method events. The primary binding is tried against
 * a class inside the named package, and the secondary against an application class outside it
 * whose method takes one of the package's types as a parameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import org.junit.Test;

import java.util.Collections;

public class MethodMonitorFactoryTest {

    /**
     * Both events share the class name and access flags 1 and carry no annotations; the class has
     * Object as its superclass and no interfaces, and a binding counts only when its class test
     * and its method test both pass.
     */
    private static boolean selects(InterceptorBinding binding, String internalClass, String method, String descriptor) {
        ClassEvent event = new ClassEvent(null, internalClass, "java/lang/Object", new String[0], 1,
                Collections.<AnnotationInfo>emptyList());
        MethodDescriptor md = new MethodDescriptor(internalClass, method, descriptor, 1,
                Collections.<AnnotationInfo>emptyList());
        InterceptorRule rule = binding.getRule();
        return rule.matchesClass(event) && rule.matchesMethod(event, md);
    }

    @Test
    public void primaryMonitorSelectsTheLibrarysMethodsAndSecondaryTheApplicationsMethodsTakingItsTypes() {
        InterceptorBinding primary = MethodMonitorFactory.createContainsMonitor("akka.actor", "receive", AbstractInterceptor.class);
        assertTrue(selects(primary, "akka/actor/ActorCell", "receiveMessage", "(Ljava/lang/Object;)V"));
        assertFalse(selects(primary, "akka/actor/ActorCell", "stop", "()V"));
        // The same name and descriptor on a class outside the package is not selected, so the
        // primary rule's class test depends on the package.
        assertFalse(selects(primary, "com/shop/OrderActor", "receiveMessage", "(Ljava/lang/Object;)V"));

        InterceptorBinding secondary = MethodMonitorFactory.createSecondaryContainsMonitor("akka.actor", "onMessage", AbstractInterceptor.class);
        assertTrue(selects(secondary, "com/shop/OrderActor", "onMessage", "(Lakka/actor/ActorRef;I)V"));
        // Same class and method name, but no parameter of a package type, so it is not selected.
        assertFalse(selects(secondary, "com/shop/OrderActor", "onMessage", "(Ljava/lang/String;)V"));
        // A class inside the package is not selected by the secondary rule, even with a matching
        // parameter type.
        assertFalse(selects(secondary, "akka/actor/ActorCell", "onMessage", "(Lakka/actor/ActorRef;)V"));
    }
}
