package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;

/**
 * The exit call of one Cassandra request, over Thrift or the CQL native protocol: the identifying
 * properties that the backend resolver reads from it.
 */
public abstract class ACassandraCurrentExitCall extends AGenericTypeCurrentExitCall {

    protected ACassandraCurrentExitCall(ExitCallInterceptor interceptor) {
        super(interceptor);
    }

    public abstract String getHost();

    public abstract String getPort();

    public abstract String getClusterName();

    public abstract String getKeyspace();

    public abstract String getDataCenter();

    public abstract String getRack();

    /** The key under which calls to the same backend share one cached backend identity. */
    public abstract String getOldFashionedCacheKey(Object target);
}
