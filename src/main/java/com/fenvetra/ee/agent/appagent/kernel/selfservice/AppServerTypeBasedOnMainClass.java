package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * The application servers known by the main class that starts them; the node name takes the
 * server's name in place of the main class.
 */
enum AppServerTypeBasedOnMainClass {
    JBOSS("JBoss", "org\\.jboss\\..*");

    private final String name;
    private final String mainClassPattern;

    AppServerTypeBasedOnMainClass(String name, String mainClassPattern) {
        this.name = name;
        this.mainClassPattern = mainClassPattern;
    }

    String getName() {
        return name;
    }

    String getMainClassPattern() {
        return mainClassPattern;
    }

    /** @return the server that the main class starts, or null */
    static AppServerTypeBasedOnMainClass fromMainClass(String mainClass) {
        for (AppServerTypeBasedOnMainClass type : values()) {
            if (mainClass.matches(type.mainClassPattern)) {
                return type;
            }
        }
        return null;
    }
}
