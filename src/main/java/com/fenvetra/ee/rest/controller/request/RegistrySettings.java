package com.fenvetra.ee.rest.controller.request;

/**
 * The business-transaction registry settings of a config poll's answer: how many business
 * transactions the agent may register, and whether the registration of new ones is locked down.
 */
public class RegistrySettings {
    private final int transactionLimit;
    private final boolean btLockdownInEffect;

    public RegistrySettings(int transactionLimit, boolean btLockdownInEffect) {
        this.transactionLimit = transactionLimit;
        this.btLockdownInEffect = btLockdownInEffect;
    }

    public int getTransactionLimit() {
        return transactionLimit;
    }

    public boolean isBTLockdownInEffect() {
        return btLockdownInEffect;
    }
}
