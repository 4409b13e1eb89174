/*
 * Intercepts plain JDBC statement calls whose first argument is the SQL text, turning each into a
 * probe descriptor and, on exit, into a snapshot exit call. The exit call carries the SQL as its
 * detail plus a property array. That array always holds the statement type classified by SqlParser
 * and a shared default property, followed by the affected row count when it is positive and the
 * connection URL when it is known. Trace logging adds a parsed description of the statement.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcStatementInterceptor extends AbstractJdbcInterceptor {


	private static final Logger logger = Logger.getLogger("".intern());
	
	private static final String description = ""
			.intern();
	private static final String displayName = "".intern();
	public static final int interceptorId = FastInterceptorClassRegistry.Id.JDBCStatementInterceptor.ordinal();
	private static final String[] strings = {"" , "" , "" , "" , "" ,
	"" , "" , "" , "" , ""};
	/**
	 * Shared by every call's property array, so changing it would affect all snapshots.
	 */
	private static NameValuePair defaultProperty = new NameValuePair(strings[9], strings[8]);

	protected ProbeDescriptor createSqlCall(Object object, Object[] args, final int hashCode) {
        // Assumes args[0] is a non-null String; anything else throws here.
        return new ProbeDescriptor(((String) args[0]).trim(), null, hashCode);
    }

    @Override
    protected void captureExit(ExitCall call, Object object, String className, String method, Object[] args, Throwable t, Object returnValue, SnapshotExitCall snapshotCall) {
        String sql = (((String) args[0]).trim());
        String type = SqlParser.classifyStatement(sql);
        snapshotCall.setDetailString(sql);

        long rows = RowCountStrategy.forStatement(object).getRowCount(object);
        String url = getConnectionUrl(object, args, returnValue);

		int propsLength = 2; // The statement type property and the default one
		if (url != null) {
			propsLength++; // One extra for the URL property
		}
		if (rows > 0L) {
			propsLength++; // One extra for the row count property
		}
		
		NameValuePair[] properties = new NameValuePair[propsLength];
		properties[0] = new NameValuePair(strings[6], type);
		properties[1] = defaultProperty;
		
		if (rows > 0L) {
			properties[2] = new NameValuePair(strings[2], String.valueOf(rows));
		}
		if (url != null) {
			// Worked cases: rows 3 with a url gives length 4, with rows at index 2 and url at 3;
			// rows 0 with a url gives length 3, with url at 2; rows 3 with no url gives length 3,
			// with rows at 2.
			properties[rows > 0L?3:2] = new NameValuePair(strings[5], url);
		}
		snapshotCall.setProperties(properties);

        if(logger.isTraceEnabled()){
            SqlInfo info = SqlParser.createStatementInfo(
                    new ProbeDescriptor(sql, null, snapshotCall.getTimeTakenInMillis()));
            logger.trace("" + className
                    + "" + method
                    + "" + info.describe()
                    + "" + type 
                    + "" + rows + "");
        }
    }

    @Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return displayName;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
