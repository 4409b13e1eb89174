/*
 * Holds one controller request as an insertion-ordered map of named parameters and a list of typed
 * arguments, and turns it into XML and back. On the client side, the host-and-port constructor
 * builds it and callers fill it through setParameter and addArgument; createControllerResponse
 * then serializes it with toXml and posts it. On the server side, it is built from an HTTP
 * request, and readDocument parses the body into the same two collections. getParameters and
 * getArguments return the live collections, so anything a subclass adds there is also written by
 * toXml.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.InvalidRequestException;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestRequestConfig;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to the controller as named parameters and a list of named arguments, written to and
 * read from XML: {@code <request><parameter name="" value=""/><argument name="" type="STRING">
 * <param name="" value=""/></argument></request>}. The client side sends it to {@link #uri};
 * the server side reads it from an HTTP request body.
 */
public class QueueTransactionFactory {
	public static final String ROOT = "request";
	public static final String PARAMETER = "parameter";
	public static final String ARGUMENT = "argument";
	public static final String PARAM = "param";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String TYPE = "type";

	protected AgentLogger logger;
	protected String uri;
	protected String target;
	/**
	 * Insertion-ordered, so toXml writes parameters in the order they were first set; setting a
	 * name again replaces its value in place.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final List<RestRequestConfig> arguments = new ArrayList<RestRequestConfig>();
	/**
	 * Keys that getArgumentMap reads from each argument's parameters; they change only through
	 * setMapAttributeNames, which affects later calls.
	 */
	private String keyAttributeName = NAME;
	private String valueAttributeName = VALUE;
	private boolean formatted;

	public QueueTransactionFactory(AgentLogger logger) {
		this.logger = logger;
	}

	/**
	 * A request to send to the controller at the given host and port, under the given path.
	 */
	public QueueTransactionFactory(String host, int port, String path, AgentLogger logger) {
		this(logger);
		this.uri = RequestConfigurator.getScheme() + "://" + host + ":" + port + (path == null ? "" : path);
	}

	/**
	 * A request received by the server side.
	 */
	public QueueTransactionFactory(HttpServletRequest request, AgentLogger logger) throws InvalidRequestException {
		this(logger);
		// Only the path of the received request, not a full address like the one the client-side
		// constructor builds.
		this.uri = request.getRequestURI();
		parseRequestBody(request);
	}

	protected void parseRequestBody(HttpServletRequest request) throws InvalidRequestException {
		try {
			// read as a plain stream, so that the agent's requests load where no servlet API is on the class path
			Object body = request.getInputStream();
			readDocument(XmlUtil.parseStream((java.io.InputStream) body));
		} catch (Exception e) {
			// Any failure, whether in reading, in parsing or from an unknown argument type in
			// readDocument, reaches the caller as an InvalidRequestException.
			throw new InvalidRequestException(e);
		}
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Map<String, String> getParameters() {
		// Returns the map itself rather than a copy; RestRequest2.read adds an answer's parameters
		// straight into it.
		return parameters;
	}

	public void addArgument(String name, Map<String, String> params) {
		// Arguments built here always have the STRING type and no embedded XML.
		arguments.add(new RestRequestConfig(name, null, params, RESTArgumentType.STRING));
	}

	public List<RestRequestConfig> getArguments() {
		return arguments;
	}

	/**
	 * @return the arguments of that name and type as one map, each argument giving the entry
	 *         (its key attribute to its value attribute, see {@link #setMapAttributeNames})
	 */
	public Map<String, String> getArgumentMap(String name, RESTArgumentType type) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (RestRequestConfig argument : arguments) {
			// Arguments of another type are skipped. When matching arguments share a key, the
			// later value replaces the earlier one in the first key's position: keys a, b, a with
			// values 1, 2, 3 give {a=3, b=2}.
			if (argument.getName().equals(name) && argument.getType() == type) {
				map.put(argument.getParameters().get(keyAttributeName), argument.getParameters().get(valueAttributeName));
			}
		}
		return map;
	}

	public void setMapAttributeNames(String keyAttributeName, String valueAttributeName) {
		this.keyAttributeName = keyAttributeName;
		this.valueAttributeName = valueAttributeName;
	}

	public void setFormatted(boolean formatted) {
		this.formatted = formatted;
	}

	public String toXml() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				root.appendChild(nameValue(doc, PARAMETER, e.getKey(), e.getValue()));
			}
			for (RestRequestConfig argument : arguments) {
				Element arg = doc.createElement(ARGUMENT);
				arg.setAttribute(NAME, argument.getName());
				// The enum name written here is what readDocument passes to valueOf, so types
				// survive the round trip.
				arg.setAttribute(TYPE, argument.getType().name());
				for (Map.Entry<String, String> e : argument.getParameters().entrySet()) {
					arg.appendChild(nameValue(doc, PARAM, e.getKey(), e.getValue()));
				}
				if (argument.getXml() != null) {
					arg.appendChild(doc.importNode(argument.getXml(), true));
				}
				root.appendChild(arg);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Line breaks and indentation are added only after setFormatted(true); the XML
			// declaration is always left out.
			transformer.setOutputProperty(OutputKeys.INDENT, formatted ? "yes" : "no");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			// Failures while building or transforming the DOM come out unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static Element nameValue(Document doc, String tag, String name, String value) {
		Element el = doc.createElement(tag);
		el.setAttribute(NAME, name);
		// A null value leaves the attribute out, and readDocument turns a missing value attribute
		// back into null.
		if (value != null) {
			el.setAttribute(VALUE, value);
		}
		return el;
	}

	public void readDocument(Document doc) {
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Whitespace, text and comment nodes are skipped, and so are elements with tags other
			// than parameter or argument.
			if (!(node instanceof Element)) {
				continue;
			}
			Element el = (Element) node;
			if (PARAMETER.equals(el.getTagName())) {
				setParameter(el.getAttribute(NAME), el.hasAttribute(VALUE) ? el.getAttribute(VALUE) : null);
			} else if (ARGUMENT.equals(el.getTagName())) {
				Map<String, String> params = new HashMap<String, String>();
				Element xml = null;
				NodeList items = el.getChildNodes();
				for (int j = 0; j < items.getLength(); j++) {
					if (items.item(j) instanceof Element) {
						Element item = (Element) items.item(j);
						if (PARAM.equals(item.getTagName())) {
							params.put(item.getAttribute(NAME), item.hasAttribute(VALUE) ? item.getAttribute(VALUE) : null);
						} else {
							// Any child element other than param becomes the argument's embedded
							// XML; if there are several, the last one is kept.
							xml = item;
						}
					}
				}
				// A missing type defaults to STRING; a name that is not an enum constant makes
				// valueOf throw IllegalArgumentException.
				RESTArgumentType type = el.hasAttribute(TYPE) ? RESTArgumentType.valueOf(el.getAttribute(TYPE)) : RESTArgumentType.STRING;
				RestRequestConfig argument = new RestRequestConfig(el.getAttribute(NAME), null, params, type);
				argument.setXml(xml);
				arguments.add(argument);
			}
		}
	}

	/**
	 * Sends this request to {@link #uri} and returns the controller's answer.
	 */
	protected ControllerResponse createControllerResponse() {
		// The body is UTF-8 encoded, matching the charset that the three-argument post declares in
		// its content type.
		return RequestConfigurator.post(uri, toXml().getBytes(StandardCharsets.UTF_8), logger);
	}
}
