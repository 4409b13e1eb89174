package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Observable;

/**
 * Tells the registered observers of each change of the agent's XML configuration.
 */
class ConfigChangeObservable extends Observable {

    void markChanged() {
        setChanged();
    }
}
