package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;

/**
 * A MongoDB command in flight: kept on the request from the command-started event to its end, with the
 * command's text (null when it is not captured).
 */
public class MongoDBExitCall extends ExitCall implements ExitCallData {
    private final String bson;

    public MongoDBExitCall(Object interceptor, String bson) {
        super(interceptor);
        this.bson = bson;
        setDetail(bson);
    }

    public String getBson() {
        return bson;
    }
}
