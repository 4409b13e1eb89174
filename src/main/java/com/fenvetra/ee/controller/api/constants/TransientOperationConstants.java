package com.fenvetra.ee.controller.api.constants;

/** TODO */
public class TransientOperationConstants {
    public enum SESSION_TYPE {
        BT_DISCOVERY, JMX, LOGS, METRIC_STREAM
    }

    public enum OPERATIONS {
        
    }
}
