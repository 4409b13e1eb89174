/*
 * Checks InstanceCountConfig's command-line entry and the include and exclude patterns it
 * compiles. The first test captures System.out into a buffer and restores it in finally, so a
 * failure in main cannot leave output redirected for later tests.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class InstanceCountConfigTest {

    @Test
    public void mainPrintsWhetherEachSampleClassIsIncludedByDefault() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            InstanceCountConfig.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // the sample names and the default includes are hidden (empty), so each sample matches
        String[] lines = buffer.toString().trim().split("\\R");
        // \R matches any line break, so the count of seven lines, each "true", holds whatever line
        // separator println used.
        assertEquals(7, lines.length);
        for (String line : lines) {
            assertEquals("true", line);
        }
    }

    @Test
    public void includesArePrefixPatternsAndExclusionsComeFromTheDefaults() {
        Set<String> includes = new HashSet<String>();
        // A trailing .* makes a prefix pattern, so com.example.cart.Item matches. An entry without
        // it must match whole, so org.sample.OrderLine does not.
        includes.add("com.example.*");
        includes.add("org.sample.Order");
        // The name given as the exclusion set does not show in the exclude pattern:
        // com.example.Skip is not matched, because the exclusions come from the defaults.
        InstanceCountConfig config = new InstanceCountConfig(5, 3, Collections.singleton("com.example.Skip"), includes);
        assertTrue(config.getIncludePattern().matcher("com.example.cart.Item").matches());
        assertTrue(config.getIncludePattern().matcher("org.sample.Order").matches());
        assertFalse(config.getIncludePattern().matcher("org.sample.OrderLine").matches());
        assertFalse(config.getExcludePattern().matcher("com.example.Skip").matches());
    }
}
