/*
 * Accumulates, under a name, a total elapsed time and a per-statement count keyed by SQL text and
 * statement type, and renders those counts as strings. The LinkedHashMap keeps the order in which
 * statements were first recorded, so describeStatements and listStatementKeys return them in that
 * order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JdbcStatementTally
{
	private static final Logger logger;
	private String name;
	private int count;
	private long elapsedTime;
	/**
	 * A count starts at 1 the first time a pair is recorded.
	 */
	private Map<SqlDetailPair, Integer> statementCounts = new LinkedHashMap<SqlDetailPair, Integer>();
	private static final String[] strings;

	static
	{
		strings = new String[] { decodeString(decodeChars("")), 
			decodeString(decodeChars("")), 
			decodeString(decodeChars("")), 
			decodeString(decodeChars("")), 
			decodeString(decodeChars("")) };
		logger = Logger.getLogger(decodeString(decodeChars("")));
	}

	public JdbcStatementTally(String name)
	{
		this.name = name;
	}

	/**
	 * Adds to the total rather than replacing it, so callers must pass each duration only once.
	 */
	public void addElapsedTime(long elapsedTime)
	{
		this.elapsedTime += elapsedTime;
	}

	public String getName()
	{
		return name;
	}

	public int getCount()
	{
		return count;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}



	public void recordStatement(String sql, String statementType)
	{
		// A fresh key is built for each get and put, so counts accumulate only when SqlDetailPair
		// treats equal sql and type as the same key. Detail is always null here.
		Integer instances = statementCounts.get(new SqlDetailPair(sql, statementType, null));
		if (instances == null || instances == 0)
		{
			statementCounts.put(new SqlDetailPair(sql, statementType, null), 1);
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[2] + sql + "");
			} 
		}
		else
		{
			// Example: a third call with the same sql and type finds 2 and stores 3.
			instances++;
			statementCounts.put(new SqlDetailPair(sql, statementType, null), instances);
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[1] + sql + strings[3] + instances);
			}
		}
	}

	public List<String> describeStatements()
	{

		List<String> statemements = new ArrayList<String>();
		Set<SqlDetailPair> pairs = statementCounts.keySet();
		for (SqlDetailPair iter : pairs)
		{
			StringBuilder builder = new StringBuilder();
			// Each entry is the key, then the detail or a fixed fallback text, then the count,
			// joined by fixed literals.
			builder.append(iter.getKey()).append("");
			if (iter.getDetail() != null){
				builder.append(iter.getDetail());
			}
			else
			{
				builder.append("");
			}
			builder.append("").append(statementCounts.get(iter));
			statemements.add(builder.toString());
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(strings[4] + statemements + "");
		}
		return statemements;
	}

	public List<String> listStatementKeys()
	{

		List<String> statemements = new ArrayList<String>();
		Set<SqlDetailPair> pairs = statementCounts.keySet();
		for (SqlDetailPair iter : pairs)
		{
			// Only the SQL keys are listed, without detail or count.
			statemements.add(iter.getKey());
		}
		return statemements;
	}

	@Override
	public String toString()
	{
		return strings[0] + name + "";
	}
	
	private static char[] decodeChars(String str) {
		char a[] = str.toCharArray();
		if (a.length == 1) a[0] = (char) (a[0] ^ 0x3f);
		return a;
	}

	private static String decodeString(char a[]) {
		int l = a.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
			case 0:
				a[i] = (char) (a[i] ^ 'R');
				break;
			case 1:
				a[i] = (char) (a[i] ^ '#');
				break;
			case 2:
				a[i] = (char) (a[i] ^ '\006');
				break;
			case 3:
				a[i] = (char) (a[i] ^ '\003');
				break;
			default:
				a[i] = (char) (a[i] ^ '?');
				break;
			}
		}
		return new String(a).intern();
	}

}
