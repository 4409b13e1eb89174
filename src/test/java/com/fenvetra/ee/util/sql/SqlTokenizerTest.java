/*
 * Checks that SqlTokenizer collapses whitespace, replaces numeric and quoted literals with ?, and
 * sets the statement type from the first keyword. This holds both after the constructor and after
 * parse reuses the same instance.
 */
package com.fenvetra.ee.util.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlTokenizerTest {

    @Test
    public void literalsAreHiddenAndTheFirstKeywordGivesTheType() {
        // The quoted literal 'it''s' contains a doubled quote, and the whole literal must become a
        // single ?.
        SqlTokenizer tokenizer = new SqlTokenizer("  SELECT name FROM t1\n WHERE id = 42 AND note = 'it''s'  ");
        assertEquals("SELECT name FROM t1 WHERE id = ? AND note = ?", tokenizer.getSql());
        assertEquals(SqlTokenizer.StatementType.Select, tokenizer.getStatementType());
        tokenizer.parse("{call audit(7)}");
        assertEquals("{call audit(?)}", tokenizer.getSql());
        assertEquals(SqlTokenizer.StatementType.Call, tokenizer.getStatementType());
        // insert is expected to count as Update, and EXEC as StoredProcedure.
        assertEquals(SqlTokenizer.StatementType.Update, new SqlTokenizer("insert into t values (1)").getStatementType());
        assertEquals(SqlTokenizer.StatementType.StoredProcedure, new SqlTokenizer("EXEC proc").getStatementType());
        assertEquals(SqlTokenizer.StatementType.Unknown, new SqlTokenizer("").getStatementType());
    }
}
