package com.fenvetra.protocol;

/** Names of backends that the controller has registered. */
public class BackendNames {

    /** A registered backend is named by its id. */
    public static String fromId(String id) {
        return id;
    }
}
