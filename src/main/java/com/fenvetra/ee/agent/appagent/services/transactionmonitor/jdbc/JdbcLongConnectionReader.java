/*
 * Same shape as JdbcLongConnectionProbe but with its own name table: fetchRowCount reads, by
 * reflection, the field named by the first entry and converts it to long, while getTypeName
 * returns the second entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class JdbcLongConnectionReader extends RowCountStrategy
{
	private static final String[] lookupNames = new String[] { 
		xorCharsToString("".toCharArray()),

		xorCharsToString("".toCharArray())
		};

	@Override
	protected long fetchRowCount(Connection conn) throws ReflectionException2
	{
		// ReflectionException2 from the lookup is declared rather than caught, so the caller
		// decides how to handle a failed read.
		long result = toLong(ReflectionUtil.getFieldValue(conn, lookupNames[0]));
		return result;
	}

	@Override
	protected String getTypeName()
	{
		return lookupNames[1];
	}

	private static String xorCharsToString(char a[]) {
		int l = a.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
			case 0:
				a[i] = (char) (a[i] ^ 0x67);
				break;
			case 1:
				a[i] = (char) (a[i] ^ 0x77);
				break;
			case 2:
				a[i] = (char) (a[i] ^ 0x4a);
				break;
			case 3:
				a[i] = (char) (a[i] ^ 0x64);
				break;
			default:
				a[i] = (char) (a[i] ^ 0x39);
				break;
			}
		}
		return new String(a).intern();
	}


}
