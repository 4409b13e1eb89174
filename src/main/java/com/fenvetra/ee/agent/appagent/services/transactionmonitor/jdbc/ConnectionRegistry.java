/*
 * Keeps one JdbcStatementTally per JDBC connection, keyed by object identity, and routes
 * elapsed-time and statement records into it. Both record methods create the tally lazily on the
 * first call for a connection, so either may come first. getConnectionState reads the tally back,
 * and removeConnection drops it, after which the next record starts a fresh tally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;

/**
 * This class keeps track of the latency of sql calls made on a
 * connection.  It adds elapsed time into a total per connection,
 * and also allows us to keep track of all the statements
 * executed for a connection.
 */
public class ConnectionRegistry {

	private static final Logger logger = Logger.getLogger("".intern());
    /**
     * Identity comparison means two connections that are equal() but are distinct objects get
     * separate tallies.
     */
    private ReferenceCache<Connection, JdbcStatementTally> connectionTimers
        = new ReferenceCache<Connection, JdbcStatementTally>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    
    public void recordElapsed(Connection connection, String url, long elapsedTimeInMillis) {
        JdbcStatementTally tally = connectionTimers.get(connection);
        // Only the first call for a connection uses url; later calls with a different url leave
        // the existing tally's url unchanged.
        if(tally == null){
            tally = new JdbcStatementTally(url);
            if(logger.isDebugEnabled()){
                logger.debug("" + connection + "");
            }
            connectionTimers.put(connection, tally);
        }
        tally.addElapsedTime(elapsedTimeInMillis);
    }

    public void recordStatement(Connection connection, String url, String statement, String statementType) {
        JdbcStatementTally tally = connectionTimers.get(connection);
        if(tally == null){
            tally = new JdbcStatementTally(url);
            if(logger.isDebugEnabled()){
                logger.debug("" + connection + "" + statement + "");
            }
            connectionTimers.put(connection, tally);
        }
        tally.recordStatement(statement, statementType);
    }

    /**
     * Returns null for a connection that was never recorded or has already been removed.
     */
    public JdbcStatementTally getConnectionState(Connection connection) {
        return connectionTimers.get(connection);
    }
    
    public void removeConnection(Connection connection) {
        connectionTimers.remove(connection);
    }

    public void logState() {
		// The walk over the keys is skipped entirely unless debug logging is on.
		if(logger.isDebugEnabled()) {
            logger.debug("");
            for(Connection conn:connectionTimers.keySet()){
                logger.debug("" + conn);
                logger.debug("" + connectionTimers.get(conn).getElapsedTime());
                logger.debug("" + connectionTimers.get(conn).listStatementKeys());
            }
		}
	}
}
