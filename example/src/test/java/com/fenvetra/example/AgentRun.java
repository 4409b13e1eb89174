package com.fenvetra.example;

import com.fenvetra.stubs.controller.ControllerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Test helper: runs a main of the example module in a JVM of its own with the agent in front of it
 * ({@code -javaagent:} the built agent jar, as its users start it), reporting to a controller stand-in
 * that runs in the test's JVM. The child's class path is the test's, less the agent's own classes (the
 * agent module's build output and its jar in the local repository): those come from the agent jar.
 */
public class AgentRun implements AutoCloseable {
    public final ControllerStandIn controller;
    private final ByteArrayOutputStream controllerOut = new ByteArrayOutputStream();
    private final int port;
    private Process process;
    private Path output;

    public AgentRun() throws IOException {
        controller = new ControllerStandIn(new PrintStream(controllerOut, true));
        port = controller.start(0);
    }

    /** Starts {@code mainClass} with the agent; {@code jvmArgs} may add -D options. */
    public AgentRun start(Class<?> mainClass, List<String> jvmArgs, String... args) throws IOException {
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !e.replace('\\', '/').contains("/agent/target/") && !e.replace('\\', '/').contains("/com/fenvetra/ee/agent/")).collect(Collectors.joining(File.pathSeparator));
        return start(classPath, mainClass.getName(), jvmArgs, args);
    }

    /** Starts the main class {@code mainClass} on {@code classPath} with the agent. */
    public AgentRun start(String classPath, String mainClass, List<String> jvmArgs, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("agent.jar"),
                "-Dfenvetra.controller.port=" + port));
        command.addAll(jvmArgs);
        command.addAll(Arrays.asList("-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        output = Files.createTempFile("agent-run", ".out");
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        return this;
    }

    /** Waits until the stand-in has printed {@code text} (true) or the time is up (false). */
    public boolean controllerPrinted(String text, long seconds) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds); System.nanoTime() < end; ) {
            if (controllerOutput().contains(text)) {
                return true;
            }
            Thread.sleep(200);
        }
        return controllerOutput().contains(text);
    }

    public String controllerOutput() {
        return controllerOut.toString(StandardCharsets.UTF_8);
    }

    /** What the application and the agent printed to the console so far. */
    public String applicationOutput() throws IOException {
        return output == null ? "" : Files.readString(output, StandardCharsets.ISO_8859_1);
    }

    /** Waits for the application to end; returns its exit code. */
    public int waitFor(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    @Override
    public void close() {
        if (process != null) {
            process.destroyForcibly();
        }
        controller.stop();
    }
}
