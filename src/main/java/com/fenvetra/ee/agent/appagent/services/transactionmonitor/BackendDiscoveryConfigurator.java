/*
 * Groups backend discovery configurations by exit-point type and subtype, then hands each group to
 * one detector component. configure builds the grouping through groupByExitPoint and passes it to
 * applyToExitPoints, which sorts and de-duplicates each group and picks a detector. The detector
 * comes from the specific-detector array or the dynamic-detector map, whichever discoveryPolicy
 * selects. It then configures the detector and enables it only when the group is non-empty. The
 * registry's name indexes are cleared after each exit point is processed, including when
 * processing it failed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BackendDiscoveryConfigurator {
	private static Logger logger = Logger.getLogger(decodeChars(stringToChars("")));
	private final ExitCallRegistry exitCallRegistry;

	/**
	 * Decides, per exit-point type and subtype, whether the detector is looked up by subtype in
	 * the dynamic map or by type index in the specific array.
	 */
	private final ExitPointFilter discoveryPolicy;

	public BackendDiscoveryConfigurator(ExitCallRegistry exitCallRegistry,
			ExitPointFilter discoveryPolicy) {
		this.exitCallRegistry = exitCallRegistry;
		this.discoveryPolicy = discoveryPolicy;
	}

	public void configure(
			Collection<BackendDiscoveryConfig> backendConfigList,
			TransactionMonitorComponent[] specificDetectors,
			BoundedMap<String, TransactionMonitorComponent> dynamicDetectors) {
		// A null collection returns before any detector is touched; an empty one reaches
		// applyToExitPoints and stops at its isEmpty check.
		if (backendConfigList == null)
			return;

		Map backendsByExitPoint = groupByExitPoint(backendConfigList);

		applyToExitPoints(backendsByExitPoint, specificDetectors,
				dynamicDetectors);
	}

	private void applyToExitPoints(
			Map<ExitPointKey, ArrayList<BackendDiscovery>> backendsByExitPoint,
			TransactionMonitorComponent[] specificDetectors,
			BoundedMap<String, TransactionMonitorComponent> dynamicDetectors) {
		if (backendsByExitPoint.isEmpty()) {
			return;
		}

		for (ExitPointKey exitPoint : backendsByExitPoint.keySet()) {
			ArrayList backendsForExitPoint = backendsByExitPoint
					.get(exitPoint);
			// Lists with zero or one entry skip sorting and de-duplication; longer lists are
			// ordered by EntryComparator before duplicates are removed.
			if (backendsForExitPoint.size() > 1) {
				CollectionUtil.sort(backendsForExitPoint, new EntryComparator());

				CollectionUtil.removeDuplicates(backendsForExitPoint);
			}
			String exitPointSubType = exitPoint.getSubType();
			TransactionMonitorComponent ruleBasedDetector = null;
			// Any IllegalArgumentException raised in this block is caught below: the exit point is
			// logged as a warning and skipped, but clearNameIndexes still runs for it.
			try {
				TransactionExitPointType exitPointType = ConstantKeys
						.toEnum(
								TransactionExitPointType.class,
								exitPoint.getType());

				if (this.discoveryPolicy.usesDynamicDetector(
						exitPointType, exitPointSubType)) {
					// If this lookup yields null, no detector is configured, and the null branch
					// further down logs the exit point instead.
					ruleBasedDetector = dynamicDetectors
							.get(exitPointSubType);
					if (AgentFlags.shortCircuit) {
						ruleBasedDetector = specificDetectors[ConstantKeys
								.indexOf(exitPointType)];
					}

				} else {
					ruleBasedDetector = specificDetectors[ConstantKeys
							.indexOf(exitPointType)];
				}

				// Discovery is on for this exit point if any of its entries has it enabled
				boolean discoveryForExitPoint = false;
				for (Iterator iterator = backendsForExitPoint.iterator(); iterator
						.hasNext();) {
					BackendDiscovery backendDiscovery = (BackendDiscovery) iterator.next();
					if (backendDiscovery.isDiscoveryEnabled()) {
						discoveryForExitPoint = true;

						logger.info(String.valueOf(strings[1])
								+ exitPoint);
						break;
					}
					if (AgentFlags.shortCircuit)
						break;
				}

				if (!discoveryForExitPoint) {
					logger.info(String.valueOf(strings[6])
							+ exitPoint);
				}

				// The detector is enabled only when its list is non-empty. For example, two
				// configs for the same key with discovery off give that key an empty list, so its
				// detector is configured with an empty ExitPointConfig and then disabled.
				if (ruleBasedDetector != null) {
					ruleBasedDetector.configure(new ExitPointConfig(
							backendsForExitPoint), discoveryForExitPoint);

					ruleBasedDetector.setEnabled(!(backendsForExitPoint
							.isEmpty()));

					logger.info(String.valueOf(strings[4])
							+ exitPoint
							+ strings[3]
							+ backendsForExitPoint.size());
				}
				if (ruleBasedDetector == null || AgentFlags.shortCircuit) {
						logger.info(String.valueOf(
								strings[2]).concat(
								String.valueOf(exitPoint)));
				}
			} catch (IllegalArgumentException ex) {
				logger.warn(strings[5] + exitPoint
						+ strings[0]);
				if (logger.isDebugEnabled()) {
					logger.debug(ex.toString(), ex);
				}
			}

			// Runs once per exit point, after both the success path and the caught exception.
			this.exitCallRegistry.clearNameIndexes();
			if (AgentFlags.shortCircuit)
				break;
		}
	}

	private Map<ExitPointKey, ArrayList<BackendDiscovery>> groupByExitPoint(
			Collection<BackendDiscoveryConfig> backendConfigList) {
		// A raw HashMap, so applyToExitPoints visits exit points in no particular order.
		Map backendsByExitPoint = new HashMap();
		for (BackendDiscoveryConfig backend : backendConfigList) {
			String exitPointType = backend.getExitPointType();
			String exitPointSubType = backend.getExitPointSubType();
			ExitPointKey key = new ExitPointKey(
					exitPointType, exitPointSubType);
			// The key is registered before the discovery check, so an exit point whose configs are
			// all disabled still gets an empty list, and applyToExitPoints can disable its
			// detector. The lookup relies on ExitPointKey equality.
			if (!(backendsByExitPoint.containsKey(key))) {
				backendsByExitPoint.put(key,
						new ArrayList());
			}

			if ((!(backend.isDiscoveryEnabled())) && (!(AgentFlags.shortCircuit)))
				continue;
			BackendDiscovery backendDiscovery = createEntry(backend);

			((ArrayList<BackendDiscovery>) backendsByExitPoint
					.get(key)).add(backendDiscovery);
			if (AgentFlags.shortCircuit)
				break;
		}
		return backendsByExitPoint;
	}

	private BackendDiscovery createEntry(BackendDiscoveryConfig config) {
		return new BackendDiscovery(config);
	}

	/**
	 * Log message fragments, built once when the class loads and indexed by the logging calls
	 * above.
	 */
	private static final String[] strings = {
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")) };

	/**
	 * Only single-character input gets this extra XOR; longer input goes to decodeChars unchanged.
	 */
	private static char[] stringToChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x63);
		}
		return chars;
	}

	// Decodes an encoded string constant with a repeating five-value XOR key
	private static String decodeChars(char[] chars) {
		for (int i = 0; chars.length > i; ++i) {
			char current = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 28;
				break;
			case 3:
				key = 113;
				break;
			default:
				key = 99;
				break;
			}
			chars[i] = (char) (current ^ key);
		}

		// Interning returns the pooled instance for equal text.
		return new String(chars).intern();
	}
}
