/*
 * Collects what the registry knows about one command name: a URL, an XML element and one parameter
 * map per argument type. URL and parameter values pass through TextCodec.Settings.resolve before
 * they are stored.
 */
package com.fenvetra.ee.rest;

import org.w3c.dom.Element;
import com.fenvetra.ee.util.TextCodec;

import java.util.HashMap;
import java.util.Map;

class RestRequestEntry {
	private String url;
	private Map<RESTArgumentType, Map<String, String>> parametersByType = new HashMap<>();
	private Element xml;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = TextCodec.Settings.resolve(url);
	}

	public Element getXml() {
		return xml;
	}

	public void setXml(Element xml) {
		this.xml = xml;
	}

	public void putParameter(RESTArgumentType type, String key, String value) {
		// The map for a type is created on first use, so later puts for that type accumulate, and
		// a repeated key overwrites the earlier value.
		Map<String, String> parameters = this.parametersByType.get(type);
		if (parameters == null) {
			parameters = new HashMap<>();
			this.parametersByType.put(type, parameters);
		}
		parameters.put(key, TextCodec.Settings.resolve(value));
	}

	public Map<String, String> getParameters(RESTArgumentType type) {
		if (this.parametersByType.get(type) != null) {
			return this.parametersByType.get(type);
		}

		// An absent type yields a fresh empty map, so writes to it are not kept in this entry.
		return new HashMap<>();
	}

	@Override
	public String toString() {
		return "" + this.url + "" + this.parametersByType;
	}

}
