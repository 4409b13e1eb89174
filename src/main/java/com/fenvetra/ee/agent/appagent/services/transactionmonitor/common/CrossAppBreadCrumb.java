/*
 * Holds the fields of one incoming cross-application call, each set once by the constructor and
 * never changed. Nothing in this class reads them back except toString, which joins all eight into
 * one readable line.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The call from another application that a transaction arrived through: the calling exit point,
 * its token and response header, and whether the call was synchronous.
 */
public class CrossAppBreadCrumb {

    /**
     * The constructor's last argument, printed last inside the brackets by toString.
     */
    public enum CallType {
        SYNC, ASYNC
    }

    private final String calleeAppName;
    private final String token;
    private final TransactionExitPointType exitPointType;
    private final String subType;
    private final String exitPointName;
    private final String responseHeader;
    private final String componentId;
    private final CallType callType;

    public CrossAppBreadCrumb(String calleeAppName, String token, TransactionExitPointType exitPointType, String subType,
                              String exitPointName, String responseHeader, String componentId, CallType callType) {
        this.calleeAppName = calleeAppName;
        this.token = token;
        this.exitPointType = exitPointType;
        this.subType = subType;
        this.exitPointName = exitPointName;
        this.responseHeader = responseHeader;
        this.componentId = componentId;
        this.callType = callType;
    }

    /**
     * Null fields print as "null". Example: callee app A, component 7, type CACHE, subtype s, name
     * n, token t, header h and SYNC give "A/7 <- CACHE/s n [t, h, SYNC]".
     */
    public String toString() {
        return calleeAppName + "/" + componentId + " <- " + exitPointType + "/" + subType + " " + exitPointName
                + " [" + token + ", " + responseHeader + ", " + callType + "]";
    }
}
