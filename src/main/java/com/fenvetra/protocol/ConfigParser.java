/*
 * Builds a MethodInvocationDataGathererConfig from one gatherer element by copying its attributes
 * and attaching a transformer made from a transformer child. The other two public methods pass
 * straight through to the same parser.
 */
package com.fenvetra.protocol;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a method-invocation data gatherer from agent XML:
 * {@code <gatherer name=".." gatherer-type=".." position="0" return-value="false">}, with an optional
 * {@code <transformer type=".." getters="a,b" name=".."/>} child.
 */
public class ConfigParser {

    public static MethodInvocationDataGathererConfig parseMethodInvocationConfig(Element element) {
        // A null element gives null rather than a config with default values.
        if (element == null) {
            return null;
        }
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setName(element.getAttribute("name"));
        config.setGathererType(element.getAttribute("gatherer-type"));
        String position = element.getAttribute("position");
        // getAttribute returns an empty string for an absent attribute, so a missing position
        // means 0; a non-numeric value throws NumberFormatException.
        config.setPosition(position.isEmpty() ? 0 : Integer.parseInt(position.trim()));
        // An absent attribute, or any value other than "true" in any case, parses as false.
        config.setReturnValue(Boolean.parseBoolean(element.getAttribute("return-value")));
        // Only direct children are scanned, in document order, and each transformer child is
        // passed to setObjectDataTransformer in turn.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "transformer".equals(child.getNodeName())) {
                Element t = (Element) child;
                String getters = t.getAttribute("getters");
                ObjectDataTransformer transformer = new ObjectDataTransformer(t.getAttribute("type"),
                        getters.isEmpty() ? new String[0] : getters.split(","));
                transformer.setUserDefinedName(t.getAttribute("name"));
                config.setObjectDataTransformer(transformer);
            }
        }
        return config;
    }

    public static MethodInvocationDataGathererConfig parseConfig(Element element) {
        return parseMethodInvocationConfig(element);
    }

    public static MethodInvocationDataGathererConfig parseDataGathererConfig(Element element) {
        return parseMethodInvocationConfig(element);
    }
}
