/*
 * Checks that IgnoredExceptionMatcher ignores throwables whose class is in the loaded list, and
 * that each load replaces the list rather than adding to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IgnoredExceptionMatcherTest {

    @Test
    public void aConfiguredExceptionClassIsIgnoredAndOthersAreNot() {
        IgnoredExceptionMatcher matcher = new IgnoredExceptionMatcher();
        matcher.load(new String[] {"java.lang.IllegalStateException", "java.io.IOException"});

        assertTrue(matcher.isIgnored(new IllegalStateException("x")));
        // IllegalArgumentException is not in the list, so it is not ignored.
        assertFalse(matcher.isIgnored(new IllegalArgumentException("x")));
    }

    @Test
    public void anExceptionRemovedFromTheRulesIsNoLongerIgnoredAfterAReload() {
        IgnoredExceptionMatcher matcher = new IgnoredExceptionMatcher();
        matcher.load(new String[] {"java.lang.IllegalStateException", "java.io.IOException"});
        // The second load keeps only IOException, so IllegalStateException stops being ignored.
        matcher.load(new String[] {"java.io.IOException"});

        assertFalse(matcher.isIgnored(new IllegalStateException("x")));
    }
}
