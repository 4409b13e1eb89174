/*
 * Holds one named request definition as mutable bean properties: a URL, a parameter map, an
 * optional XML element and text, and an argument type. The type also controls the URL: when it is
 * XML, getUrl reports null whatever was stored.
 */
package com.fenvetra.ee.rest;

import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

public class RestRequestConfig {
	private String name;
	private String url;
	private Element xml;
	private String text;
	/**
	 * The constructor replaces this default map with the caller's, so the field is null if null is
	 * passed in.
	 */
	private Map<String, String> parameters = new HashMap<>();
	private RESTArgumentType type;

	public RestRequestConfig(String name, String url, Map<String, String> parameters, RESTArgumentType type) {
		this.name = name;
		this.url = url;
		this.parameters = parameters;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		// Because of this, RestRequestRegistry stores a null URL for an entry that is first
		// created from an XML-typed config.
		if (type == RESTArgumentType.XML) {
			return null;
		}
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Element getXml() {
		return xml;
	}

	public void setXml(Element xml) {
		this.xml = xml;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public RESTArgumentType getType() {
		return type;
	}

	public void setType(RESTArgumentType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("").append(name).append("").append(url).append("").append(parameters)
				.append("").append(type).toString();
	}
}
