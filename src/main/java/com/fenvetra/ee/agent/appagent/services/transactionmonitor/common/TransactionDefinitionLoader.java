/*
 * Reads transaction definitions from a configuration element and keeps them in three static
 * holders, one each for HTTP, JMS and JDBC, which the static find methods scan for a match. The
 * constructor and handle both run loadDefinitions, and handle then invalidates the entry point
 * registry's definition cache. loadDefinitions fills fresh sets and publishes them only after
 * every transaction element has been read, so an exception (which is logged) leaves the earlier
 * sets in place. The match type of each transaction element chooses one of three apply methods,
 * and each one reads the element's match-property children and sets matchers according to their
 * name attribute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.w3c.dom.Element;
import com.fenvetra.protocol.StringMatchFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ElementWrapper;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigElementHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcStringRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.DestinationMatcher;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionDefinitionLoader implements
		ConfigElementHandler {

	private static final Logger log = Logger.getLogger(decode(prepare("")));
	/**
	 * Static, so every loader instance and the static find methods share these holders; each
	 * successful load replaces a whole set instead of adding to it.
	 */
	static ValueHolder<Set<HttpDefinition>> httpDefinitions = new ValueHolder();
	static ValueHolder<Set<DestinationMatcher>> jmsDefinitions = new ValueHolder();
	static ValueHolder<Set<JdbcStringRule>> jdbcDefinitions = new ValueHolder();

	public TransactionDefinitionLoader(
			ConfigDataSource configDataSource) {
		// Loads at once; a null source returns early and leaves the shared holders as they were.
		this.loadDefinitions(configDataSource);
	}

	/**
	 * Element names, attribute names, attribute values and log messages, looked up by index; for
	 * example, index 6 is read both as a transaction's name attribute and as a match property's
	 * name attribute.
	 */
	private static final String[] encodedStrings = new String[] {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")), // 2
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")), // 5
			decode(prepare("")), // 6
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")), // 11
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")), // 16
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")) }; // 19

	/**
	 * Walks the transaction children of the definitions element, builds one definition per
	 * recognised match type and name, then publishes all three sets together.
	 */
	private void loadDefinitions(ConfigDataSource configDataSource) {
		boolean flowFlag = AgentFlags.flowFlag;
		Set httpDefinitions = new HashSet();
		Set jmsDefinitions = new HashSet();
		Set jdbcDefinitions = new HashSet();
		// Returns before the try block, so a null source is neither logged nor allowed to clear
		// the current definitions.
		if (configDataSource == null) {
			return;
		}

		try {
			Element definitionsElement = XmlUtil.getChildElement(
					(Element) configDataSource.getData(), encodedStrings[8]);
			Iterator iterator;
			// With no definitions child the method also returns without replacing any set.
			if (definitionsElement == null) {
				return;
			} else {

				iterator = XmlUtil.getChildElements(definitionsElement,
						encodedStrings[7]).iterator();

				while (iterator.hasNext()) {
					Element transactionElement = (Element) iterator.next();
					Map attributes = XmlUtil.getAttributes(transactionElement);
					// The name and match type are trimmed with no null check, so an element
					// missing either attribute throws; the catch below then abandons the whole
					// load and the old sets stay published.
					String name = ((String) attributes
							.get(encodedStrings[6]))
							.trim();
					String matchType = ((String) attributes.get(
							encodedStrings[2])).trim();
					// A missing optional attribute becomes empty, so the trim cannot fail and the
					// definition stays non-optional.
					String optinal = StringUtils.nullToDefault(
							(String) attributes
									.get(encodedStrings[5]), "")
							.trim();
					if (StringUtils.isEqual(encodedStrings[1],
							matchType)
							&& !StringUtils.isEmpty(name)) {
						HttpDefinition httpDefinition = new HttpDefinition(
								name);
						applyHttpMatchers(transactionElement, httpDefinition);

						if (optinal.equals(encodedStrings[3])) {
							httpDefinition.setOptional(true);
						}

						httpDefinitions.add(httpDefinition);
						// The match types compared here are distinct values, so once the HTTP
						// definition is added the JMS and JDBC checks are skipped.
						if (!flowFlag) {
							continue;
						}
					}

					if (StringUtils.isEqual(encodedStrings[0],
							matchType)
							&& !StringUtils.isEmpty(name)) {

						DestinationMatcher jmsDefinition = new DestinationMatcher(
								name);
						applyJmsMatchers(transactionElement, jmsDefinition);
						jmsDefinitions.add(jmsDefinition);
						if (!flowFlag) {
							continue;
						}
					}

					if (StringUtils.isEqual(encodedStrings[9],
							matchType)
							&& !StringUtils.isEmpty(name)) {

						JdbcStringRule jdbcDefinition = new JdbcStringRule(
								name);
						applyJdbcMatchers(transactionElement, jdbcDefinition);

						jdbcDefinitions.add(jdbcDefinition);
					}

					if (flowFlag) {
						break;
					}
				}

				// The sets are published only here, after the loop, so lookups never see a
				// half-filled set from this load.
				this.httpDefinitions.set(httpDefinitions);
				this.jmsDefinitions.set(jmsDefinitions);
				this.jdbcDefinitions.set(jdbcDefinitions);
				this.logDefinitionCounts();
			}
		} catch (Exception exception) {
			log.error(encodedStrings[4], exception);
		}

	}

	/**
	 * Logs each set that has entries; it runs only after all three holders were set, so get() is
	 * non-null here.
	 */
	private void logDefinitionCounts() {

		if (httpDefinitions.get().size() > 0) {

			log.info(encodedStrings[10]
					+ httpDefinitions);
		}

		if (jmsDefinitions.get().size() > 0) {

			log.info(encodedStrings[11]
					+ jmsDefinitions);
		}

		if (jdbcDefinitions.get().size() > 0) {
			log.info(encodedStrings[12]
					+ jdbcDefinitions);
		}

	}

	/**
	 * A property whose name attribute equals entry 19 sets the JDBC matcher. A property with no
	 * name is logged and skipped, and if several properties match, the last one wins because each
	 * match calls setMatcher again.
	 */
	private void applyJdbcMatchers(Element transaction,
			JdbcStringRule definition) {
		boolean debugFlag = AgentFlags.flowFlag;
		List matchProperties = XmlUtil.getChildElements(transaction,
				encodedStrings[15]);
		Iterator propIter = matchProperties.iterator();

		while (propIter.hasNext()) {
			Element matchProperty = (Element) propIter.next();
			String matchAttrValue = XmlUtil.getAttributes(matchProperty)
					.get(encodedStrings[6]);
			if (matchAttrValue == null) {

				log.info(encodedStrings[13]);
				if (!debugFlag) {
					continue;
				}
			}
			matchAttrValue = matchAttrValue.trim();
			// The match is built from the whole property element before its name is checked, so it
			// is built even when no setter uses it.
			StringMatch stringMatch = StringMatchFactory
					.fromElement(matchProperty);
			if (StringUtils.isEqual(
					encodedStrings[19],
					matchAttrValue)) {

				definition.setMatcher(stringMatch);
			}

			if (debugFlag) {
				break;
			}
		}

	}

	/**
	 * Maps property names to the URI, host, port and parameters matchers of the definition. Entry
	 * 19 is the same name that sets the JDBC matcher. A later property with the same name
	 * overwrites the earlier match.
	 */
	private void applyHttpMatchers(Element transaction,
			HttpDefinition definition) {
		boolean debugFlag = AgentFlags.flowFlag;
		List matchProperties = XmlUtil.getChildElements(transaction,
				encodedStrings[15]);
		Iterator propIter = matchProperties.iterator();

		while (propIter.hasNext()) {
			Element matchProperty = (Element) propIter.next();
			String matchAttrValue = XmlUtil.getAttributes(matchProperty)
					.get(encodedStrings[6]);
			if (matchAttrValue == null) {

				log.info(encodedStrings[13]);
				if (!debugFlag) {
					continue;
				}
			}
			matchAttrValue = matchAttrValue.trim();
			StringMatch stringMatch = StringMatchFactory
					.fromElement(matchProperty);
			if (StringUtils.isEqual(
					encodedStrings[17],
					matchAttrValue)) {

				definition.setUriMatch(stringMatch);
				if (!debugFlag) {
					continue;
				}
			}

			if (StringUtils.isEqual(
					encodedStrings[16],
					matchAttrValue)) {

				definition.setHostMatch(stringMatch);
				if (!debugFlag) {
					continue;
				}
			}

			if (StringUtils.isEqual(
					encodedStrings[18],
					matchAttrValue)) {

				definition.setPortMatch(stringMatch);

				if (!debugFlag) {
					continue;
				}
			}

			if (StringUtils.isEqual(
					encodedStrings[19],
					matchAttrValue)) {

				definition.setParametersMatch(stringMatch);
			}

			if (debugFlag) {
				break;
			}
		}

	}

	/**
	 * Only a property named by entry 14 is used, and it sets the destination's match; any other
	 * name is read and ignored.
	 */
	private void applyJmsMatchers(Element transaction,
			DestinationMatcher definition) {
		boolean debugFlag = AgentFlags.flowFlag;
		List matchProperties = XmlUtil.getChildElements(transaction,
				encodedStrings[15]);
		Iterator propIter = matchProperties.iterator();

		while (propIter.hasNext()) {
			Element matchPropertyEl = (Element) propIter.next();
			String matchAttrValue = XmlUtil
					.getAttributes(matchPropertyEl)
					.get(encodedStrings[6]);
			if (matchAttrValue == null) {

				log.info(encodedStrings[13]);
				if (!debugFlag) {
					continue;
				}
			}
			matchAttrValue = matchAttrValue.trim();
			StringMatch stringMatch = StringMatchFactory
					.fromElement(matchPropertyEl);
			if (StringUtils.isEqual(
					encodedStrings[14],
					matchAttrValue)) {

				definition.setMatchType(stringMatch);
			}

			if (debugFlag) {
				break;
			}
		}

	}

	/**
	 * Returns the first definition in the set's iteration order whose matches accepts the
	 * identity. With a HashSet that order is not defined, so when definitions overlap it is not
	 * fixed which one is returned. Returns null when nothing matches or no set has been published.
	 */
	public static HttpDefinition findHttpDefinition(
			HttpIdentity httpIdentity) {
		boolean debugFlag = AgentFlags.flowFlag;

		if (httpDefinitions.get() != null) {
			Iterator iter = httpDefinitions.get()
					.iterator();

			while (iter.hasNext()) {
				HttpDefinition httpDefinition = (HttpDefinition) iter.next();
				if (httpDefinition.matches(httpIdentity)) {
					return httpDefinition;
				}

				if (debugFlag) {
					break;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan as the HTTP lookup, testing each destination matcher against the JMS id.
	 */
	public static DestinationMatcher findJmsDefinition(String jmsId) {
		boolean debugFlag = AgentFlags.flowFlag;
		if (jmsDefinitions.get() != null) {
			Iterator iter = jmsDefinitions.get()
					.iterator();

			while (iter.hasNext()) {
				DestinationMatcher destinationMatcher = (DestinationMatcher) iter
						.next();
				if (destinationMatcher.matches(jmsId)) {
					return destinationMatcher;
				}

				if (debugFlag) {
					break;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan as the HTTP lookup, testing each JDBC rule against the given string.
	 */
	public static JdbcStringRule findJdbcDefinition(
			String jdbcString) {
		boolean debugFlag = AgentFlags.flowFlag;
		if (jdbcDefinitions.get() != null) {
			Iterator iter = jdbcDefinitions.get()
					.iterator();

			while (iter.hasNext()) {
				JdbcStringRule jdbcStringRule = (JdbcStringRule) iter
						.next();
				if (jdbcStringRule.matches(jdbcString)) {
					return jdbcStringRule;
				}

				if (debugFlag) {
					break;
				}
			}
		}

		return null;
	}

	public void handle(ElementWrapper configDataSource) {
		// The reload must come before the invalidation, so that the cache is rebuilt from the new
		// sets and not from the replaced ones.
		this.loadDefinitions(configDataSource);
		TransactionMonitorAgentService.getTransactionMonitor().getEntryPointRegistry()
				.getDefinitionCache().invalidate();
	}

	/**
	 * Only a one-character input has its character XORed with a fixed key before decoding; longer
	 * inputs pass through unchanged.
	 */
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 56;
		}

		return chars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by its position modulo 5, so the
	 * keys repeat every five characters; the result is interned.
	 */
	private static String decode(char[] chars) {
		for (int length = chars.length, limit = length, i = 0; limit > i; ++i) {
			char[] buffer = chars;
			int index = i;
			char c = buffer[index];
			int key = 0;
			switch (i % 5) {
			case 0:
				key = 84;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 48;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 56;
			}

			buffer[index] = (char) (c ^ key);
		}

		return (new String(chars)).intern();
	}
}
