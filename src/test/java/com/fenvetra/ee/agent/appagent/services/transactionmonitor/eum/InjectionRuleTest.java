/*
 * Creates rules and their interceptors on several threads at once and checks that the static
 * InjectionRule.registeredRules array holds every rule, so that no registration is lost under
 * concurrent creation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class InjectionRuleTest {

    @Test
    public void rulesCreatedOnSeveralThreadsAreAllRegistered() throws Exception {
        // A synchronized list, because all four threads add to it at the same time.
        final List<InjectionRule> created = Collections.synchronizedList(new ArrayList<InjectionRule>());
        Thread[] threads = new Thread[4];
        // 4 threads × 500 rules = 2000 rules, each created and given its interceptor.
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 500; i++) {
                        InjectionRule rule = new InjectionRule();
                        rule.createInterceptor();
                        created.add(rule);
                    }
                }
            };
            threads[t].start();
        }
        // Waits for every thread to finish so the registered array is complete before the check.
        for (Thread thread : threads) {
            thread.join();
        }

        // The HashSet compares rules with InjectionRule's equals and hashCode; the check passes
        // only if none of the 2000 rules is missing.
        assertTrue(new HashSet<InjectionRule>(Arrays.asList(InjectionRule.registeredRules)).containsAll(created));
    }
}
