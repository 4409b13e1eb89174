/*
 * Starts the config generator's main class in a separate JVM with this test's class path and
 * merges its error output into its standard output. It then checks the exit code and what was
 * printed. With no argument the tool exits with 1. With a properties file whose one entry names an
 * output directory, it prints the file's path and a FileNotFoundException for that directory,
 * exits with 1, and leaves the directory empty.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebsphereJMXConfigGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the command "java -cp <class path> <main class> args..." with the running JVM's own
     * java binary and blocks until the process exits.
     */
    private Process run(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = WebsphereJMXConfigGenerator.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.waitFor();
        return process;
    }

    @Test
    public void withoutOneArgumentTheToolExitsWithOne() throws Exception {
        assertEquals(1, run().exitValue());
    }

    @Test
    public void theOutputDirectoryIsReadAndItsLogFileOpened() throws Exception {
        File outputDir = folder.newFolder("out");
        File config = folder.newFile("gen.properties");
        Writer writer = new FileWriter(config);
        // Writes the path with forward slashes, so no backslash ends up in the properties file.
        writer.write("=" + outputDir.getAbsolutePath().replace("\\", "/") + "\n");
        writer.close();
        Process process = run(config.getAbsolutePath());
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.exitValue());
        assertTrue(output, output.contains(config.getAbsolutePath()));
        // the log file's name is hidden, so the log stream is opened on the output directory itself
        assertTrue(output, output.contains("FileNotFoundException: " + outputDir.getAbsolutePath()));
        // Nothing was created in the output directory.
        assertEquals(0, Files.list(outputDir.toPath()).count());
    }
}
