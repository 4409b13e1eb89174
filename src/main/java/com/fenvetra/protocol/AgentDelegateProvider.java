package com.fenvetra.protocol;

/** TODO */
public class AgentDelegateProvider {

    // OTHERS: [('get', '')]
}
