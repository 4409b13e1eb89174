/*
 * Per-statement counters recording how often each SQL string was used, total executions and
 * updates, and the bound-value arrays of batched executions along with the last batched SQL. The
 * batch list is created on the first addBatch, and the count getters return 0 while their
 * collection is absent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.agent.util.BoxedInt;
import com.fenvetra.ee.agent.util.LruMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to hold counts of each execution of a particular
 * statement.
 */
public class SqlStatementStats {
	private Map<String,BoxedInt> stats = new LruMap<String, BoxedInt>(500,"","");
	private int executionCount;
    private final boolean enabled;
    private String lastSql;
    private int updateCount;
    private List<Object[]> batches;

    public SqlStatementStats(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, BoxedInt> getStats() {
		return stats;
	}
	/**
	 * A first use creates a BoxedInt at 0 and then increments it, so each recorded SQL string has
	 * a count of at least one after its first call.
	 */
	public void recordUsage(String sql) {
        if (null == stats) {
            stats = new HashMap<String, BoxedInt>(4);
        }
        BoxedInt usage = stats.get(sql);
		if (usage == null) {
			usage = new BoxedInt(0);
			stats.put(sql, usage);
		}
		usage.increment();
	}

    public void addBatch(String sql, Object[] values) {
        // Overwritten on each call, so only the most recent batched SQL is kept, while each values
        // array is appended to batches.
        this.lastSql = sql;
        if (null == batches) {
            batches = new BoundedList<Object[]>(4, 500, "", "");
        }
        batches.add(values);
    }

    public int getStatCount() {
        return stats == null ? 0 :stats.size();
    }

    public int getBatchCount() {
        return null == batches ? 0 : batches.size();
    }

    public List<Object[]> getBatches() {
        return batches;
    }

    public int getExecutionCount() {
        return executionCount;
    }
	
	public void incrementExecutionCount() {
		this.executionCount++;
	}

    public void incrementUpdateCount() {
        this.updateCount++;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLastSql() {
        return lastSql;
    }

    @Override
    public String toString() {
        return "" + stats
                + "" + executionCount
                + "" + batches + '}';
    }
}
