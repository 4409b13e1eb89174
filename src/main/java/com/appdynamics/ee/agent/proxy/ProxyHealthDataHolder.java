package com.appdynamics.ee.agent.proxy;

/**
 * The points of the proxy's own health report: each exit of the BT details and BT info request
 * paths, and the error reports.
 */
public class ProxyHealthDataHolder
{
    public enum METRIC
    {
        BTDETAILS1,
        BTDETAILS2,
        BTDETAILS3,
        BTDETAILS4,
        BTINFOREQUEST2,
        BTINFOREQUEST3,
        BTINFOREQUEST4,
        BTINFOREQUEST5,
        ERRORS
    }
}
