package com.fenvetra.protocol;

/** TODO */
public interface AgentDelegate2 {
}
