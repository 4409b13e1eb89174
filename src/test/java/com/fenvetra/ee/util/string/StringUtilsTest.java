/*
 * Checks parsing with defaults, splitting and joining, class-name patterns, and tokenizing with
 * escaped delimiters in the string helpers.
 */
package com.fenvetra.ee.util.string;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void parsingFallsBackToTheDefault() {
        assertEquals(5, StringUtils.parseInt(" 5 ", -1));
        // Text that is not a number gives the default, -1.
        assertEquals(-1, StringUtils.parseInt("five", -1));
        // A negative value also gives -1.
        assertEquals(-1, StringUtils.parseNonNegativeInt("-3"));
        assertTrue(StringUtils.parseBoolean("TRUE", false));
        assertTrue(StringUtils.parseBoolean("yes", true));
        // null gives the default 7.
        assertEquals(7L, StringUtils.parseLong(null, 7L));
    }

    @Test
    public void splittingAndJoining() {
        // Surrounding spaces are trimmed, and blank parts and the trailing empty part are dropped.
        assertEquals(Arrays.asList("a", "b"), StringUtils.splitToList(" a, ,b ,"));
        assertEquals(Collections.singletonList("a,b"), StringUtils.split("a,b", ""));
        // The :: separator appears twice in a row, which leaves one empty part between a and b.
        assertEquals(Arrays.asList("a", "", "b"), StringUtils.split("a::::b", "::"));
        assertEquals("a|b", StringUtils.join(Arrays.asList("a", "b"), '|'));
        // The start index is inclusive and the end exclusive: 1 to 2 gives only b.
        assertEquals("b", StringUtils.joinRange(Arrays.asList("a", "b", "c"), 1, 2, ','));
    }

    @Test
    public void classNamePatterns() {
        java.util.regex.Pattern p = StringMatcher.toPattern(new HashSet<>(Arrays.asList("java.util.*", "a.B")), true);
        // java.util.* matches a class in that package, while a.B must match exactly, so a.Bc fails
        // below.
        assertTrue(p.matcher("java.util.HashMap").matches());
        assertTrue(p.matcher("a.B").matches());
        assertFalse(p.matcher("a.Bc").matches());
        // An empty set gives a pattern that matches nothing.
        assertFalse(StringMatcher.toPattern(Collections.<String>emptySet(), false).matcher("x").matches());
    }

    @Test
    public void escapedDelimitersStayInThePath() {
        // The dot in a.b is escaped, so the tokenizer below keeps a.b as one token.
        String name = StringEscaper.escape("a.b", ".|", '\\');
        StringEscaper path = new StringEscaper(name + "|x", ".|", true, '\\');
        assertEquals("a.b", path.nextToken());
        // With the flag set to true, the | delimiter comes back as a token of its own, between a.b
        // and x.
        assertEquals("|", path.nextToken());
        assertEquals("x", path.nextToken());
        assertFalse(path.hasMoreTokens());
    }
}
