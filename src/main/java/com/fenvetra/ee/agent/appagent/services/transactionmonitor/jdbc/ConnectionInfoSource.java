package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.Connection;

/**
 * Reads the database id and the server and instance names from a driver's connection object.
 */
public interface ConnectionInfoSource
{
    String getConnectionUrl(Connection connection);

    String[] getConnectionParts(Connection connection);
}
