package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * Selects the classes of a Thrift service for the server side, as {@link ThriftMethodFilter} does for the client side.
 */
class EntryMethodFilter extends ThriftMethodFilter {
}
