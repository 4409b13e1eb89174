package com.fenvetra.ee.rest;

import org.w3c.dom.Element;

import java.util.Map;

/**
 * A table of REST commands: the URL, XML and parameters of each command by name.
 */
public interface RestRequestStore {
	String getUrl(String commandName);

	Element getXml(String commandName);

	Map<String, String> getParameters(String commandName, RESTArgumentType type);
}
