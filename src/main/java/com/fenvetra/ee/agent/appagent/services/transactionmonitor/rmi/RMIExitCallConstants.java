package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/** The identifying properties of an RMI exit call. */
public enum RMIExitCallConstants {
    HOST, PORT, URL, TARGET
}
