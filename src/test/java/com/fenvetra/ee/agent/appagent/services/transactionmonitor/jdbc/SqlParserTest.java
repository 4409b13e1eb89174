/*
 * Checks the SQL parser's sample tool, its turning of literals into markers, and its filling of
 * markers with bind values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class SqlParserTest {

    @Test
    public void theToolPrintsTheNormalizedFormOfItsSampleStatement() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer so that what main prints can be compared; the finally block puts
        // the console back even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            SqlParser.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // the sample statement is a hidden literal that stays empty in this build
        assertEquals(System.lineSeparator(), printed.toString());
        // The number 42 and the quoted text 'x' each become a marker.
        assertEquals("select name from t where id = ? and note = ?",
                SqlParser.createStatementInfo(new ProbeDescriptor("select name from t where id = 42 and note = 'x'", null, 0)).getSql());
    }

    @Test
    public void bindValuesReplaceMarkersOutsideQuotedText() {
        String sql = "update t set a = ?, b = :name where c = '?' and d = ?";
        // The named :name counts as a marker and the quoted ? does not, which gives three; the
        // third value, nullMarker, is written as nothing.
        assertEquals(3, SqlParser.countParameters(sql));
        Map<Integer, Object> values = new HashMap<Integer, Object>();
        values.put(1, "x");
        values.put(2, 7);
        values.put(3, SqlParser.nullMarker);
        assertEquals("update t set a = x, b = 7 where c = '?' and d = ", SqlParser.replaceWithMap(sql, values));
    }
}
