package com.fenvetra.ee.controller.api.constants;

/** The kinds of transient sessions the controller opens on a node, and their operations. */
public class TransientOperationConstants {
    public enum SESSION_TYPE {
        BT_DISCOVERY, JMX, LOGS, METRIC_STREAM
    }

    public enum OPERATIONS {
        GET_DOMAINS, QUERY_MBEANS, SET_ATTRIBUTE, EXECUTE_OPERATION
    }
}
