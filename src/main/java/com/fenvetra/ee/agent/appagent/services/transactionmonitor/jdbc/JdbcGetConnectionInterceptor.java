/*
 * An interceptor on BaseJdbcInterceptor that takes the intercepted call's return value as the
 * connection, binds it to the new JdbcConnectionInfo as not wrapped, and neither ignores nor skips
 * recording any exit call. Each exported exit call gets the same fixed detail string and a
 * one-element property list, whatever the arguments, return value or exception. Every constant is
 * set once in the static block, which builds the property pair only after its key and value are
 * assigned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcGetConnectionInterceptor extends BaseJdbcInterceptor
{
  private static final String name;
  private static final String description;
  public static final String extraString;
  public static final String detailString;
  public static final String propertyValue;
  /**
   * The same array instance is handed to every SnapshotExitCall here, with no copy made.
   */
  private static final NameValuePair[] properties;
  /**
   * An ordinal of the registry's Id enum, so its value shifts if that enum's constants are
   * reordered.
   */
  private static final int interceptorId;
  private static final String propertyKey;

  /**
   * Together with shouldRecord, keeps every exit call: none is ignored and all are recorded.
   */
  @Override
  protected boolean shouldIgnore(ExitCall exitCall)
  {
	return false;
  }

  @Override
  protected boolean shouldRecord(ExitCall exitCall)
  {
	return true;
  }

  /**
   * The connection comes straight from the intercepted call's return value, so it is stored as it
   * is and flagged as not wrapped.
   */
  @Override
  protected void bindConnection(Connection connection, JdbcConnectionInfo newConnection)
  {
	newConnection.connection = connection;

	newConnection.wrapped = false;
  }

  @Override
  protected Connection getStatementConnection(Object caller, Object[] params, Object returnValue) throws SQLException
  {
	// Caller and params are not used. A null return gives null, and a value that is not a
	// Connection throws ClassCastException.
	return (Connection)returnValue;
  }

  @Override
  protected void captureExit(ExitCall exitCall, Object invoked, String klass, String method, Object[] args, Throwable exceptionThrown, Object rv, SnapshotExitCall callToExport)
  {
	callToExport.setDetailString(detailString);
	callToExport.setProperties(properties);
  }

  @Override
  public int getInterceptorId()
  {
	return interceptorId;
  }

  @Override
  public String getName()
  {
	return name;
  }

  @Override
  public String getDescription()
  {
	return description;
  }

  // Each block decodes one obfuscated string constant with a five-byte rolling XOR key
  static
  {
	{
	  // toCharArray returns a fresh array, so the literal is untouched. Index 6, for instance,
	  // takes the key at 6 mod 5 = 1, 'L'. All six blocks use the same key cycle.
	  char[] arr = "".toCharArray();
	  int len = arr.length;
	  for (int i = 0; len > i; i++) { char c = arr[i];
		switch (i % 5) {
		case 0:
		  arr[i] = (char)(c ^ 0x1C);
		  break;
		case 1:
		  arr[i] = (char)(c ^ 'L');
		  break;
		case 2:
		  arr[i] = (char)(c ^ 'E');
		  break;
		case 3:
		  arr[i] = (char)(c ^ 'z');
		  break;
		default:
		  arr[i] = (char)(c ^ 0x1D);
		}
	  } propertyKey = new String(arr).intern();
	}

	{
	  char[] arr = "".toCharArray();
	  int len = arr.length;
	  for (int i = 0; len > i; i++) { char c = arr[i];
		switch (i % 5) {
		case 0:
		  arr[i] = (char)(c ^ 0x1C);
		  break;
		case 1:
		  arr[i] = (char)(c ^ 'L');
		  break;
		case 2:
		  arr[i] = (char)(c ^ 'E');
		  break;
		case 3:
		  arr[i] = (char)(c ^ 'z');
		  break;
		default:
		  arr[i] = (char)(c ^ 0x1D);
		}
	  } detailString = new String(arr).intern();
	}

	{
	  char[] arr = "".toCharArray();
	  int len = arr.length;
	  for (int i = 0; len > i; i++) { char c = arr[i];
		switch (i % 5) {
		case 0:
		  arr[i] = (char)(c ^ 0x1C);
		  break;
		case 1:
		  arr[i] = (char)(c ^ 'L');
		  break;
		case 2:
		  arr[i] = (char)(c ^ 'E');
		  break;
		case 3:
		  arr[i] = (char)(c ^ 'z');
		  break;
		default:
		  arr[i] = (char)(c ^ 0x1D);
		}
	  } extraString = new String(arr).intern();
	}

	{
	  char[] arr = "".toCharArray();
	  int len = arr.length;
	  for (int i = 0; len > i; i++) { char c = arr[i];
		switch (i % 5) {
		case 0:
		  arr[i] = (char)(c ^ 0x1C);
		  break;
		case 1:
		  arr[i] = (char)(c ^ 'L');
		  break;
		case 2:
		  arr[i] = (char)(c ^ 'E');
		  break;
		case 3:
		  arr[i] = (char)(c ^ 'z');
		  break;
		default:
		  arr[i] = (char)(c ^ 0x1D);
		}
	  } name = new String(arr).intern();
	}

	{
	  char[] arr = "".toCharArray();
	  int len = arr.length;
	  for (int i = 0; len > i; i++) { char c = arr[i];
		switch (i % 5) {
		case 0:
		  arr[i] = (char)(c ^ 0x1C);
		  break;
		case 1:
		  arr[i] = (char)(c ^ 'L');
		  break;
		case 2:
		  arr[i] = (char)(c ^ 'E');
		  break;
		case 3:
		  arr[i] = (char)(c ^ 'z');
		  break;
		default:
		  arr[i] = (char)(c ^ 0x1D);
		}
	  } propertyValue = new String(arr).intern();
	}

	{
	  char[] arr = "".toCharArray();
	  int len = arr.length;
	  for (int i = 0; len > i; i++) { char c = arr[i];
		switch (i % 5) {
		case 0:
		  arr[i] = (char)(c ^ 0x1C);
		  break;
		case 1:
		  arr[i] = (char)(c ^ 'L');
		  break;
		case 2:
		  arr[i] = (char)(c ^ 'E');
		  break;
		case 3:
		  arr[i] = (char)(c ^ 'z');
		  break;
		default:
		  arr[i] = (char)(c ^ 0x1D);
		}
	  } description = new String(arr).intern();
	}

	// Must follow the blocks that assign propertyKey and propertyValue, because Java rejects
	// reading a blank static final before its assignment.
	properties = new NameValuePair[] { new NameValuePair(propertyKey, propertyValue) };

	interceptorId = Id.JDBCGetConnectionInteceptor.ordinal();
  }
}
