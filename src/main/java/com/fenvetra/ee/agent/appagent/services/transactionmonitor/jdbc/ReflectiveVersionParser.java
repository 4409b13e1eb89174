/*
 * Reads a named field from a connection object by reflection and splits its string form into two
 * parts. It returns null whenever the field cannot be read, is null, or does not yield exactly two
 * parts. A single shared instance is created in the static initializer and returned by
 * getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;

public class ReflectiveVersionParser extends ConnectionInfoExtractor
{
  private static final Logger log;
  private static final ReflectiveVersionParser instance;
  /**
   * Declared before the static block, so it is ready first. Entry 1 is the field name read, and
   * entry 0 is a debug-message prefix.
   */
  private static final String[] strings = new String[] { decode(decodeChars("")), decode(decodeChars("")) };

  public static ReflectiveVersionParser getInstance()
  {
	return instance;
  }

  @Override
  public String[] getConnectionParts(Connection connection)
  {
	String[] toReturn = null;

	Object versionObject = null;
	try
	{
	  // Reads from the connection's runtime class. A ReflectionException2 ends the call with null
	  // and is logged at debug only when it is not silent.
	  versionObject = ReflectionUtil.getFieldValue(connection.getClass(), connection, strings[1], true);
	} catch (ReflectionException2 e) {
	  if (!e.isSilent()) {
		if (log.isDebugEnabled()) {
		  log.debug(e.getMessage(), e);
		}
	  }
	  return null;
	}

	if (versionObject == null) {
	  return null;
	}

	String versionString = versionObject.toString();
	// The limit of 2 caps the result at two elements. A result of any other length is logged at
	// debug and replaced by null.
	toReturn = versionString.split("", 2);

	if (toReturn.length != 2) {
	  if (log.isDebugEnabled()) {
		log.debug(strings[0] + versionString);
	  }
	  toReturn = null;
	}

	return toReturn;
  }

  static
  {
	log = Logger.getLogger(decode(decodeChars("")));

	instance = new ReflectiveVersionParser();
  }

  private static char[] decodeChars(String str)
  {
	char[] cs = str.toCharArray();
	// Only a one-character array is altered, by XOR with 0x9, before decode applies its own key.
	if (cs.length == 1)
	  cs[0] = (char)(cs[0] ^ 0x9);
	return cs;
  }

  // Decodes an obfuscated string constant with a five-byte rolling XOR key
  private static String decode(char[] cs) {
	int len = cs.length;
	// Overwrites the given array in place, choosing each character's key by position mod 5.
	char[] chars = cs; for (int pos = 0; (len > pos); ++pos) { int length = chars.length;
	  int index = pos;
	  char c = chars[index];
	  switch (pos % 5) {
	  case 0:
		chars[index] = (char)(c ^ 'k');
		break;
	  case 1:
		chars[index] = (char)(c ^ ',');
		break;
	  case 2:
		chars[index] = (char)(c ^ 'W');
		break;
	  case 3:
		chars[index] = (char)(c ^ '+');
		break;
	  default:
		chars[index] = (char)(c ^ '\t');
	  }
	  len = length;
	}
	return new String(cs).intern();
  }
}
