package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host;

/**
 * The JDBC drivers that the agent tells apart: the vendor name written as a database backend's
 * vendor, and the driver's connection classes that carry its vendor-specific methods.
 */
public enum JDBCProvider {
    ORACLE("Oracle", "oracle.jdbc.OracleConnection", "oracle.jdbc.driver.OracleConnection"),
    MYSQL("MySQL", "com.mysql.cj.jdbc.JdbcConnection", "com.mysql.jdbc.Connection"),
    POSTGRES("PostgreSQL", "org.postgresql.PGConnection"),
    JTDS_SQL_SERVER("Microsoft SQL Server", "net.sourceforge.jtds.jdbc.JtdsConnection", "net.sourceforge.jtds.jdbc.ConnectionJDBC2"),
    SQL_SERVER("Microsoft SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerConnection"),
    JNET_SQL_SERVER("Microsoft SQL Server", "com.jnetdirect.jsql.JSQLConnection"),
    DB2("DB2", "com.ibm.db2.jcc.DB2Connection"),
    DERBY("Apache Derby"),
    SYBASE("Sybase"),
    POINTBASE("PointBase"),
    ADVANTAGE("Advantage"),
    INFORMIX("Informix"),
    OTHER("Other");

    private final String vendor;
    private final String[] connectionClassNames;

    JDBCProvider(String vendor, String... connectionClassNames) {
        this.vendor = vendor;
        this.connectionClassNames = connectionClassNames;
    }

    public String getVendor() {
        return vendor;
    }

    public String[] getConnectionClassName() {
        return connectionClassNames;
    }
}
