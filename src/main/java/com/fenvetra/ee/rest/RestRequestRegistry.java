/*
 * Indexes a list of RestRequestConfig objects by command name and answers lookups of the URL, the
 * XML element and the per-type parameters for a name. Configs that share a name merge into one
 * entry: the first fixes the URL, each adds one parameter pair, and a later XML-typed config
 * replaces an earlier element.
 */
package com.fenvetra.ee.rest;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestRequestRegistry implements RestRequestStore {
	private Map<String, RestRequestEntry> entries = new HashMap<>();

	public RestRequestRegistry(List<RestRequestConfig> configs) {
		index(configs, "", "");
	}

	public RestRequestRegistry(List<RestRequestConfig> configs, String nameProp, String urlProp) {
		index(configs, nameProp, urlProp);
	}

	private void index(List<RestRequestConfig> configs, String nameProp, String urlProp) {
		// The flag is read once before the loop; when it is set, only the first config is indexed
		// because the loop breaks after it.
		boolean stop = AgentFlags.stopFlag;
		for (RestRequestConfig config : configs) {
			String commandSimpleName = config.getName();
			RestRequestEntry commandEntry = this.entries.get(commandSimpleName);
			if (commandEntry == null) {
				commandEntry = new RestRequestEntry();
				this.entries.put(commandSimpleName, commandEntry);
				commandEntry.setUrl(config.getUrl());
			}
			if (config.getParameters() != null) {
				// Each config adds one pair to its type's map: the key is its parameter named by
				// nameProp and the value is its parameter named by urlProp, with null for absent
				// names.
				commandEntry.putParameter(config.getType(), config.getParameters().get(nameProp), config
						.getParameters().get(urlProp));
			}
			if (config.getType() == RESTArgumentType.XML) {
				commandEntry.setXml(config.getXml());
			}
			if (stop) {
				break;
			}
		}
	}

	public String getUrl(String commandName) {
		RestRequestEntry request = this.entries.get(commandName);
		if (request != null) {
			return request.getUrl();
		}
		return null;
	}

	public Element getXml(String commandName) {
		RestRequestEntry request = this.entries.get(commandName);
		if (request != null) {
			return request.getXml();
		}
		return null;
	}

	@Override
	public String toString() {
		return entries.toString();
	}

	public Map<String, String> getParameters(String commandName, RESTArgumentType type) {
		RestRequestEntry request = this.entries.get(commandName);
		if (request != null) {
			return request.getParameters(type);
		}
		// An unknown command name gets a new empty map rather than null.
		return new HashMap<>();
	}
}
