/*
 * Checks that rows with the same component and detail merge, and that toArray ranks the smaller
 * total first. An evicting put then drops the row with the least total time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransactionHashTableTest {

    @Test
    public void callsToOneComponentAndDetailAddUpAndAFullTableEvictsTheLeastTime() {
        TransactionHashTable table = new TransactionHashTable(TransactionRecord.FACTORY);
        // component, detail, caller, exit point, calls, total ms, max ms, min ms
        table.put("42", "SELECT A", null, "DB", 3, 300, 150, 50);
        // Merged into the first row: the counts 3+1 give 4 and the totals 300+400 give 700. With
        // -1 passed for max and min, the max becomes this call's 400 and the min stays 50.
        table.put("42", "SELECT A", null, "DB", 1, 400, -1, -1);
        table.put("43", "GET /cart", null, "HTTP", 2, 100, 60, 40);

        assertEquals(2, table.size());
        TransactionRecord[] ranked = table.toArray();
        assertEquals("GET /cart", ranked[0].getDetailString());
        TransactionRecord select = ranked[1];
        assertEquals(4, select.getCount());
        assertEquals(700, select.getTotalTime());
        assertEquals(400, select.getMaxTime());
        assertEquals(50, select.getMinTime());

        // The size stays 2 and GET /cart, whose 100 ms is the smallest total, is dropped for the
        // new 200 ms row.
        table.putEvicting("44", "PUT /order", null, "HTTP", 1, 200, -1, -1);

        assertEquals(2, table.size());
        ranked = table.toArray();
        assertEquals("PUT /order", ranked[0].getDetailString());
        assertEquals("SELECT A", ranked[1].getDetailString());
    }
}
