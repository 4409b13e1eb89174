package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.DataGathererAdapter;
import com.fenvetra.protocol.ConfigParser;
import org.w3c.dom.Element;

/**
 * Makes the data gatherer of a transaction's method from its definition in the interceptor file:
 * the method-invocation data gatherer that the definition describes.
 */
public class TransactionGatherer {

    public Interceptor create(Element definition) {
        return new DataGathererAdapter(ConfigParser.parseConfig(definition));
    }
}
