package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.LruMap;

/**
 * The info points that a node's language agents report on, by info point id.
 */
class OperationCall
{
    private final LruMap infoPoints = new LruMap(500, "info points", "by id");

    LruMap getInfoPoints()
    {
        return infoPoints;
    }
}
