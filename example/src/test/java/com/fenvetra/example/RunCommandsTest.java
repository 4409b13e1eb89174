/*
 * Runs the README's commands as separate JVMs on the class paths the build writes, checking that
 * each starts and does its work.
 */
package com.fenvetra.example;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The README's run commands on the class paths that the build writes (a module's classes and its
 * {@code classpath.txt}), as a new user runs them after the build alone.
 */
public class RunCommandsTest {

    private static String buildClassPath(String target) throws Exception {
        // Joins the classes directory with the listing in classpath.txt, trimmed so a trailing
        // newline doesn't spoil the last entry; "target" gives target/classes followed by that
        // listing.
        return target + "/classes" + File.pathSeparator + Files.readString(Path.of(target, "classpath.txt")).trim();
    }

    @Test
    public void toolStartsOnTheAgentModulesClassPath() throws Exception {
        Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", buildClassPath("../agent/target"), "com.fenvetra.ee.rest.controller.request.MetricRequest")
                .redirectErrorStream(true).start();
        String out = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the assertion message, so a failure shows what the tool printed.
        assertEquals(out, 0, tool.waitFor());
        assertTrue(out, out.contains("<request>"));
    }

    @Test
    public void webAppStartsOnTheExampleModulesClassPath() throws Exception {
        try (AgentRun run = new AgentRun()) {
            // Arguments 1 and 0 ask for one page with no pause; waitFor gives -1 after 60 seconds,
            // which fails the exit-code check.
            run.start(buildClassPath("target"), "com.fenvetra.example.web.WebApp", Collections.<String>emptyList(), "1", "0");
            assertEquals(run.applicationOutput(), 0, run.waitFor(60));
            assertTrue(run.applicationOutput(), run.applicationOutput().contains("page 1:"));
        }
    }
}
