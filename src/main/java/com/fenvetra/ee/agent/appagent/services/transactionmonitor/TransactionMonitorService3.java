/*
 * Maintains two instrumentation sessions for transaction monitoring. The primary session holds the
 * interceptor bindings from a TransactionConfig, and the secondary holds fixed callback, base and
 * monitor bindings. XML arrives through applyConfig and is parked in pendingXmlConfig until attach
 * parses it with parseConfig and applies it through refresh. Property changes add class or method
 * patterns, re-apply the bindings and schedule a reload, while observer updates push new
 * SQL-length and node limits into the settings holder that the parsed bindings share. Either
 * initialize or attach must run first, because they create both sessions that refresh,
 * registerInterceptors and stop use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionSettingsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.CustomMatchPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.DefaultCustomMatchPointInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.DomPrinter;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class TransactionMonitorService3 implements TransactionReporter, ServicePropertyListener, Observer {

	private static final Logger LOGGER;
	private static final String baseMethodName;
	private static final String monitorMethodName;
	/**
	 * Created anew in initialize and attach before refresh runs on it; it holds only the bindings
	 * taken from config, so every applyDefinitions call rebuilds its contents between begin and
	 * commit.
	 */
	private InstrumentationSession primaryInterceptorSet;
	/**
	 * Holds the fixed bindings from registerDefaultRules and registerCustomRules, and is created
	 * after the primary session has been refreshed in both initialize and attach.
	 */
	private InstrumentationSession secondaryInterceptorSet;
	/**
	 * Set by parseXmlConfig and consumed by applyPendingConfig, which clears it, so each received
	 * document is parsed at most once.
	 */
	private Element pendingXmlConfig;
	private TransactionConfig config;
	private AgentContext runtimeContext;
	/**
	 * Kept from attach and passed as the enabled argument when applyPendingConfig builds the
	 * TransactionConfig.
	 */
	private boolean reloadFlag;
	private boolean initialized;
	/**
	 * A single holder that is handed to every binding parseConfig creates, and update() mutates it
	 * in place, so those bindings see new limits without a new config being parsed.
	 */
	private final TransactionSettingsHolder transactionSettings;
	private static final String[] strings;

	static {
		String[] ss = new String[40];
		baseMethodName = decode(toChars(""));
		monitorMethodName = decode(toChars(""));
		ss[0] = decode(toChars(""));
		ss[1] = decode(toChars(""));
		ss[2] = decode(toChars(""));
		ss[3] = decode(toChars(""));
		ss[4] = decode(toChars(""));
		ss[5] = decode(toChars(""));
		ss[6] = decode(toChars(""));
		ss[7] = decode(toChars(""));
		ss[8] = decode(toChars(""));
		ss[9] = decode(toChars(""));
		ss[10] = decode(toChars(""));
		ss[11] = decode(toChars(""));
		ss[12] = decode(toChars(""));
		ss[13] = decode(toChars(""));
		ss[14] = decode(toChars(""));
		ss[15] = decode(toChars(""));
		ss[16] = decode(toChars(""));
		ss[17] = decode(toChars(""));
		ss[18] = decode(toChars(""));
		ss[19] = decode(toChars(""));
		ss[20] = decode(toChars(""));
		ss[21] = decode(toChars(""));
		ss[22] = decode(toChars(""));
		ss[23] = decode(toChars(""));
		ss[24] = decode(toChars(""));
		ss[25] = decode(toChars(""));
		ss[26] = decode(toChars(""));
		ss[27] = decode(toChars(""));
		ss[28] = decode(toChars(""));
		ss[29] = decode(toChars(""));
		ss[30] = decode(toChars(""));
		ss[31] = decode(toChars(""));
		ss[32] = decode(toChars(""));
		ss[33] = decode(toChars(""));
		ss[34] = decode(toChars(""));
		ss[35] = decode(toChars(""));
		ss[36] = decode(toChars(""));
		ss[37] = decode(toChars(""));
		ss[38] = decode(toChars(""));
		ss[39] = decode(toChars(""));
		strings = ss;
		LOGGER = Logger.getLogger(decode(toChars("")));
	}

	/**
	 * Registers one instance of each of the four interceptor classes with the fast registry, since
	 * the bindings built later refer to these interceptors only by their Class objects. The
	 * settings holder starts with the agent service's current limits.
	 */
	public TransactionMonitorService3() {
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
		new BaseInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
		new TransactionMonitorInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
		new SynapseCallbackIdentifier());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
		new SynapseCallbackInterceptor());
		transactionSettings = new TransactionSettingsHolder(
				TransactionMonitorAgentService.getMaxSqlLength(),
				TransactionMonitorAgentService.getMaxNodes());
	}

	/**
	 * Only subscribes this service to change notifications, which later arrive in update(); both
	 * arguments are left unused.
	 */
	public void configure(AgentConfigData config, IConfigManager serviceContext) {
		TransactionMonitorAgentService.addChangeObserver(this);
	}

	@Override
	public void update(Observable arg0, Object arg) {
		this.transactionSettings.setMaxSqlLength(TransactionMonitorAgentService.getMaxSqlLength());
		this.transactionSettings.setMaxNodes(TransactionMonitorAgentService.getMaxNodes());
	}

	public TransactionConfig getConfig() {
		return config;
	}

	/**
	 * Logs one line per name, and an empty collection logs nothing.
	 */
	public void reportTransactions(Collection<String> transactionNames) {
		for (String name : transactionNames) {
			LOGGER.info("Business transaction reconciled with the controller: " + name);
		}
	}

	/**
	 * Uses the given config directly, with no XML parsing. The primary session is created and
	 * filled by refresh before the secondary session gets the fixed rules. If the kernel is
	 * disabled at this point, refresh adds nothing and only the fixed rules are installed.
	 */
	public void initialize(TransactionConfig config, AgentContext context) {
		this.config = config;
		this.runtimeContext = context;
		primaryInterceptorSet = new InstrumentationSession(LOGGER, context);
		refresh();
		secondaryInterceptorSet = new InstrumentationSession(LOGGER, context);
		registerInterceptors();
	}

	/**
	 * Replaces the primary session and, when XML is waiting, parses and applies it. If nothing is
	 * waiting, it logs strings[15] as an error, and the existing config is not applied to the new
	 * primary session here. The secondary session is rebuilt last in both cases.
	 */
	public void attach(AgentContext IRuntimeContext, boolean forceReload) {
		this.runtimeContext = IRuntimeContext;
		this.reloadFlag = forceReload;
		primaryInterceptorSet = new InstrumentationSession(LOGGER, runtimeContext);
		if (pendingXmlConfig != null) {

			applyPendingConfig();

			if (AgentFlags.controlFlag) {
				LOGGER.error(strings[15]);
			}
		} else {
			LOGGER.error(strings[15]);
		}

		secondaryInterceptorSet = new InstrumentationSession(LOGGER, runtimeContext);
		registerInterceptors();
	}

	/**
	 * Replaces config wholesale rather than merging into it. The pending element is cleared before
	 * refresh, so a failing refresh cannot cause the same document to be parsed twice.
	 */
	void applyPendingConfig() {
		if (pendingXmlConfig != null) {
			config = parseConfig(pendingXmlConfig, reloadFlag);
			pendingXmlConfig = null;
			refresh();
		}
	}

	public void refresh() {
		applyDefinitions(false);
	}

	/**
	 * Returns with no change when config is null, or when the kernel is disabled and bypassPaused
	 * is false. An inactive config still goes through begin and commit, with no bindings added. An
	 * InstrumentationException is logged and not rethrown, so callers cannot tell that the apply
	 * failed.
	 */
	public void applyDefinitions(boolean bypassPaused) {
		if (config == null || (!bypassPaused && AgentKernel.getInstance().isDisabled())) {
			return;
		}

		try {

			primaryInterceptorSet.begin();

			if (config.isActive()) {
				Iterator iterator = config.getEntries().iterator();
				while (iterator.hasNext()) {
					InterceptorBinding binding = (InterceptorBinding) iterator.next();

					LOGGER.info(strings[6] + binding);
					primaryInterceptorSet.addBinding(binding);

					if (AgentFlags.controlFlag) {
						break;
					}
				}
			}

			primaryInterceptorSet.commit();
		} catch (InstrumentationException t) {
			t.log(
			LOGGER,

			getClass().getSimpleName()
					+ strings[5]);
		}
	}

	/**
	 * Both rule groups are added inside one begin/commit pair, so a failure is logged once with
	 * the strings[39] suffix and none of the fixed rules are committed by this call.
	 */
	private void registerInterceptors() {
		try {
			secondaryInterceptorSet.begin();
			registerDefaultRules();
			registerCustomRules();
			secondaryInterceptorSet.commit();
		}

		catch (InstrumentationException t) {

			t.log(
			LOGGER,

			getClass().getSimpleName()
					+ strings[39]);
		}
	}

	/**
	 * One ExitCallDefinition with node count 4 and custom naming off is shared by both bindings,
	 * so getNameOrDefault names these transactions through CustomActivityHelper.resolveClassName.
	 * The two class rules use the same first argument and differ only in the EQUALS string each
	 * one matches.
	 */
	private void registerDefaultRules() {

		ExitCallDefinition rawDef = new ExitCallDefinition();
		rawDef.setLabel(strings[2]);
		rawDef.setNodeCount(4);
		rawDef.setCustomNaming(false);
		rawDef.setMatchedNameRef((MatchedNameRef) null);

		ClassMatchRule callbackIdentifierclassRule = new ClassMatchRule(
				strings[1],
				new StringMatch(StringMatchType.EQUALS, strings[3]));

		InterceptorBinding synapseCallbackIdentifierBinding = new InterceptorBinding(
				callbackIdentifierclassRule, SynapseCallbackIdentifier.class);

		synapseCallbackIdentifierBinding.setDefinition(rawDef);
		secondaryInterceptorSet
				.addBinding(synapseCallbackIdentifierBinding);

		ClassMatchRule asyncCallbackclassRule = new ClassMatchRule(
				strings[1],
				new StringMatch(StringMatchType.EQUALS, strings[0]));

		InterceptorBinding synapseCallbackBinding = new InterceptorBinding(
				asyncCallbackclassRule, SynapseCallbackInterceptor.class);
		synapseCallbackBinding.setDefinition(rawDef);
		secondaryInterceptorSet.addBinding(synapseCallbackBinding);
	}

	/**
	 * Same shape as registerDefaultRules. BaseInterceptor is bound to a rule matching
	 * baseMethodName and TransactionMonitorInterceptor to one matching monitorMethodName, and both
	 * share a definition labelled strings[8].
	 */
	private void registerCustomRules() {

		ExitCallDefinition rawDef = new ExitCallDefinition();
		rawDef.setLabel(strings[8]);
		rawDef.setNodeCount(4);
		rawDef.setCustomNaming(false);
		rawDef.setMatchedNameRef((MatchedNameRef) null);

		ClassMatchRule baseIncallbackclassRule = new ClassMatchRule(
				strings[9], new StringMatch(
						StringMatchType.EQUALS, baseMethodName));

		InterceptorBinding baseInExitBinding = new InterceptorBinding(
				baseIncallbackclassRule, BaseInterceptor.class);
		baseInExitBinding.setDefinition(rawDef);
		secondaryInterceptorSet.addBinding(baseInExitBinding);

		ClassMatchRule baseOutcallbackclassRule = new ClassMatchRule(
				strings[9], new StringMatch(
						StringMatchType.EQUALS, monitorMethodName));

		InterceptorBinding outExitBinding = new InterceptorBinding(
				baseOutcallbackclassRule, TransactionMonitorInterceptor.class);
		outExitBinding.setDefinition(rawDef);
		secondaryInterceptorSet.addBinding(outExitBinding);
	}

	/**
	 * Null data or a null source is ignored. Even a valid source is only stored here and does not
	 * take effect until attach calls applyPendingConfig.
	 */
	public void applyConfig(AgentConfigData configData) {
		if (configData != null && (configData.getConfigSource() != null)) {
			parseXmlConfig(
					configData.getConfigSource());
		}
	}

	/**
	 * Sources of any type other than XML are ignored and leave any earlier pending element in
	 * place. Only the child element named by strings[16] is kept.
	 */
	void parseXmlConfig(final ConfigDataSource configDataSource) {
		if (configDataSource.getType() == ServiceConfigDataTypes.XML) {
			pendingXmlConfig = XmlUtil.getChildElement((Element) configDataSource
					.getData(), strings[16]);
		}
	}

	/**
	 * Schedules an InterceptorStateFactory for this service with zero delay, so the reload runs as
	 * soon as the scheduler picks it up rather than on this thread.
	 */
	private void scheduleReload() {

		LOGGER.info(strings[7]);

		AgentConfiguration.getInstance().schedule(new InterceptorStateFactory(this), 0L,
				AgentTimeUnit.SECONDS);
	}

	/**
	 * Each element from splitToList becomes a STARTSWITH match and is added to the live config,
	 * which must already be set or the add call throws. refresh re-applies the bindings at once,
	 * and a reload is then scheduled unless the kernel is disabled. A property matching neither
	 * name changes nothing.
	 */
	public void servicePropertyChanged(String arg0, String propertyName,
			String newValue) {

		LOGGER.info(strings[14] + propertyName
				+ strings[10] + newValue
				+ strings[13] + AgentKernel.getInstance().isDisabled());

		boolean scheduleReload = false;

		List<String> values;
		if ((propertyName.equals(strings[11]))) {
			values = StringUtils.splitToList(newValue);
			List tmpList = new ArrayList<>(values.size());
			for (String s : values) {
				StringMatch newObj = new StringMatch(StringMatchType.STARTSWITH, s);

				tmpList.add(newObj);

				if (AgentFlags.controlFlag) {
					break;
				}
			}
			// The patterns are added to the existing config, so repeated changes accumulate
			// entries rather than replacing earlier ones.
			config.addClassPatterns(tmpList);
			refresh();
			scheduleReload = true;
		}
		// only checked when the first property did not match
		if ((!scheduleReload || AgentFlags.controlFlag)
				&& (propertyName.equals(strings[12]))) {
			values = StringUtils.splitToList(newValue);
			List tmpList = new ArrayList<>(values.size());
			for (String s : values) {
				StringMatch newObj = new StringMatch(StringMatchType.STARTSWITH, s);

				tmpList.add(newObj);

				if (AgentFlags.controlFlag) {
					break;
				}
			}
			config.addMethodPatterns(tmpList);
			refresh();
			scheduleReload = true;
		}


		if (scheduleReload && !AgentKernel.getInstance().isDisabled()) {
			scheduleReload();
		}
	}

	/**
	 * Builds the class filter list and the exit-call matcher list from three groups of child
	 * elements before creating the TransactionConfig. Then each instrumentation element adds two
	 * bindings to it, or none if that entry is incomplete or its matcher type is unknown.
	 */
	TransactionConfig parseConfig(final Element elmConfig, boolean enabled) {
		List transactionClassFilters = new ArrayList<>();
		List exitCallMatchers = new ArrayList<>();

		// Each filter entry reads its match string from the strings[17] attribute and its match
		// type from the strings[26] attribute, and this layout is shared by all three filter
		// groups.
		List<Element> excludeTagEntries = (List<Element>) (List) XmlUtil.getChildElements(elmConfig,
				strings[29]);
		for (Element e : excludeTagEntries) {
			Map attribs = XmlUtil.getAttributes(e);
			String matchStr = (String) attribs
					.get(strings[17]);
			if (StringUtils
					.contentEquals(matchStr,
							(CharSequence) (""))) {
				// Only a warning is logged, and the entry is still added to the class filters
				// below.
				LOGGER.warn(strings[30] + matchStr);
			}
			transactionClassFilters.add(
					new StringMatch(StringMatchType.valueOf((String) attribs
							.get(strings[26])), matchStr));

			if (AgentFlags.controlFlag) {
				break;
			}
		}

		// The variable is reused, and this second group of entries goes into exitCallMatchers
		// rather than into the class filters.
		excludeTagEntries = (List<Element>) (List) XmlUtil.getChildElements(elmConfig,
				strings[31]);
		for (Element e : excludeTagEntries) {
			Map attribs = XmlUtil.getAttributes(e);
			exitCallMatchers.add(new StringMatch(StringMatchType.valueOf(
					(String) attribs.get(strings[26])),
					(String) attribs.get(strings[17])));

			if (AgentFlags.controlFlag) {
				break;
			}
		}

		excludeTagEntries = (List<Element>) (List) XmlUtil.getChildElements(elmConfig,
				strings[27]);
		for (Element e : excludeTagEntries) {
			Map attribs = XmlUtil.getAttributes(e);
			// one entry lists several match strings in a single attribute
			String[] matchStrings = ((String) attribs.get(strings[17])).split("");
			for (String entry : matchStrings) {
				String matchStr = entry.trim();
				if (StringUtils.isNotEmpty(matchStr)) {
					exitCallMatchers.add(new StringMatch(StringMatchType.valueOf(
							(String) attribs.get(strings[26])), matchStr));
				}

				if (AgentFlags.controlFlag) {
					break;
				}
			}

			if (AgentFlags.controlFlag) {
				break;
			}
		}

		// Both filter lists are passed to the constructor, and bindings are added afterwards
		// because they need cfg.getDefinition().
		TransactionConfig cfg = new TransactionConfig(enabled,
				transactionClassFilters, exitCallMatchers);

		List<Element> instrEntries = (List<Element>) (List) XmlUtil.getChildElements(elmConfig,
				strings[18]);
		for (Element instr : instrEntries) {


			InterceptorRule matcher = null;
			InterceptorRule matcher2 = null;
			StringMatch mpMatchCondition = null;

			Element elmMatcher = XmlUtil.getChildElement(
					instr,
					strings[36]);
			String matcherType = XmlUtil.getAttributes(
					elmMatcher).get(strings[19]);
			Element elmMethodMP = XmlUtil.getChildElement(elmMatcher,
					strings[33]);
			Map attribs = XmlUtil.getAttributes(elmMethodMP);
			String methodMatchType = (String) attribs
					.get(strings[26]);
			String methodMatchString = (String) attribs
					.get(strings[17]);
			Element elmNodePathMatch = XmlUtil.getChildElement(
					XmlUtil.getChildElement(instr,
							strings[22]),
					strings[33]);
			attribs = XmlUtil.getAttributes(elmNodePathMatch);
			String pathMatchType = (String) attribs
					.get(strings[26]);
			String pathMatchString = (String) attribs
					.get(strings[17]);

			// With no raw-name element, the node count stays 4 and the label stays null, which are
			// the same node count and custom-naming inputs used by the fixed rules.
			int numNodesToMatch = 4;
			String rawNameMatchLabel = null;
			Element elmRawNameDef = XmlUtil.getChildElement(instr,
					strings[34]);
			if (elmRawNameDef != null) {
				numNodesToMatch = StringUtils
						.parseInt(elmRawNameDef.getAttribute(strings[19]), 0);
				rawNameMatchLabel = elmRawNameDef.getAttribute(strings[23]);
			}
			String depthLabel = null;
			// With no depth element, depthLabel stays null and no MatchedNameRef is attached
			// further down.
			int maxDepthToSearchForID = 0;
			Element elmMaxDepth = XmlUtil.getChildElement(instr,
					strings[35]);
			if (elmMaxDepth != null) {
				maxDepthToSearchForID = StringUtils.parseInt(elmMaxDepth
						.getAttribute(strings[19]), 0);
				depthLabel = elmMaxDepth
						.getAttribute(strings[23]);
			} else
				LOGGER.info(strings[20]);

			// Every entry gets this same EQUALS baseMethodName condition, so matcher2, used for
			// the BaseInterceptor binding, is narrowed to that method, while matcher is not.
			mpMatchCondition = new StringMatch(StringMatchType.EQUALS, baseMethodName);

			// If any of the five attributes is missing, the entry is logged with its XML and
			// skipped, and no binding is made for it.
			if (matcherType == null || methodMatchType == null
					|| methodMatchString == null || pathMatchType == null
					|| pathMatchString == null) {
				LOGGER.warn(strings[25] + DomPrinter.print(instr));
			} else {
				StringMatch matchCondition;
				matchCondition = new StringMatch(
						StringMatchType.valueOf(methodMatchType),
						methodMatchString);

				// The type attribute picks one of four rule classes, and each pair is built the
				// same way. A type matching none of the four leaves matcher null, which leads to
				// the warning in the else branch.
				if (matcherType.equals(strings[38])) {
					matcher = new ClassMatchRule(matchCondition);
					matcher2 = new ClassMatchRule(matchCondition,
							mpMatchCondition);
				} else if (matcherType.equals(strings[32])) {
					matcher = new ClassMatchRule3(matchCondition);
					matcher2 = new ClassMatchRule3(matchCondition,
							mpMatchCondition);
				} else if (matcherType.equals(strings[21])) {
					matcher = new ClassMatchRule4(matchCondition);
					matcher2 = new ClassMatchRule4(matchCondition,
							mpMatchCondition);
				} else if (matcherType.equals(strings[28])) {
					matcher = new ClassNameMatcher(matchCondition);
					matcher2 = new ClassNameMatcher(matchCondition,
							mpMatchCondition);
				}

				if (matcher != null) {
					// The path match is set only on matcher, the TransactionMonitorInterceptor
					// rule, and matcher2 keeps just its two conditions.
					matcher.setMethodMatcher(CustomMatchPointInterceptor
							.createStringMatcher(new StringMatch(
									StringMatchType.valueOf(pathMatchType),
									pathMatchString)));

					matcher.setDefinition(cfg.getDefinition());

					matcher2.setDefinition(cfg.getDefinition());

					// Custom naming is switched on, so names for these bindings come from
					// buildCustomName using this label and node count. One definition is shared by
					// both bindings of the entry.
					ExitCallDefinition rawDef = new ExitCallDefinition();
					rawDef.setLabel(rawNameMatchLabel);
					rawDef.setNodeCount(numNodesToMatch);
					rawDef.setCustomNaming(true);
					if (depthLabel != null) {
						MatchedNameRef matchedRef = new MatchedNameRef(
								maxDepthToSearchForID, depthLabel);
						LOGGER.debug(strings[24] + matchedRef);
						rawDef.setMatchedNameRef(matchedRef);
					}

					// For each entry, the BaseInterceptor exit-call binding is added before the
					// TransactionMonitorInterceptor binding, and both carry the shared settings
					// holder.
					InterceptorBinding outExitBinding = new InterceptorBinding(
							matcher2, BaseInterceptor.class);
					outExitBinding.setSettings(transactionSettings);
					outExitBinding.enableExitCall();
					outExitBinding.setDefinition(rawDef);
					cfg.addEntry(outExitBinding);
					InterceptorBinding customMatchPointBinding = new InterceptorBinding(
							matcher, TransactionMonitorInterceptor.class);
					customMatchPointBinding.setDefinition(rawDef);
					customMatchPointBinding.setSettings(transactionSettings);
					cfg.addEntry(customMatchPointBinding);
				} else {
					LOGGER.warn(strings[37]
							+
							DomPrinter.print(instr));
				}

			}

			if (AgentFlags.controlFlag) {
				break;
			}
		}

		return cfg;
	}

	/**
	 * Commits each session with nothing added, secondary first. Both steps share one try block, so
	 * a failure on the secondary session skips the primary one.
	 */
	public void stop() {
		try {
			secondaryInterceptorSet.begin();
			secondaryInterceptorSet.commit();
			primaryInterceptorSet.begin();
			primaryInterceptorSet.commit();
		} catch (InstrumentationException t) {
			t.log(
					LOGGER,
					getClass().getSimpleName()
							+ strings[4]);
		}
	}

	/**
	 * Asks DefaultCustomMatchPointInterceptor.buildName for a name using the definition's label
	 * and node count. If that name is empty, it falls back to the simple class name. For example,
	 * "com.x.Foo" has its last dot at index 5 and becomes "Foo". A name with no dot, or one ending
	 * in a dot, is kept whole. The fallback returns early, so the component name is never appended
	 * to it.
	 */
	private static String buildCustomName(Object o, String methodName, String arg2,
			Object[] args, ExitCallDefinition rawDef, boolean appendComponentName) {

		Class<?> c = o.getClass();
		String interceptorClassName = ReflectionUtil.getClassName(c);

		StringBuilder cName = new StringBuilder(
				DefaultCustomMatchPointInterceptor.buildName(o, methodName, arg2, args,
						rawDef.getLabel(), rawDef
						.getNodeCount(), interceptorClassName));

		if (cName.length() == 0) {
			cName = new StringBuilder(c.getName());
			int index = cName.lastIndexOf(".");
			if ((index > 0) && (index + 1 < cName.length())) {
				cName = new StringBuilder(cName.substring(index + 1));
			}

			return cName.toString();
		}

		// The component name comes from TransactionMonitor.getApplicationInfo() and is appended
		// only to a name that buildName produced.
		if (appendComponentName) {
			cName.append("")
					.append(
					TransactionMonitor.getApplicationInfo().getComponentName());
		}

		return cName.toString();
	}

	/**
	 * Same as getNameOrDefault with appendComponentName false, so names from here never carry the
	 * component name.
	 */
	public static String getTransactionName(Object o, String methodName,
			String arg2, Object[] args, ExitCallDefinition def) {
		return getNameOrDefault(o, methodName, arg2, args, def, false);
	}

	@Deprecated
	public static String getNameOrDefault(Object o, String methodName,
			String arg2, Object[] args, ExitCallDefinition def,
			boolean appendComponentName) {

		// def must be non-null. Definitions from parseConfig have custom naming on and take the
		// buildCustomName path, and those from the fixed rules have it off and take the
		// resolveClassName path.
		if (def.isCustomNaming()) {
			return buildCustomName(o, methodName, arg2, args, def, appendComponentName);
		} else {
			return CustomActivityHelper.resolveClassName(o);
		}
	}

	/**
	 * Passes true, so the bindings are applied even while the kernel reports itself disabled.
	 */
	public void forceRefresh() {
		applyDefinitions(true);
	}

	/**
	 * Package-level access to the context stored by initialize or attach, and it is null before
	 * either one runs.
	 */
	static AgentContext getRegistry(TransactionMonitorService3 instance) {
		return instance.runtimeContext;
	}

	/**
	 * Only a one-character input gets this extra XOR with 0x12 before decode runs; inputs of any
	 * other length are returned unchanged.
	 */
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x12;
		}
		return cs;
	}

	// Decodes the obfuscated string constants with a repeating five-value XOR key.
	private static String decode(char[] cs) {
		// The array is changed in place, and each char is XORed with the key for its position
		// modulo 5.
		int length = cs.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 18;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		// Interning means equal results share one String instance.
		return new String(cs).intern();
	}
}
