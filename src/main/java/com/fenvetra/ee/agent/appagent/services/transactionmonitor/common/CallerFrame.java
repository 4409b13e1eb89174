/*
 * Holds the class and method names taken from one stack trace element, plus a call type that is
 * set separately after construction. Equality and hashing use all three values and accept nulls,
 * so two frames match only when the names and the call type all agree.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.CallType;

public class CallerFrame {

    private static final String[] labels = {
    "".intern(),
    "".intern(),
    "".intern()
    };

    private String className;
    private String methodName;
    /**
     * Stays null after the constructor until setCallType is called; because equals and hashCode
     * read it, set it before the frame is used as a key in a hash-based collection.
     */
    private CallType callType;

   public CallerFrame(StackTraceElement element) {
       this.className = element.getClassName();
       this.methodName = element.getMethodName();
   }

    public CallType getCallType() {
        return callType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setCallType(final CallType callType) {
        this.callType = callType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallerFrame frame = (CallerFrame) o;

        if (callType != frame.callType) return false;
        if (className != null ? !className.equals(frame.className) : frame.className != null) return false;
        if (methodName != null ? !methodName.equals(frame.methodName) : frame.methodName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = callType != null ? callType.hashCode() : 0;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Joins the label strings with the call type, class and method, closing each name with a
        // quote and the whole text with a brace.
        return labels[2] + callType +
                labels[0] + className + '\'' +
                labels[1] + methodName + '\'' +
                '}';
    }
}
