/*
 * Gives a row count for a connection by reading one named field reflectively and converting its
 * value with the inherited toLong; a reflection failure propagates as ReflectionException2. The
 * field name and the type name are decoded once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class ReflectiveIdReader extends RowCountStrategy
{
  private static final String[] STRINGS = { decode(""), decode("") };

  @Override
  protected long fetchRowCount(Connection conn)
    throws ReflectionException2
  {
    Object value = ReflectionUtil.getFieldValue(conn, STRINGS[0]);
    return toLong(value);
  }

  @Override
  protected String getTypeName()
  {
    return STRINGS[1];
  }

  /**
   * Keys repeat every five characters, so position 5 uses the same key as position 0, and the
   * decoded text is interned.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 101;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 115;
          break;
        default:
          key = 89;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
