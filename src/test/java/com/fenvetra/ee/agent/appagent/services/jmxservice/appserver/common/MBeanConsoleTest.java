package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Collections;

import javax.management.MBeanServer;

/**
 * The MBean console reads its commands from the standard input: each names an object-name pattern and,
 * optionally, an attribute, and is answered for the servers it was given; a failing command does not
 * end the session, the hidden (empty) quit word, an empty line, does. The console takes the standard input
 * that it finds when its class loads, so the test that reads from it runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MBeanConsoleTest {

    @Test
    public void commandsOnTheInputAreAnsweredUntilTheQuitWord() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(("java.lang:type=Runtime NoSuchAttribute\n"
                + "java.lang:type=Runtime VmName\n\njava.lang:type=Threading\n").getBytes("UTF-8")));
        System.setOut(new PrintStream(printed, true));
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            new MBeanConsole(Collections.singleton(server)).run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String answer = printed.toString("UTF-8");
        assertTrue(answer, answer.contains("java.lang:type=Runtime VmName=" + System.getProperty("java.vm.name")));
        assertFalse("after the quit word", answer.contains("java.lang:type=Threading"));
    }

    /** A console made for one server answers each command for that server. */
    @Test
    public void eachCommandOfAConsoleOnOneServerIsAnswered() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new MBeanConsole(ManagementFactory.getPlatformMBeanServer()).processLine("java.lang:type=Runtime VmName");
        } finally {
            System.setOut(out);
        }
        String answer = printed.toString("UTF-8");
        assertTrue(answer, answer.contains("java.lang:type=Runtime VmName=" + System.getProperty("java.vm.name")));
    }
}
