/*
 * Checks how a string match tests a value by its type: exact, prefix, suffix, substring, full
 * regular expression, non-empty, or membership in a comma-separated list. It also checks that
 * inverse flips the result except for a null value, that the shared always-match instance accepts
 * any string, and that the type can be given by name and the pattern replaced later.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringMatchTest {

    @Test
    public void matchesByType() {
        assertTrue(new StringMatch(StringMatchType.EQUALS, "Foo").matchString("Foo"));
        // EQUALS is case-sensitive.
        assertFalse(new StringMatch(StringMatchType.EQUALS, "Foo").matchString("foo"));
        assertTrue(new StringMatch(StringMatchType.STARTSWITH, "com.acme").matchString("com.acme.Shop"));
        // The prefix appearing later in the string does not count.
        assertFalse(new StringMatch(StringMatchType.STARTSWITH, "com.acme").matchString("org.com.acme"));
        assertTrue(new StringMatch(StringMatchType.ENDSWITH, "Servlet").matchString("ShopServlet"));
        assertFalse(new StringMatch(StringMatchType.ENDSWITH, "Servlet").matchString("ServletShop"));
        assertTrue(new StringMatch(StringMatchType.CONTAINS, "order").matchString("/shop/order/42"));
        assertFalse(new StringMatch(StringMatchType.CONTAINS, "order").matchString("/shop/cart"));
        assertTrue(new StringMatch(StringMatchType.WILDCARD_MATCH, "/shop/\\d+").matchString("/shop/42"));
        // The pattern is a regular expression that must match the whole string, so the trailing /x
        // fails.
        assertFalse(new StringMatch(StringMatchType.WILDCARD_MATCH, "/shop/\\d+").matchString("/shop/42/x"));
        assertTrue(new StringMatch(StringMatchType.IS_NOT_EMPTY, "").matchString("x"));
        // The empty pattern plays no part for IS_NOT_EMPTY; only the tested value decides.
        assertFalse(new StringMatch(StringMatchType.IS_NOT_EMPTY, "").matchString(""));
    }

    @Test
    public void inListSplitsOnCommasAndTrims() {
        // Spaces around each item are trimmed, so " POST " becomes POST.
        StringMatch match = new StringMatch(StringMatchType.INLIST, "GET, POST ,PUT");
        assertArrayEquals(new String[]{"GET", "POST", "PUT"}, match.getInList());
        assertTrue(match.matchString("POST"));
        assertFalse(match.matchString("DELETE"));
        // A blank pattern gives an empty list, not one empty item.
        assertArrayEquals(new String[0], new StringMatch(StringMatchType.INLIST, " ").getInList());
    }

    @Test
    public void inverseNegatesTheMatchButNotAMissingValue() {
        StringMatch match = new StringMatch(StringMatchType.STARTSWITH, "java.");
        match.setInverse(true);
        assertFalse(match.matchString("java.lang.String"));
        assertTrue(match.matchString("com.acme.Shop"));
        // Null fails even when inverted, so a missing value never matches.
        assertFalse(match.matchString(null));
    }

    @Test
    public void alwaysMatchAcceptsEveryString() {
        assertTrue(StringMatch.ALWAYS_MATCH.matchString(""));
        assertTrue(StringMatch.ALWAYS_MATCH.matchString("queue/orders"));
    }

    @Test
    public void typeGivenByNameAndPatternChangedLater() {
        StringMatch match = new StringMatch("CONTAINS", "a");
        // The new pattern replaces "a": /a/c still contains a but not /b/, so it fails.
        match.setMatchPattern("/b/");
        assertTrue(match.matchString("/a/b/c"));
        assertFalse(match.matchString("/a/c"));
    }
}
