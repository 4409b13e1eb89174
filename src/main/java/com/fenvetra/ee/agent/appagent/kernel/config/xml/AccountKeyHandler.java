package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Holds the account key of the channel's node, and logs the name the controller gives the node.
 */
class AccountKeyHandler {
    private static final Logger logger = Logger.getLogger(AccountKeyHandler.class);

    private volatile String accountKey;

    AccountKeyHandler(AppAgentConfiguration channel) {
    }

    void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    String getAccountKey() {
        return accountKey;
    }

    static void onNodeNameResolved(String nodeName) {
        logger.info("Node name resolved: " + nodeName);
    }
}
