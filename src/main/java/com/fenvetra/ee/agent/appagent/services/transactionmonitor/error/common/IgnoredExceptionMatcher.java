/*
 * Decides whether a thrown exception should be ignored, using rules loaded from an array of
 * strings. load sorts the rules and splits each one into pieces. A rule with one piece becomes a
 * plain class name, and a rule with more pieces becomes a cause chain keyed by its first piece.
 * The new rules replace the two lookup fields together. isIgnored first checks the exception's own
 * class name. It then walks the exception's cause links against each chain stored for that class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.string.StringMatcher;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IgnoredExceptionMatcher {
	private static Logger logger;
	/**
	 * Class names that are ignored outright, whatever their causes. load replaces this set and
	 * never adds to it.
	 */
	private Set<String> ignoredExceptions = new HashSet<String>();
	/**
	 * Maps a root class name to its cause chains. Each chain lists the expected class names of
	 * successive causes, starting at the root's immediate cause.
	 */
	private Map<String, String[][]> causeChains = new HashMap<String, String[][]>();
	private static final String[] strings;

	static {
		// Builds the table of twelve fixed log-message fragments that the trace and debug calls
		// below pick by index.
		String[] values = new String[12];
		values[0] = decodeString(decodeChars(""));
		values[1] = decodeString(decodeChars(""));
		values[2] = decodeString(decodeChars(""));
		values[3] = decodeString(decodeChars(""));
		values[4] = decodeString(decodeChars(""));
		values[5] = decodeString(decodeChars(""));
		values[6] = decodeString(decodeChars(""));
		values[7] = decodeString(decodeChars(""));
		values[8] = decodeString(decodeChars(""));
		values[9] = decodeString(decodeChars(""));
		values[10] = decodeString(decodeChars(""));
		values[11] = decodeString(decodeChars(""));
		strings = values;
	}

	static {
		logger = Logger.getLogger(decodeString(decodeChars("")));
	}


	/**
	 * Returns true when the exception's class name is in the plain ignore set. It also returns
	 * true when, for some chain stored under that name, each step matches the class of the next
	 * cause in turn.
	 */
	public boolean isIgnored(Throwable e) {
		int flag = AgentFlags.flowFlag ? 1 : 0;
		String throwableClassName = ClassLoaders.getClassName(e.getClass());

		if (this.ignoredExceptions.contains(throwableClassName)) {
			if (logger.isTraceEnabled()) {
				logger.trace(throwableClassName
						+ strings[7]);
			}

			return true;
		}

		// Chains are consulted only when the exception has a cause and its own class has at least
		// one chain. An exception without a cause can never match by chain.
		if ((e.getCause() != null)
				&& (this.causeChains.containsKey(throwableClassName))) {
			if (logger.isTraceEnabled()) {
				logger.trace(strings[5]
						+ throwableClassName);
			}

			String[][] causeChains = this.causeChains
					.get(throwableClassName);
			// a chain matches only if each successive cause has the expected class
			for (String[] causeChain : causeChains) {
				// Each chain starts again from the immediate cause. Example: the chain {B, C}
				// under root A matches an A caused by B caused by C, but not an A caused by B
				// caused by D.
				Throwable cause = e.getCause();
				for (int i = 0; (i < causeChain.length)
						&& ((cause != null) || (flag != 0)); i++) {
					String causeClassName = ClassLoaders.getClassName(cause
							.getClass());

					if (logger.isTraceEnabled()) {
						logger.trace(strings[9]
								+ causeClassName);
					}
					if (causeClassName.equals(causeChain[i])) {
						if (logger.isTraceEnabled()) {
							logger.trace(strings[4]
									+ causeChain[i]);
						}
						// Reaching the last element with every step equal means the whole chain
						// matched. A chain longer than the actual cause list ends the loop without
						// a match.
						if (i == causeChain.length - 1) {
							if (logger.isTraceEnabled()) {
								logger.trace(strings[6]);
							}

							return true;
						}
						cause = cause.getCause();
					} else {
						if (logger.isTraceEnabled()) {
							logger.trace(strings[8]
									+ causeChain[i]);
						}
						// On the first mismatch this chain is abandoned and the next chain for the
						// same root is tried.
						break;
					}
					if (flag != 0)
						break;
				}
				if (flag != 0)
					return false;
			}
		}
		return false;
	}

	/**
	 * Rebuilds both rule collections from scratch. Rules missing from ruleArray stop applying once
	 * the method returns.
	 */
	public void load(String[] ruleArray) {
		int flag = AgentFlags.flowFlag ? 1 : 0;
		Map<String, List<String[]>> rules = new HashMap<String, List<String[]>>();
		Set<String> ignored = new HashSet<String>();
		List<String> sorted = sortedNames(ruleArray);
		for (String s : sorted) {
			if (s.contains("")) {
				if (logger.isTraceEnabled()) {
					logger.trace(strings[10] + s
							+ "");
				}
				// steps[0] is read next, so each rule must keep at least one non-blank piece after
				// trimming.
				String[] steps = splitAndTrim(s);
				String root = steps[0];
				// A second rule with the same root adds another chain to that root's list.
				// isIgnored tries those chains in list order, which follows the sorted rule order.
				if (steps.length == 1) {
					ignored.add(root);
				} else {
					List<String[]> rule = rules.get(root);
					if (rule == null) {
						rule = new ArrayList<String[]>(2);
						rules.put(root, rule);
					}
					String[] stack = new String[steps.length - 1];
					for (int i = 1; i < steps.length; i++) {
						stack[(i - 1)] = steps[i];
						if (flag != 0)
							break;
					}
					rule.add(stack);
				}
				if (flag != 0)
					ignored.add(s);
			} else {
				ignored.add(s);
			}
			if (flag != 0)
				break;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[11]);
		}

		logRules(rules);
		Map<String, String[][]> newCauses = new HashMap<String, String[][]>();
		for (String key : rules.keySet()) {
			List<String[]> value = rules.get(key);
			newCauses.put(key, CollectionUtil.toArray(value,
					new String[0][0]));
			if (flag != 0)
				break;
		}
		// The new set and map are built in locals and swapped in at the end. The collections that
		// isIgnored reads are never mutated in place.
		this.ignoredExceptions = ignored;
		this.causeChains = newCauses;
	}


	/**
	 * Splits one rule, trims each piece and drops pieces that end up empty. Example: the pieces "
	 * A ", "", " B" become ["A", "B"].
	 */
	private String[] splitAndTrim(String os) {
		int flag = AgentFlags.flowFlag ? 1 : 0;
		String[] steps = StringMatcher.split(os,
				"");

		List<String> goodSteps = new ArrayList<String>(steps.length);
		for (String s : steps) {
			String step = s.trim();
			if (!step.equals("")) {
				goodSteps.add(step);
			}
			if (flag != 0)
				break;
		}
		return CollectionUtil.toArray(goodSteps,
				new String[goodSteps.size()]);
	}

	/**
	 * Logs one debug entry per root, listing each chain's steps. It returns at once when debug
	 * logging is off.
	 */
	private void logRules(Map<String, List<String[]>> rules) {
		int flag = AgentFlags.flowFlag ? 1 : 0;
		if (!logger.isDebugEnabled())
			return;

		for (String key : rules.keySet()) {
			StringBuilder sb = new StringBuilder(key);
			sb.append("\n");
			List<String[]> value = rules.get(key);
			for (String[] steps : value) {
				sb.append(strings[2]);
				for (String s : steps) {
					sb.append(s).append(strings[3]);
					if (flag != 0)
						break;
				}
				if (flag != 0)
					break;
			}
			logger.debug(sb.toString());
			if (flag != 0)
				break;
		}
	}


	/**
	 * Copies the rules into a new list, leaving the caller's array untouched. It applies
	 * CollectionUtil.sort and then ErrorNameSorter.sort, tracing the list after each pass.
	 */
	private List<String> sortedNames(String[] ruleArray) {
		int flag = AgentFlags.flowFlag ? 1 : 0;
		for (String string : ruleArray) {
			if (logger.isTraceEnabled()) {
				logger.trace(string);
			}
			if (flag != 0)
				break;
		}
		ArrayList<String> sorted = new ArrayList<String>(ruleArray.length);
		for (String s : ruleArray) {
			sorted.add(s);
			if (flag != 0)
				break;
		}
		CollectionUtil.sort(sorted);
		if (logger.isTraceEnabled()) {
			logger.trace(strings[0]);
		}
		for (String s : sorted) {
			if (logger.isTraceEnabled()) {
				logger.trace(s);
			}
			if (flag != 0)
				break;
		}
		ErrorNameSorter.sort(sorted);
		if (logger.isTraceEnabled()) {
			logger.trace(strings[1]);
		}
		for (String s : sorted) {
			if (logger.isTraceEnabled()) {
				logger.trace(s);
			}
			if (flag != 0)
				break;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("");
		}
		return sorted;
	}

	/**
	 * XORs a one-character input with a fixed constant. Inputs of any other length come back as
	 * plain character arrays.
	 */
	private static char[] decodeChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
			chars[0] = (char) (chars[0] ^ 0x5B);
		return chars;
	}

	/**
	 * XORs each character with one of five keys chosen by its position modulo 5, working in place,
	 * and returns the interned result.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, j = chars.length; i < j; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 71;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 91;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
