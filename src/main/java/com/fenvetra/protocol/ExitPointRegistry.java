package com.fenvetra.protocol;

import java.util.List;

/** TODO */
public class ExitPointRegistry {
    private List exitPoints;
    private String turboExitPoints;

    public List getExitPoints() {
        return exitPoints;
    }

    public String getTurboExitPoints() {
        return turboExitPoints;
    }
}
