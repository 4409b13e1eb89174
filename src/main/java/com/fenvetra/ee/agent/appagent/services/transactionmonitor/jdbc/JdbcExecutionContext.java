/*
 * Holds the JDBC exit records of statements still in flight, keyed by statement identity. A record
 * is taken from a JdbcExitRecordPool when a statement starts (addExitRecord or addExitCallRecord)
 * and looked up while the statement runs (findRecord). On finishRecord the record is removed,
 * reported to the exit-point reporter, folded into any attached snapshot exit calls and returned
 * to the pool. The map is capped by the static maxEntries: starts beyond the cap are dropped
 * silently, and later lookups for those statements return null. logPendingRecords writes records
 * that were never finished to the info log.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointReporter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.IdentityHashMap;
import java.util.Map;

public class JdbcExecutionContext {
    private static final Logger logger;
    
    /**
     * Supplies records to both add methods; finishRecord hands each removed record back through
     * release.
     */
    private JdbcExitRecordPool pool;
    /**
     * This field is static and not final, so a change applies to every instance; the static
     * initializer sets it to 10.
     */
    public static  int maxEntries;

    /**
     * IdentityHashMap compares keys with ==, so two distinct statements that are equal() still get
     * separate records.
     */
    private Map<Object, JdbcExitRecord> entries;

    private static final String[] strings;

    static {
        strings = new String[8];
        strings[0] = decodeString(toKeyChars(""));
        strings[1] = decodeString(toKeyChars(""));
        strings[2] = decodeString(toKeyChars(""));
        strings[3] = decodeString(toKeyChars(""));
        strings[4] = decodeString(toKeyChars(""));
        strings[5] = decodeString(toKeyChars(""));
        strings[6] = decodeString(toKeyChars(""));
        strings[7] = decodeString(toKeyChars(""));

        logger = Logger.getLogger(decodeString(toKeyChars("")));

        maxEntries = 10;
    }
    
    public JdbcExecutionContext() {
        this.pool = new JdbcExitRecordPool();
        this.entries = new IdentityHashMap<Object, JdbcExitRecord>();
    }
   
    public void addExitRecord(final Object statement , final String invoked , final String method){
    	// Example: with maxEntries at 10 and ten statements pending, an eleventh statement gets no
    	// record, and its later finishRecord or findRecord finds nothing.
    	if(entries.size() < maxEntries ){
    	    final JdbcExitRecord exitRecord = this.pool.acquire();
            exitRecord.setClassName(invoked);
            exitRecord.setMethodName(method);
            this.entries.put(statement, exitRecord);
        }
    }
    
    /**
     * Uses the same cap as addExitRecord, but the record carries a prepared snapshot exit call
     * instead of class and method names. finishRecord later appends the row count and elapsed time
     * to that call's properties.
     */
    public void addExitCallRecord(final Object statement, final SnapshotExitCall exitCall) {
        if (entries.size() < maxEntries) {
            final JdbcExitRecord exitRecord = this.pool.acquire();
            exitRecord.setExitCall(exitCall);
            this.entries.put(statement, exitRecord);
        }
    }
    public JdbcExitRecord findRecord(final Object statement){
    	return this.entries.get(statement);
    }
    
    public void finishRecord(final Object statement , final boolean isError){
    	// Removal comes first, so a second finishRecord for the same statement finds nothing and
    	// does nothing.
    	final JdbcExitRecord record = this.entries.remove(statement);
    	if(record!= null){
    		reportMetrics(record, isError);
        	final SnapshotExitCall exitCall = record.getExitCall();
            if (null != exitCall) {
                appendCallDetails(record, exitCall);
            }
            final SnapshotExitCall snapshotCall = record.getSummaryCall();
            if (null != snapshotCall) {
                // The summary call receives the record's row count and elapsed time, with the time
                // narrowed to int.
                snapshotCall.setCount(record.getRowCount());
                snapshotCall.setTimeTakenInMillis((int) record.getElapsed());
            }
    		// The record is released only after every read from it above is done.
    		this.pool.release(record);
    	}
    	
    }
    
    private void reportMetrics(final JdbcExitRecord record , final boolean isError){
    	final ExitPointReporter point = TransactionMonitorAgentService.getTransactionMonitor().getExitPointReporter();
    	final TransactionContext4 context = TransactionMonitorAgentService.getTransactionMonitor().getInvocationContext();
        // The exit point is recorded under the record's component id with its elapsed time
        // narrowed to int. It is recorded only when an invocation context is active.
        if (context != null) {
            point.recordExitPoint(TransactionExitPointType.JDBC, record.getComponentId(), (int) record.getElapsed(), false);
        }
    }
    
    private void appendCallDetails(final JdbcExitRecord record , final SnapshotExitCall exitCall){
        // Builds a text of the row count and elapsed time around prefixes from the table. It is
        // stored in the call's property map under the key at index 4, and Map.put replaces any
        // earlier value under that key.
        final StringBuilder builder = new StringBuilder();
        builder.append(JdbcExecutionContext.strings[7]).append(record.getRowCount()).append(" ");
        builder.append(JdbcExecutionContext.strings[6]).append(record.getElapsed()).append(JdbcExecutionContext.strings[5]);
        final Map propMap = NameValuePair.convertNameValuePairsToMap(exitCall.getProperties());
        propMap.put(JdbcExecutionContext.strings[4], builder.toString());
        // The call's properties are replaced by the pairs converted back from the map.
        exitCall.setProperties(NameValuePair.convertMap(propMap));
    }
    
    public void logPendingRecords(){
    	// When geFlag is nonzero the loop below stops after its first record, so only one pending
    	// record is logged.
    	final int geFlag = AgentFlags.geFlag;
    	if(entries.size() > 0 ){
    		final StringBuilder builder= new  StringBuilder();
    		final TransactionContext4 context = TransactionMonitorAgentService.getTransactionMonitor().getInvocationContext();
            // Nothing is logged when no invocation context is active, even if records are pending.
            if (context != null) {
                builder.append(JdbcExecutionContext.strings[1]).append(context.getId()).append(JdbcExecutionContext.strings[0]);
                for (final JdbcExitRecord singleRecord : entries.values()) {
                    builder.append(JdbcExecutionContext.strings[3]).append(singleRecord.getDetailString()).append(JdbcExecutionContext.strings[2]);
                    if (geFlag != 0) {
                        break;
                    }
                }
                logger.info(builder.toString());
            }
    	}
    	
    
    }
    
    /**
     * A one-character input has its char XORed with 'R' first; inputs of any other length are
     * returned as they are.
     */
    private static char[] toKeyChars(String key) {
        final char[] keyChars = key.toCharArray();
        if (keyChars.length == 1) {
            final char[] array = keyChars;
            final int n = 0;
            array[n] ^= 'R';
        }
        return keyChars;
    }
    
    /**
     * XORs each char in place with a key chosen by index modulo 5 and returns the interned string.
     */
    private static String decodeString(char[] data) {
        int length;
        int index;
        int key;
        length = data.length;
        for (index = 0; length > index; ++index) {
            switch (index % 5) {
                case 0: {
                    key = 86;
                    break;
                }
                case 1: {
                    key = 88;
                    break;
                }
                case 2: {
                    key = 99;
                    break;
                }
                case 3: {
                    key = 81;
                    break;
                }
                default: {
                    key = 82;
                    break;
                }
            }
            data[index] ^= (char) key;
        }
        return new String(data).intern();
    }
}
