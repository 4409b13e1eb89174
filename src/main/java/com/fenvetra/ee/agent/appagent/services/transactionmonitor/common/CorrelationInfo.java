package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The correlation of one thread's transaction: its name, value and flag, and the begin
 * result of the interceptor that started it.
 */
public class CorrelationInfo implements BeginResultWrapper {

    private String name;
    private String value;
    private boolean flag;
    private String startTime;
    private Object beginResult;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public Object getBeginResult() {
        return beginResult;
    }

    public void setBeginResult(Object beginResult) {
        this.beginResult = beginResult;
    }
}
