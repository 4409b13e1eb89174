/*
 * Watches the agent's interceptor configuration file and applies its contents to a shared
 * instrumentation session. The constructor binds a PauseClockInterceptor as the fast interceptor,
 * builds the install path, resolves the file name from the agent properties (falling back to a
 * default) and registers this object for change callbacks on that path. Each change runs refresh,
 * which re-resolves the name, parses the file into bindings and gives each binding an interceptor
 * chosen by its gatherer class. All bindings are added between one begin and one commit on the
 * session. A removal only runs an empty begin/commit cycle.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.GathererFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorConfigParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumGathererBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PauseClockInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.MethodInvocationGatherer;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.List;

public class AgentConfigWatcher implements ConfigFileChangeListener {

	/**
	 * Reading Strings.TEXT here triggers the nested holder's static initializer, so the logger
	 * name and the two constants below are filled before any instance exists.
	 */
	private static final Logger logger = Logger.getLogger(Strings.TEXT[1]);

	/**
	 * Property key looked up in the agent config data to choose the interceptor file name;
	 * defaultFileName is used when the key has no entry.
	 */
	private static final String configKey = Strings.TEXT[0];
	private static final String defaultFileName = Strings.TEXT[2];

	private final AgentConfigData configStore;
	private final String installPath;
	/**
	 * A single session is reused for every reload, and each pass brackets its additions between
	 * begin and commit.
	 */
	private final InstrumentationSession configWatcher;
	/**
	 * Resolved once in the constructor and never reassigned, so refresh compares each newly
	 * resolved name against this startup value.
	 */
	private final String activeConfigName;

	private final AgentBinding agentConfig;

	/**
	 * Supplies the extra gatherer factory classes that processConfigFile matches against bindings
	 * the built-in branches do not handle.
	 */
	private final CorrelationHeader interceptorRegistry;

	public AgentConfigWatcher(AgentContext agentContext,
							  AgentConfigData agentConfigData,
							  AgentBinding agentConfig) {
		// bind the fast interceptor instance on startup
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
				new PauseClockInterceptor());
		configStore=agentConfigData;

		// Config files live under a fixed subdirectory of the install dir, and the file name is
		// appended per call.
		installPath =agentConfig.getEnvironment().getInstallDir() + File.separator
													 + Strings.TEXT[3];

		// session
		configWatcher = new InstrumentationSession(logger, agentContext);

		activeConfigName = resolveConfigName();
		// Must be assigned before registerConfigListener below, which reaches the environment
		// through this field.
		this.agentConfig = agentConfig;

		registerConfigListener(activeConfigName);
		interceptorRegistry = new CorrelationHeader();
	}

	/**
	 * Re-registers the listener if the config name changed and reprocesses the config file.
	 */
	public void refresh() {

		// Re-read on each call so that an edited property picks a different file without a
		// restart.
		String configName = resolveConfigName();

		// changed
		//
		if (!activeConfigName.equals(configName)) {
			// reattach the listener
			registerConfigListener(configName);
		}

		// Processed even when the name is unchanged, because a content change alone also leads
		// here.
		String configFile = installPath + File.separator + configName;
		processConfigFile(configFile);
	}

	/**
	 * Runs begin then commit on the shared session with no bindings added, and leaves any
	 * InstrumentationException to the caller.
	 */
	private void reloadConfig() throws InstrumentationException{
		configWatcher.begin();
		configWatcher.commit();

	}

	private void processConfigFile(String configFile) {
		// Parsing runs before the try below, so only InstrumentationException from the session
		// calls is caught and logged.
		InterceptorConfigParser parser = new InterceptorConfigParser(configFile);

		List<InterceptorBinding> bindings =
								parser.parse();

		try {

			// start the instrumentation session
			configWatcher.begin();

			// Gatherer classes are compared by identity, so a subclass of TransactionGatherer,
			// MethodInvocationGatherer or EumGatherer falls through to the registry loop.
			for (InterceptorBinding binding : bindings) {


				if (binding.getGathererClass()==TransactionGatherer.class){
					binding.setInterceptor(
							new TransactionGatherer()
							.create(((InterceptorConfig)binding.getConfig())
									.getDefinition(                                      )));

				}
				else if (binding.getGathererClass()==MethodInvocationGatherer.class){
					binding.setInterceptor(
							new MethodInvocationGatherer(
									((InterceptorConfig)binding.getConfig())
							));

				}
				else if (binding.getGathererClass()== EumGatherer.class){
					//create new data gatherer binding
					binding = EumGathererBuilder.build(((InterceptorConfig)binding.getConfig()).getDefinition(),
							binding.getName()).getBinding();

					// The loop variable now holds the binding built by EumGathererBuilder, so that
					// new binding, not the parsed one, is logged and added to the session.
					logger.info(Strings.TEXT[4] +binding);

				}
				else {
					// create instrumentation point based on other gatherers
					for(Class<? extends GathererFactory> gathererClass : interceptorRegistry.getGathererClasses()){
						// For a matching factory class a fresh instance is created per binding; if
						// creation or createGatherer throws, the error is logged and the binding
						// is still added without an interceptor set here.
						if (binding.getGathererClass()==gathererClass){
							try {
								binding.setInterceptor(((GathererFactory)gathererClass.newInstance()).createGatherer((InterceptorConfig) binding.getConfig()));
							} catch (Throwable e) {
								logger.error(Strings.TEXT[5],e);
							}
						}
					}
				}


				// add this binding to instrumentation session
				configWatcher.add(binding);
			}
			// Commit runs once after every binding is added; an exception from begin, add or
			// commit skips the remaining steps and is logged below.
			configWatcher.commit();
		} catch (InstrumentationException e) {
			e.log(logger,getClass().getSimpleName()+(Strings.TEXT[6]));
		}

	}




	/**
	 * Registration is keyed on the full path, installPath plus the file name.
	 */
	private void registerConfigListener(String configName) {
		agentConfig.getEnvironment().getConfigManager()
				.registerConfigFileChange(
						installPath + File.separator + configName,
						this);
	}

	private String resolveConfigName() {
		String configName = configStore.getProperties().get(configKey);
		// Only null selects the default, so an empty property value is returned unchanged.
		return configName==null?defaultFileName: configName;

	}

	/**
	 * The id and both long arguments are ignored, and every change triggers a full refresh.
	 */
	@Override
	public void onFileChanged(String appAgentId, long ad, long ts) {
		// setup & process the listener on update
		refresh();
	}

	/**
	 * The file is not re-parsed here; only the empty session cycle in reloadConfig runs.
	 */
	@Override
	public void onFileRemoved(String aad) {
		//reload config
		try {
			reloadConfig();
		} catch (InstrumentationException e) {
			e.log(logger, this.getClass().getSimpleName() + Strings.TEXT[7]);
		}

	}

	// encoded string constants, decoded once on class load
	private static final class Strings {
		/**
		 * Eight slots, each filled exactly once in index order by the static block below.
		 */
		static final String[] TEXT = new String[8];
		static {
			char[] c = "".toCharArray();
			if(c.length== 1)
				c[0]^='A';
			// Each char is XORed with one of five key chars picked by its index modulo 5; a
			// one-char input also gets the single XOR above first.
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'B' : (subi == 1) ? 'e' : (subi == 2) ? 'U' : (subi == 3) ? '~' : 'A';
			TEXT[0] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='A';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'B' : (subi == 1) ? 'e' : (subi == 2) ? 'U' : (subi == 3) ? '~' : 'A';
			TEXT[1] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='A';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'B' : (subi == 1) ? 'e' : (subi == 2) ? 'U' : (subi == 3) ? '~' : 'A';
			TEXT[2] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='A';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'B' : (subi == 1) ? 'e' : (subi == 2) ? 'U' : (subi == 3) ? '~' : 'A';
			TEXT[3] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='A';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'B' : (subi == 1) ? 'e' : (subi == 2) ? 'U' : (subi == 3) ? '~' : 'A';
			TEXT[4] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='A';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'B' : (subi == 1) ? 'e' : (subi == 2) ? 'U' : (subi == 3) ? '~' : 'A';
			TEXT[5] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='A';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'B' : (subi == 1) ? 'e' : (subi == 2) ? 'U' : (subi == 3) ? '~' : 'A';
			TEXT[6] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='A';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'B' : (subi == 1) ? 'e' : (subi == 2) ? 'U' : (subi == 3) ? '~' : 'A';
			TEXT[7] = new String(c).intern();
		}
	}
}
