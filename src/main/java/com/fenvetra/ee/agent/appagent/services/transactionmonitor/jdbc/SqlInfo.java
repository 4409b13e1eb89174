package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/**
 * A sql statement as the agent reports it: its sql, its statement type and its bind values.
 */
public class SqlInfo {

    private final String sql;

    private final String type;

    private final Map<Integer, Object> attributes;

    public SqlInfo(String sql, String type, Map<Integer, Object> attributes) {
        this.sql = sql;
        this.type = type;
        this.attributes = attributes;
    }

    public String getSql() {
        return sql;
    }

    public String describe() {
        return attributes == null ? type + ' ' + sql : type + ' ' + sql + ' ' + attributes;
    }
}
