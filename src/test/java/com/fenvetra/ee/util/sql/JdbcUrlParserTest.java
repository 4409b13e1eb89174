/*
 * Runs JdbcUrlParser.main with System.out redirected to a buffer and compares everything it
 * printed with a fixed text.
 */
package com.fenvetra.ee.util.sql;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JdbcUrlParserTest {

    @Test
    public void mainParsesItsSamplesAndPrintsTwoLines() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is replaced only around the call and restored in finally, so a failure in
        // main cannot leave later output going into the buffer.
        System.setOut(new PrintStream(bytes));
        try {
            JdbcUrlParser.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // the sample urls are hidden and empty: no parse succeeds
        assertEquals("false\nnullnull'0null'}\n", bytes.toString());
    }
}
