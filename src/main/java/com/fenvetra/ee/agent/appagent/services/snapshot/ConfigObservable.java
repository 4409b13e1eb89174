package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Observable;

/** Tells the observers of the snapshot settings each time the settings are read again. */
class ConfigObservable extends Observable {

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
