package com.fenvetra.protocol;

/** TODO */
public class AgentDelegates {

    // OTHERS: [('get', '')]
}
