package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * The state of a channel whose node is registered and has received its configuration.
 */
class InitializedState extends RegistrationContext.State {
    void enter(RegistrationContext context) {
    }
}
