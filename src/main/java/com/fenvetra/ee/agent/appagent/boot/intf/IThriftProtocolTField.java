package com.fenvetra.ee.agent.appagent.boot.intf;

/**
 * A field header read from a Thrift protocol, as the agent reads its id without reflection.
 */
public interface IThriftProtocolTField {

    short getId();
}
