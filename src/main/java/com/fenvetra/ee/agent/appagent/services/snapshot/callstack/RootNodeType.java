package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * Where a call graph's root stands in the sampled stacks: at the transaction's first frame, or
 * at the interceptor that started the transaction (whose own frame is left out).
 */
public enum RootNodeType {
    ROOT,
    INTERCEPTOR
}
