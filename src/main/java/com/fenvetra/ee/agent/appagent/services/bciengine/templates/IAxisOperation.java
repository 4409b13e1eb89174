package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import javax.xml.namespace.QName;

/**
 * A web-service operation, as the agent reads its name without reflection where the operation's class offers it.
 */
public interface IAxisOperation {

    QName getName();
}
