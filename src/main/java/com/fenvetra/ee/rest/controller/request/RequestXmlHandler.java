/*
 * Fills a QueueTransactionFactory from SAX events, as a streaming counterpart of its readDocument.
 * Parameters are stored as soon as their element starts. An argument's name, type and params are
 * held in fields from its start tag until its end tag adds it to the request.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestRequestConfig;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a request body in the XML of {@link QueueTransactionFactory} into that request, as a SAX handler.
 */
public class RequestXmlHandler extends DefaultHandler {
	private final QueueTransactionFactory request;
	private Map<String, String> argumentParams;
	private String argumentName;
	private RESTArgumentType argumentType;

	public RequestXmlHandler(QueueTransactionFactory request) {
		this.request = request;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = attributes.getValue(QueueTransactionFactory.NAME);
		String value = attributes.getValue(QueueTransactionFactory.VALUE);
		if (QueueTransactionFactory.PARAMETER.equals(qName)) {
			request.setParameter(name, value);
		} else if (QueueTransactionFactory.ARGUMENT.equals(qName)) {
			argumentName = name;
			String type = attributes.getValue(QueueTransactionFactory.TYPE);
			// A missing type means STRING; an unknown one throws IllegalArgumentException out of
			// the handler.
			argumentType = type == null ? RESTArgumentType.STRING : RESTArgumentType.valueOf(type);
			argumentParams = new HashMap<String, String>();
		} else if (QueueTransactionFactory.PARAM.equals(qName) && argumentParams != null) {
			argumentParams.put(name, value);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (QueueTransactionFactory.ARGUMENT.equals(qName)) {
			request.getArguments().add(new RestRequestConfig(argumentName, null, argumentParams, argumentType));
			// Reset so that a param after this argument's end tag is ignored.
			argumentParams = null;
		}
	}
}
