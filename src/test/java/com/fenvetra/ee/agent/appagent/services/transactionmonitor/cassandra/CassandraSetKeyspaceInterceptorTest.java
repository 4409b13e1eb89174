package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The keyspace that a Cassandra client is set to names that client's calls. */
public class CassandraSetKeyspaceInterceptorTest {

    /** Stand-in for a Cassandra Thrift client. */
    static class Client {
    }

    @Test
    public void aKeyspaceNamesItsClientAndOtherArgumentsDoNot() {
        CassandraSetKeyspaceInterceptor interceptor = new CassandraSetKeyspaceInterceptor();
        Client client = new Client();
        Client other = new Client();

        interceptor.onMethodBeginTracked(client, Client.class.getName(), "set_keyspace", new Object[]{"orders"}, 0);
        interceptor.onMethodBeginTracked(other, Client.class.getName(), "set_keyspace", new Object[]{42}, 0);

        assertEquals("orders", ObjectNameRegistry.getNameOf(client));
        assertEquals(ObjectNameRegistry.EMPTY, ObjectNameRegistry.getNameOf(other));
    }
}
