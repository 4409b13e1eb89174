package com.appdynamics.apm.appagent.api;

/**
 * Where data that an application adds to its transaction goes.
 */
public enum DataScope
{
    SNAPSHOTS,
    ANALYTICS
}
