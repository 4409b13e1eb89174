/*
 * Builds an ObjectName pattern from the query's domain and MBean pattern and asks each MBean
 * server that a ServerRegistry lists for the matching names. It returns one MBean per match,
 * holding only the canonical name.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerRegistry;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Lists, on the app server, the MBeans of the agent's own domain that a query names; their
 * attributes are read by a later query of each MBean.
 */
public class WebSphereMBeanLoader {

    private final AgentLogger logger;

    private final ServerRegistry serverRegistry;

    public WebSphereMBeanLoader(AgentLogger logger) {
        this.logger = logger;
        this.serverRegistry = new ServerRegistry(logger, null);
    }

    public MBean[] queryBeans(MBeanQuery query) {
        List<MBean> beans = new ArrayList<MBean>();
        try {
            String pattern = query.getMbeanPattern();
            // A null or empty pattern becomes "*", so a query for domain d lists d:*, which is
            // every MBean of that domain.
            ObjectName name = new ObjectName(query.getDomain() + ":"
                    + (pattern == null || pattern.length() == 0 ? "*" : pattern));
            for (MBeanServer server : serverRegistry.getServers()) {
                for (ObjectName found : server.queryNames(name, null)) {
                    MBean bean = new MBean();
                    bean.setObjectName(found.getCanonicalName());
                    // The MBean is marked as having no attributes and given an empty array rather
                    // than null.
                    bean.setAttributesPresent(false);
                    bean.setAttributes(new MBeanAttribute[0]);
                    beans.add(bean);
                }
            }
        } catch (Exception e) {
            // A malformed pattern fails in the ObjectName constructor, so nothing is listed. A
            // failure on a later server keeps the beans already found on earlier ones.
            logger.error(String.valueOf(query), e);
        }
        return beans.toArray(new MBean[beans.size()]);
    }
}
