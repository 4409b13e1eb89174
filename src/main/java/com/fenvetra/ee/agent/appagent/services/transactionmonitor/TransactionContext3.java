package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import java.util.List;
import java.util.Map;

public interface TransactionContext3 extends ExecutionContext {

    public TransactionEntryPointType getEntryPointType();

    public BusinessTransactionType getTransactionType();

    public void recordMatch(IMatchPointRule rule, String startInfo);

    public StackTraceElement[] getStackTrace();

    public void setStackTrace(StackTraceElement[] stackTrace);

    public List<IMatchPointRule> getMatchPointRules();

    public List<String> getMatchedNames();

    public long getStartTime();

    public void setStartTime(long startTime);

    public AbstractTransactionInterceptor getInterceptor();

    public void setInterceptor(AbstractTransactionInterceptor interceptor);

    public boolean isCompleted();

    public void setCompleted(boolean completed);

    public boolean isSuppressed();

    public Object getAttachment();

    public void setAttachment(Object attachment);

    public HttpRequestData getHttpRequestData();

    public void setHttpRequestData(HttpRequestData httpRequestData);

    /** The response object of the request, when the entry point keeps one; none by default. */
    default Object getHttpResponse() {
        return null;
    }

    public Map<String, String[]> getRequestParameters();

    public void setRequestParameters(Map<String, String[]> requestParameters);

    public String getTransactionName();

    public void setTransactionName(String transactionName);

    public Object getTrackingKey();

    public void setTrackingKey(Object trackingKey);


    public ExecutionContext getParentContext();
    public void setOwner(Object owningRuntimeEnvironment);
    public Object getOwner();
    public void setStartTimeWithContext(long startTime, TransactionContext2 context);

    public boolean isBackendResolved();
    public void setBackendResolved(boolean backendResolved);

    public int getExitCallCount();

    public boolean isSkipped();
    public void setSkipped(boolean isSkipped);

    public void setServletMatchRule(ServletMatchRule matchRule);
    public ServletMatchRule getServletMatchRule();

    /** Properties that the request's handlers set on it. */
    public java.util.Properties getProperties();

    public boolean isServletMatched();

    /** The exit calls this request made before it joined a business transaction. */
    public List<ExitCall> getExitCalls();

    /** Whether the data of those exit calls is kept, to be reported once the request joins a transaction. */
    public boolean isExitCallDataEnabled();

    /** The transaction the thread ran before a custom activity was taken up, to be restored after it. */
    public TransactionContext4 getSavedTransaction();

    /** Calls the thread's context back after that time, in ms (common.TransactionContext's schedule). */
    public void schedule(long time, TransactionContext2 threadContext);

    /** The call chain the thread carried before a custom activity was taken up. */
    public CallChain getSavedCallChain();
    public void setServletMatched(boolean isServletMatched);

    /** Whether the request has no start time yet. */
    default boolean needsStartTime() {
        return getStartTime() <= 0;
    }

    /** The EUM state of the request is that of its HTTP request. */
    default void setEumEnabled(boolean eumEnabled) {
        HttpRequestData httpRequestData = getHttpRequestData();
        if (httpRequestData != null) {
            httpRequestData.setEumEnabled(eumEnabled);
        }
    }

    default boolean isEnded() {
        return isCompleted();
    }

    default boolean isFinished() {
        return isCompleted();
    }

    /** The runtime environment that owns the request; null when it has none. */
    default Object getAffinity() {
        return getOwner();
    }

    /** Replaces the exit calls kept for the transaction to come; null clears them. */
    default void setExitCalls(List<ExitCall> exitCalls) {
        List<ExitCall> kept = getExitCalls();
        kept.clear();
        if (exitCalls != null) {
            kept.addAll(exitCalls);
        }
    }


}
