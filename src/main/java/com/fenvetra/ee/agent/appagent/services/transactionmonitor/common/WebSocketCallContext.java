package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A message sent over a WebSocket inside a transaction: the exit call is named by the path of the
 * session or endpoint it is sent on, as the open interceptor recorded it.
 */
public class WebSocketCallContext extends ExitCall {

    public WebSocketCallContext(ExitCallInterceptor interceptor, Object invoked) {
        super(interceptor);
        String path = TransactionPathRecorder.getPath(invoked);
        setAlias(path);
        setDetail(path);
    }

    public String getDetail() {
        return getDetailString();
    }
}
