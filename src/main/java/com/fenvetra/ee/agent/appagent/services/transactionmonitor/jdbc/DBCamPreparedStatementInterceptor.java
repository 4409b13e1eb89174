/*
 * Prepared-statement interceptor that, on top of the base behaviour, links the statement's
 * connection to the current transaction and adds database parameters to the exit-call properties.
 * At method end it tags the connection with the active TransactionContext4 before handing off to
 * the superclass. When building properties, it asks JdbcConnectionTagger to append connection
 * details to the base array. A SQLException while reaching the connection is logged, and the base
 * behaviour continues unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.SQLException;

public class DBCamPreparedStatementInterceptor extends PreparedStatementInterceptor {
	private static final Logger logger = Logger.getLogger("".intern());
	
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

    @Override
    public void onMethodEndTracked(Object object, Object invokedObject, String className, String method, Object[] args,
                                   Throwable t, Object returnValue, final int hashCode) {
        TransactionContext4 context = TransactionMonitorAgentService.getInstance().getCurrentContext();
        // With no transaction on this thread, no tagging happens, but the superclass end handling
        // still runs.
        if (context != null) {
            try {
                JdbcConnectionTagger.tagTransaction(getStatementConnection(invokedObject, null, null), context);
            } catch (SQLException e) {
                logger.error("", e);
            }
        }

        // Runs even after a tagging failure, because that exception is caught above.
        super.onMethodEndTracked(object, invokedObject, className, method, args, t, returnValue, hashCode);
    }

    @Override
	protected NameValuePair[] buildProperties(Object object, String className, String method, Object[] args, Throwable t, Object returnValue) {
        NameValuePair[] properties = super.buildProperties(object, className, method, args, t, returnValue);
        try {
			return JdbcConnectionTagger.appendDatabaseParams(properties, getStatementConnection(object, null, null));
		} catch (SQLException e) {
			DBCamPreparedStatementInterceptor.logger.error("", e);
			// Falls back to the superclass properties, so a failed connection lookup does not drop
			// them.
			return properties;
		}
	}

	private static final String description = ""
			.intern();
	private static final String displayName = "".intern();
	public static final int interceptorId = FastInterceptorClassRegistry.Id.DBCamIntegrationPreparedStatementInterceptor.ordinal();

}
