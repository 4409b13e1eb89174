/*
 * Holds the agent's JMX metric rules in two maps keyed by rule id, one for active rules and one
 * for exclusion rules, and decides which MBean object names those rules cover. updateRules sorts
 * each incoming rule: an exclusion goes to the excluded map and drops any active entry, and the
 * metric handler is told to forget that entry's attributes. Any other rule is parsed into an
 * ObjectName and replaces its earlier active version. Patterns whose domain equals one
 * string-table entry are rewritten by normalizeQuotedPattern before parsing. isExcluded and
 * getRulesByKeyProperty filter names through a hand-written wildcard matcher, and a reentrant lock
 * guards rule removal and disabling.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JmxMetricRuleRegistry {
	/**
	 * Static fields initialise in text order and strings is still null at this point, so the
	 * logger name is decoded inline through the same helpers.
	 */
	private static final Logger log = Logger.getLogger(decodeChars(toDecodeChars("")));
	private MetricHandler metricHandler;
	/**
	 * Replaced as a whole by the setter and never edited in place here; until a map is supplied it
	 * is empty, so hasMbeanServers and isWebSphere return false.
	 */
	private volatile Map<String,Set<MBeanServer>> mbeanServersByDomain = new HashMap<String,Set<MBeanServer>>(1);

	//Rule id to rule
	private ConcurrentMap<Long, MBeanMetricTarget> activeRules = new ConcurrentHashMap<Long, MBeanMetricTarget>(6);
	/**
	 * After updateRules handles an id, that id sits in at most one of the two maps: the exclusion
	 * path removes it from the active map and the other path removes it from this one.
	 */
	private ConcurrentMap<Long, MBeanMetricTarget> excludedRules = new ConcurrentHashMap<Long, MBeanMetricTarget>(1);

	/**
	 * Reentrant, so removeActiveRule and disableRules still work when the calling thread already
	 * holds the lock through lock().
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Static, so every registry shares one filter list; it starts empty, and matchesFilter then
	 * returns false.
	 */
	public static volatile List<FilterEntry> filters = Collections.emptyList(); 

	public JmxMetricRuleRegistry(Map<String, Set<MBeanServer>> mbeanServersByDomain, MetricHandler metricHandler) {
		this.mbeanServersByDomain = mbeanServersByDomain;
		this.metricHandler = metricHandler;
		
	}
	
	/**
	 * Leaves the default empty map in place until setMbeanServersByDomain is called.
	 */
	public JmxMetricRuleRegistry(MetricHandler metricHandler) {
		
		this.metricHandler = metricHandler;
		
	}

	public void setMbeanServersByDomain(Map<String, Set<MBeanServer>> mbeanServersByDomain) {
		this.mbeanServersByDomain = mbeanServersByDomain;
	}

	/**
	 * Returns the live map, not a copy, so callers see later rule changes.
	 */
	public ConcurrentMap getActiveRules() {
		return activeRules;
	}

	public Map<String, Set<MBeanServer>> getMbeanServersByDomain() {
		return mbeanServersByDomain;
	}

	public boolean hasMbeanServers() {
		// True when either of two domain keys from the string table is present.
		return mbeanServersByDomain.containsKey(strings[8]) || mbeanServersByDomain.containsKey(strings[6]);
	}
	
	/**
	 * True as soon as one filter's object-name predicate accepts the name and that filter's
	 * attribute map has the attribute as a key; a name match without the attribute moves on to the
	 * next filter.
	 */
	public static boolean matchesFilter(final ObjectName objectName, final String attrib) {
		for (final FilterEntry entry : filters) {
			if (entry.getObjectNameFilter().apply(objectName)) {
				if (entry.getAttributeMap().containsKey(attrib)) {
					return true;
				}
			}
			// With AgentFlags.breakLoops set, only the first filter is consulted.
			if (AgentFlags.breakLoops) { break; }
		}
		return false;
	}
	
	public void lock() {
		lock.lock();
	}

	public boolean tryLock() {
		return lock.tryLock();
	}

	public void unlock() {
		lock.unlock();
	}

	/**
	 * A null or empty array does nothing; each rule gets its own try, so one malformed pattern is
	 * logged and the rest are still applied.
	 */
	public void updateRules(JMXMetricRule[] rules) {
if(null != rules && rules.length > 0) {
			
			for (JMXMetricRule rule : rules) {
				try {
					if(log.isTraceEnabled()) {
						log.trace(strings[1] + rule + strings[4]);
					}
					
					if (rule.isExclude()) {
						// Exclusion patterns go straight to ObjectName without addRule's
						// rewriting; a malformed one throws here before either map changes for
						// this rule.
						MBeanMetricTarget target = new MBeanMetricTarget(rule, new ObjectName(rule.getMbeanQuery().getMbeanPattern()));
						excludedRules.put(rule.getId(), target);
						log.info(strings[3] + rule + "");	
						// Going through removeActiveRule also strips the old target's attributes
						// from the metric handler, which a bare map put would not do.
						removeActiveRule(rule.getId());
						//do not add back to active rules
						continue;
					} 
					
					//New rule: add it to the active rules
					MBeanMetricTarget oldRule = activeRules.get(rule.getId());
					// For a rule already present, the remove-then-add order ensures the handler
					// drops the old attributes before the new target is stored.
					if (null == oldRule) {
						addRule(rule);
					} else {
					
					//Existing rule: replace it
					removeActiveRule(rule.getId());
					// If addRule throws after the removal, the rule is left out of the active map
					// and the excluded-map removal below is skipped.
					addRule(rule);
					}
					
					//Remove it from excluded rules
					excludedRules.remove(rule.getId());

				} catch (Exception e) {
					log.error(strings[5] + rule + strings[2], e);
				}
			}
		} 
		
		
	}

	//Build a map to group rules by the value of a key property of their object name
	public Map<String, List<MBeanMetricTarget>> getRulesByKeyProperty() {
		// Only enabled, wildcard-domain, not-excluded active rules are grouped; a rule whose name
		// lacks the key property lands under the null key, which HashMap accepts.
		Map<String, List<MBeanMetricTarget>> rulesById = new HashMap<String, List<MBeanMetricTarget>>();
		for(MBeanMetricTarget target:this.activeRules.values()) {
			//Only for rules with Wildcard Domain
			if(target.getMetricRule().isEnabled() && target.isWildcardDomain() && !this.isExcluded(target.getObjectName())) {
				String id = target.getObjectName().getKeyPropertyList().get(strings[0]);
				List<MBeanMetricTarget> ruleGroup = rulesById.get(id);
				if(ruleGroup == null) {
					ruleGroup = new ArrayList<MBeanMetricTarget>();
					rulesById.put(id, ruleGroup);
				}
				ruleGroup.add(target);
			}
		}
		return rulesById;
		
	}

	/**
	 * An empty set does nothing; ids found in neither map are ignored.
	 */
	public void removeExcludedRules(Set<Long> rulesUpdated) {
		//Remove the given rules from the excluded rules, or else from the active rules
		for (Long ruleId : rulesUpdated) {
			MBeanMetricTarget removedRule = excludedRules.remove(ruleId);
			if (removedRule == null) {
				//Rule was not present in the excluded rule list
				removeActiveRule(ruleId);
			} else {
				log.info(strings[27] + removedRule.getMetricRule() + "");
			}
		}
	}

	/**
	 * Holds the lock so the map removal and the handler cleanup happen together, not in the middle
	 * of disableRules or a pass run by a lock holder.
	 */
	private void removeActiveRule(long ruleId) {
		try {
			lock();
			MBeanMetricTarget removedRule = activeRules.remove(ruleId);
			if (removedRule != null) {
				log.info(strings[25] + removedRule.getMetricRule() + "");
				//Remove the rule's metric attributes
				for (MetricAttribute metricAttribute : removedRule.getAttributes()) {
					metricHandler.removeAttribute(metricAttribute);
				}
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Linear scan over the exclusions; disabled exclusion rules never match, and the first match
	 * returns true.
	 */
	public boolean isExcluded(ObjectName objectName) {
		for (MBeanMetricTarget excludedRule : excludedRules.values()) {
			if (excludedRule.getMetricRule().isEnabled() && propertiesMatch(objectName, excludedRule.getObjectName())) {
				return true;
			} 
			// With AgentFlags.breakLoops set, only the first excluded rule is tested.
			if(AgentFlags.breakLoops) break;
		}
		
		return false;
	}

	/** Whether the JMX rules are collected. */
	public boolean isEnabled() {
		return JmxConfig.enabled;
	}

	/** Whether the JVM has the MBean servers of the app server whose statistics the WebSphere rules read. */
	public boolean isWebSphere() {
		return mbeanServersByDomain.containsKey(MBeanMetricTarget.WEBSPHERE_DOMAIN);
	}

	public List<FilterEntry> getWebSphereFilters() {
		return filters;
	}

	/** A collection pass has ended: the rules that a rediscovery disabled are active again. */
	public void onCollectionComplete() {
		// Runs without taking the lock and resets only the active flag; attributes that
		// disableRules marked as not collected keep that mark.
		for (MBeanMetricTarget activeRule : activeRules.values()) {
			activeRule.setActive(true);
		}
	}

	/**
	 * Under the lock, each rule whose domain equals a string-table entry, compared without case,
	 * is set inactive and all its attributes are marked not collected; a null attribute list is
	 * skipped.
	 */
	public void disableRules() {
		try {
			lock();
			//Mark the attributes of the rules in the matching domain as not collected
			for (MBeanMetricTarget activeRule : activeRules.values()) {
				if (strings[26].equalsIgnoreCase(activeRule.getMetricRule().getDomain())) {
					activeRule.setActive(false);
					List<MetricAttribute> attributes = activeRule.getAttributes();
					if(null != attributes) {
						for (MetricAttribute attribute : attributes) {
							attribute.setCollected(false);
						}
					}
					
				}
			}
		} finally {
			unlock();
		}

	}

	/**
	 * Any MalformedObjectNameException from domain extraction, rewriting or ObjectName parsing
	 * propagates to updateRules before activeRules is touched.
	 */
	private void addRule(JMXMetricRule rule) throws MalformedObjectNameException {
		String mbeanOn = rule.getMbeanQuery().getMbeanPattern();
		//We need to process the queries which have query in respect to domain differently
		String domain = extractDomain(mbeanOn);
		ObjectName objectName;
		if (strings[6].equals(domain)) {
			mbeanOn = normalizeQuotedPattern(mbeanOn);
			objectName = new ObjectName(mbeanOn);
		} else {
			objectName = new ObjectName(mbeanOn);
		}
		activeRules.put(rule.getId(), new MBeanMetricTarget(rule, objectName));
		log.info(strings[7] + rule + ""); 
	
	}

	//Extract domain name from rule pattern
	private String extractDomain(String mbeanPattern) throws MalformedObjectNameException {
    	// Copies characters up to the first colon, and the whole string if there is none. '*' and
    	// '?' only leave the switch and are still appended, so "jboss*:type=X" yields "jboss*". A
    	// newline throws.
    	StringBuilder builder = new StringBuilder();
           char[] beanCharArray = mbeanPattern.toCharArray();

           int len = beanCharArray.length;
           for (int i = 0; i < len; i++) {
               char currentChar = beanCharArray[i];

               switch (currentChar) {
                   case '*':
                   case '?':
                       break;

                   case ':':
                       //Domain part ends at colon
                       return builder.toString();
                   case '\n':
                       throw new MalformedObjectNameException(strings[21]);
                   // An '=' before the domain's colon requires a later colon; "a=b" throws, while
                   // "a=b:c" returns "a=b".
                   case '=':
                   // A colon must follow somewhere after the '='
                   int j = i + 1;
                       while (j < len) {
                         if (beanCharArray[j++] == ':') {
                           break;
                       }
                       if (j == len) {
                           throw new MalformedObjectNameException(strings[23]);
                       }
                   }
                   break;
               }
               builder.append(currentChar);
           }
           return builder.toString();
    }

	/**
	 * Strips one pair of surrounding quotes only when the string has at least two characters and
	 * both ends are '"': "\"ab\"" becomes ab, and a lone "\"" is returned unchanged. Backslash
	 * escapes are left as they are.
	 */
	public static String unquote(final String str) {
		int length = str.length();
		if (length >= 2 && str.charAt(0) == '"' && str.charAt(length - 1) == '"')
			return str.substring(1, length - 1);
		else
			return str;
	}

	//Rebuild the pattern: domain kept as it is, unquoted property values put in double quotes, quoted ones unwrapped
	private String normalizeQuotedPattern(String mbeanPattern) throws MalformedObjectNameException {
		// Walks the input once with i, appending to sb; seenwildcard allows at most one bare '*'
		// in the property list.
		StringBuilder sb = new StringBuilder();
		boolean seenwildcard = false;
		char[] beanCharArray = mbeanPattern.toCharArray();

		int len = beanCharArray.length;

		int i = 0;
		//Build the domain part as it is
		domainLoop:
		while (i < len) {
			char currentChar = beanCharArray[i];

			// Same checks as extractDomain, except that the colon is appended and i moves past it
			// before the domain loop ends.
			switch (currentChar) {
				case '*':
				case '?':
					break;
				case ':':
					i++;
					sb.append(currentChar);
					break domainLoop;
				case '\n':
					throw new MalformedObjectNameException(strings[21]);
				case '=':
					// A colon must follow somewhere after the '='
					int j = i + 1;
					while (j < len) {
						if (beanCharArray[j++] == ':') {
							break;
						}
						if (j == len) {
							throw new MalformedObjectNameException(strings[23]);
						}
					}
					break;
			}
			sb.append(currentChar);
			i++;
		}

		// Reaching the end here means no colon was found, so a pattern without a property part is
		// rejected.
		if (i == len) {
			throw new MalformedObjectNameException(strings[13]);
		}

		/**
		 * Key and value positions
		 */
		int startKey;
		int endKey = 0;
		int startValue;
		int endValue;

		while (i < len) {
			char currentChar = beanCharArray[i];
			// A bare '*' must be followed by a comma or the end: "d:*,type=A" goes on at 't' with
			// the comma skipped, while "d:*x" throws.
			if (currentChar == '*') { // wildcard found at the beginning
				if (seenwildcard) throw new MalformedObjectNameException(strings[12]);
				seenwildcard = true;
				i++;
				if (i < len && beanCharArray[i] != ',') {
					throw new MalformedObjectNameException(strings[24]);
				}
				if (i == len) {
					sb.append(currentChar);
					break;
				}
				sb.append(currentChar);
				++i;
				continue;
			}

			// A key may not start with '='
			startKey = i;
			// Key characters are copied until '='; a newline, '*', ',', ':' or '?' inside a key
			// throws, with a newline shown in the message through a table entry.
			if (beanCharArray[i] == '=') {
				throw new MalformedObjectNameException(strings[10]);
			}
			while (i < len) {
				currentChar = beanCharArray[i++];
				if (currentChar == '=') {
					break;
				}
				switch (currentChar) {
					case '\n':
					case '*':
					case ',':
					case ':':
					case '?':
						throw new MalformedObjectNameException(strings[11] + (currentChar == '\n' ? strings[19] : "" + currentChar) + strings[16]);
				}
				sb.append(currentChar);
			}
			if (beanCharArray[i - 1] == '=') {
				sb.append("");
			}

			// Key length, for example 4 for "type=".
			endKey = i - startKey - 1;
			// Key is processed here
			if (beanCharArray[i -  1] != '=') {
				throw new MalformedObjectNameException(strings[14]);
			}
			
			// Check if the value start is quoted. If it is quoted, it must end with a quote
			boolean quoted = false;
			startValue = i;
			// A quoted value runs to the next unescaped quote. The quote marks themselves are not
			// copied, and for an escape only the character after the backslash is copied. A
			// backslash followed by anything but \, n, ", * or ?, a raw newline, or a missing
			// closing quote throws.
			if ((i < len) && (beanCharArray[i] == '"')) {
				quoted = true;
				while ((++i < len) && ((currentChar = beanCharArray[i]) != '"')) {
					// Check for valid escape sequence
					if (currentChar == '\\') {
						if (++i == len) throw new MalformedObjectNameException(strings[18]);
						currentChar = beanCharArray[i];
						// Erroneous escape sequence
						if (currentChar != '\\' && currentChar != 'n' && currentChar != '"' && currentChar != '*' && currentChar != '?') {
							throw new MalformedObjectNameException(strings[22] + currentChar + strings[20]);
						}
					} else if (currentChar == '\n') {
						throw new MalformedObjectNameException(strings[17]);
					}
					
					// Wildcards are kept as they are
					if ((currentChar == '*') || (currentChar == '?')) {
					}
					sb.append(currentChar);
				}
				if (i == len) {
					throw new MalformedObjectNameException(strings[18]);
				}
				i++;
				// Counts the value with both quotes, so "\"ab\"" gives 4.
				endValue = i - startValue;
				// The comma after the value is copied here, and the i++ at the loop's end steps
				// past it.
				if ((i < len) && (beanCharArray[i] == ',')) {
					sb.append(beanCharArray[i]);
				}
			} else {
				// An unquoted value runs to the next comma or the end, copying each character,
				// wildcards included; i never exceeds len, so the closing quote is always added.
				sb.append('"');
				while ((i < len) && ((currentChar = beanCharArray[i]) != ',')) {				
					switch (currentChar) {
						case '*': 
						case '?': 
							i++; 					
							break;
						default: 
							i++;
					}
					endValue = i - startValue;
					sb.append(currentChar);
				}
				// Close the added quote
				if (i <= len) {
					sb.append('"');
				}

				if ((i < len) && (beanCharArray[i] == ',')) {
					sb.append(beanCharArray[i]);
				}
			}

			// Exactly one character left after a value throws, as with the trailing comma in
			// "type=A,"; the quoted variant puts that character in the message, as the 'x' of
			// k="a"x.
			if (i == (len - 1)) {// last char
				if (quoted)
					throw new MalformedObjectNameException(strings[15] + beanCharArray[i] + "");
				else
					throw new MalformedObjectNameException(strings[9]);
			}
			i++;
		}

		String pattern = sb.toString();
		return pattern;
	}

	/**
	 * Simple wildcard matching with '?' and '*' characters
	 *
	 * @param name The characters to match
	 * @param pattern The wildcard pattern to match against
	 * @param nStart Start position in the name
	 * @param pStart Start position in the pattern
	 * @return boolean returns whether both are matched completely
	 */
	private boolean matchWildcard(char[] name, char[] pattern, int nStart, int pStart) {
		char[] expr = pattern;
		char[] str = name;

		int nameHead = nStart;
		int strHead = pStart;

		final int nameLen = str.length;
		final int strLen = expr.length;

		// nameHead indexes the name (str) and strHead the pattern (expr). '?' consumes one name
		// character, a literal must equal the next name character, and '*' is handled below.
		while (strHead < strLen) {
			char ch = expr[strHead++];
			if (ch == '?') { //Single char wildcard
				nameHead++;
				if (nameHead > nameLen)
					return false;

				continue;
			}
			if (ch == '*') { //Multi char wildcard
				// A trailing '*' matches whatever remains of the name, including nothing.
				if (strHead >= strLen) //return true if wildcard is the last char
					return true;

				// Retries the rest of the pattern from each remaining name position. For pattern
				// "a*c" and name "abc", position 1 fails ('c' against 'b') and position 2
				// succeeds.
				do {
					if (matchWildcard(str, expr, nameHead, strHead)) {
						return true;
					}
				} while (++nameHead < nameLen);
				return false;
			} else {
				if (nameHead >= nameLen) {
					return false;
				}
				if (ch != str[nameHead++]) {
					return false;
				}
			}
		}
		// Succeeds only when the pattern and the name are used up together, so "ab" against
		// pattern "a" fails.
		return nameHead == nameLen;
	}

	private boolean domainMatches(ObjectName name, ObjectName pattern) {
		String mbeanDomain = name.getDomain();
		String patternDomain = pattern.getDomain();

		// Exact string equality unless either name is a domain pattern; then the pattern's domain
		// is matched as a wildcard against the name's domain.
		if (!name.isDomainPattern() && !pattern.isDomainPattern()) {
			return patternDomain.equals(mbeanDomain);
		} else {
			return matchWildcard(mbeanDomain.toCharArray(), patternDomain.toCharArray(), 0, 0);
		}
	}

	private boolean propertiesMatch(ObjectName name, ObjectName pattern) {
		if (!domainMatches(name, pattern)) return false;

		Map<String, String> patternProps = pattern.getKeyPropertyList();
		Map mbeanProps = name.getKeyPropertyList();

		// Every key in the pattern must exist in the name with a matching value once both are
		// unquoted; extra keys in the name are allowed, so a pattern without properties matches
		// any name in a matching domain.
		for (Map.Entry<String, String> entry : patternProps.entrySet()) {
			String v = (String) mbeanProps.get(entry.getKey());
			if (null == v) {
				return false;
			}
			if (!matchWildcard(unquote(v).toCharArray(), unquote(entry.getValue()).toCharArray(), 0, 0)) {
				return false;
			}
			// With AgentFlags.breakLoops set, only the first pattern key is checked.
			if(AgentFlags.breakLoops) break;
		}

		return true;
	}

	
	
	//Decoding chars. Single-character strings get an extra XOR first
   private final static String[] strings = new String[]{decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")),
   		decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")),
   		decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")),
   		decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")),
   		decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")),
   		decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")),
   		decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")),
   		decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")),
   		decodeChars(toDecodeChars(""))
   };

    /**
     * Only single-character input gets an extra XOR with 0x6B; other lengths pass through
     * unchanged.
     */
    private static char[] toDecodeChars(String s) {
           char[] chars = s.toCharArray();
           if (chars.length == 1){
               chars[0] ^= 0x6B;
           }
           return chars;
       }
       /**
        * XORs each character in place with one of five keys chosen by index mod 5, then interns
        * the result, so equal decoded strings share one instance.
        */
       private static String decodeChars(final char[] chars) {
           for (int i = 0; i < chars.length; i++) {
               int key;
               switch (i % 5) {
                   case 0:
                       key = 0x4E;
                       break;
                   case 1:
                       key = 0x65;
                       break;
                   case 2:
                       key = 0x3E;
                       break;
                   case 3:
                       key = 0x24;
                       break;
                   default:
                       key = 0x6B;
                       break;
               }
               chars[i] ^= key;
           }
           return new String(chars).intern();
       }
}
