/*
 * Holds nothing but a static logger whose name is empty.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.util.org.apache.log4j.Logger;

public class ProxyLogHolder {

    private static final Logger log = Logger.getLogger("");

}
