/*
 * Holds the user and password the agent gives the controller, with a flag for whether the password
 * is encrypted; none of it changes after construction.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * The user and password that the agent gives the controller.
 */
public class ResolverCredentials {
    private final String user;
    private final String password;
    /**
     * The settings-file probe passes false here, since it hands over the password exactly as read.
     */
    private final boolean encrypted;

    public ResolverCredentials(String user, String password, boolean encrypted) {
        this.user = user;
        this.password = password;
        this.encrypted = encrypted;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
