package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/** The base of the operations that the agent runs for the controller, each tracked until it finishes or times out. */
public abstract class AbstractOperation {
}
