/*
 * Row-count strategy that reads a named field from the connection object by reflection and
 * converts it with toLong. Its field name and type name come from a fixed two-entry table built at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class JdbcLongConnectionProbe extends RowCountStrategy
{
	private static final String[] lookupNames = new String[] { 
		decodeString("".toCharArray()),

		decodeString("".toCharArray()) };

	@Override
	protected long fetchRowCount(Connection conn) throws ReflectionException2
	{
		return toLong(ReflectionUtil.getFieldValue(conn, lookupNames[0]));
	}

	@Override
	protected String getTypeName()
	{
		return lookupNames[1];
	}

	/**
	 * Each char is XORed with a key picked by its index mod 5.
	 */
	private static String decodeString(char a[]) {
		int l = a.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
			case 0:
				a[i] = (char) (a[i] ^ 7);
				break;
			case 1:
				a[i] = (char) (a[i] ^ 's');
				break;
			case 2:
				a[i] = (char) (a[i] ^ 'W');
				break;
			case 3:
				a[i] = (char) (a[i] ^ '^');
				break;
			default:
				a[i] = (char) (a[i] ^ '\032');
				break;
			}
		}
		return new String(a).intern();
	}


}
