package com.fenvetra.ee.rest.controller.request;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tool's main builds a metric request, writes its XML and reads the attributes back from that
 * XML; with its attribute names hidden (empty), the read-back map holds one empty name.
 */
public class MetricRequestTest {

    @Test
    public void mainReadsBackTheAttributesOfTheXmlItWrote() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            MetricRequest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString("UTF-8").trim().split("\\R");
        assertTrue(lines[0], lines[0].contains("<request"));
        assertEquals("{=}", lines[lines.length - 1]);
    }
}
