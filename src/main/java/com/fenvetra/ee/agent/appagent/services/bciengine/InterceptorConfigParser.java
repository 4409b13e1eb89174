package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the agent's interceptor file: each element under the root binds an interceptor to every
 * method of a class, and names the gatherer that makes its data gatherer, as
 * {@code <interceptor class="a.B" interceptor="c.D" gatherer="e.F">definition</interceptor>}. The
 * element itself is the interceptor's configuration. A missing or unreadable file gives no bindings.
 */
public class InterceptorConfigParser {

    private static final Logger logger = Logger.getLogger(InterceptorConfigParser.class.getName());

    private final String configFile;

    public InterceptorConfigParser(String configFile) {
        this.configFile = configFile;
    }

    public List<InterceptorBinding> parse() {
        List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();
        File file = new File(configFile);
        if (!file.isFile()) {
            return bindings;
        }
        try {
            NodeList entries = XmlUtil.parseFile(file).getDocumentElement().getChildNodes();
            for (int i = 0; i < entries.getLength(); i++) {
                Node node = entries.item(i);
                if (node instanceof Element) {
                    try {
                        bindings.add(toBinding((Element) node));
                    } catch (ClassNotFoundException e) {
                        logger.warn("Cannot load a class of an entry in the interceptor file " + configFile, e);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Cannot read the interceptor file " + configFile, e);
        }
        return bindings;
    }

    private static InterceptorBinding toBinding(Element entry) throws ClassNotFoundException {
        InterceptorBinding binding = new InterceptorBinding(new InterceptorRule(entry.getAttribute("class"), null),
                Class.forName(entry.getAttribute("interceptor")));
        String gatherer = entry.getAttribute("gatherer");
        if (gatherer.length() > 0) {
            binding.setGathererClass(Class.forName(gatherer));
        }
        binding.setConfig(new InterceptorConfig(entry));
        return binding;
    }
}
