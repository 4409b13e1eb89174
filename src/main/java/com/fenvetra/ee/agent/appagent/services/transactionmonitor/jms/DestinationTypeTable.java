package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JMS providers that JmsDestinationNames recognizes: a marker found in a provider's class
 * names, in the order tried, and the vendor name it stands for.
 */
final class DestinationTypeTable {
    static final Map<String, String> namesByMarker = new LinkedHashMap<String, String>();
    static final String[] markers;

    static {
        namesByMarker.put("activemq.artemis", "Artemis");
        namesByMarker.put("activemq", "ActiveMQ");
        namesByMarker.put("com.ibm.mq", "WebSphere MQ");
        namesByMarker.put("com.ibm.msg", "WebSphere MQ");
        namesByMarker.put("com.ibm.ws.sib", "WebSphere SIB");
        namesByMarker.put("weblogic", "WebLogic JMS");
        namesByMarker.put("hornetq", "HornetQ");
        namesByMarker.put("jboss", "JBoss Messaging");
        namesByMarker.put("tibco", "TIBCO EMS");
        namesByMarker.put("sonicsw", "SonicMQ");
        namesByMarker.put("rabbitmq", "RabbitMQ");
        namesByMarker.put("oracle", "Oracle AQ");
        markers = namesByMarker.keySet().toArray(new String[0]);
    }

    private DestinationTypeTable() {
    }
}
