/*
 * Installs ServletBindingCaptureInterceptor on a method of a target class and keeps one agent
 * property in step with configuration changes. The constructor registers the interceptor class
 * with InterceptorClassRegistryBoot. setRegistry must supply the AgentContext before
 * installInterceptors builds an InstrumentationSession with two match rules for the same target
 * and signature. initialize stores the AgentConfigData, registers this object as a listener for
 * one property key and writes the default value. Later changes arrive through
 * servicePropertyChanged, which writes into the same properties map through storeValue.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServletBindingCaptureInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceConfigurator implements ServicePropertyListener
{

	/**
	 * Entry 0 is the watched property key and also the key the value is stored under. Entry 3 is
	 * the service name used at registration. Entries 1, 2 and 4 are log messages.
	 */
	private static final String[] strings;

	public static final String matchPattern;
	public static final String defaultValue;
	public static final String serviceName;
	public static final String targetName;
	private AgentContext registry;
	private AgentConfigData dataStore;

	/**
	 * Fills the public constants and the table once, at class load. The logger field is
	 * initialized after this block because it comes later in textual order.
	 */
	static 
	{
		matchPattern = xorDecodeString(toCharArrayXor(""));
		serviceName = xorDecodeString(toCharArrayXor(""));
		targetName = xorDecodeString(toCharArrayXor(""));
		defaultValue = xorDecodeString(toCharArrayXor(""));

		strings = new String[5];
		strings[0] = xorDecodeString(toCharArrayXor(""));
		strings[1] = xorDecodeString(toCharArrayXor(""));
		strings[2] = xorDecodeString(toCharArrayXor(""));
		strings[3] = xorDecodeString(toCharArrayXor(""));
		strings[4] = xorDecodeString(toCharArrayXor(""));
	}

	private static final Logger logger = Logger
			.getLogger(xorDecodeString(toCharArrayXor("")));
	

	public ServiceConfigurator()
	{
		InterceptorClassRegistryBoot.bindClass(ServletBindingCaptureInterceptor.class.getName(), ServletBindingCaptureInterceptor.class);
	}

	public void installInterceptors()
	{
		logger.info(strings[2]);
		// The signature matches a method named serviceName with a single parameter of type
		// matchPattern.
		MethodSignature signature = new MethodSignature(serviceName, new String[]
		{ matchPattern });
		// registry is still null here unless setRegistry was called earlier.
		InstrumentationSession session = new InstrumentationSession(logger, registry);
		session.init();

		ClassMatchRule matchRule = new ClassMatchRule(targetName, signature);
		session.addBinding(new InterceptorBinding(matchRule, ServletBindingCaptureInterceptor.class));

		// The same interceptor is bound a second time, through ClassMatchRule4, with the same
		// target name and signature.
		ClassMatchRule4 matchRule4 = new ClassMatchRule4(targetName, signature);
		session.addBinding(new InterceptorBinding(matchRule4, ServletBindingCaptureInterceptor.class));

		try
		{
			session.apply();
		}
		catch (InstrumentationException e)
		{
			// A failed apply is logged and not rethrown, so the caller sees no error.
			e.log(logger, strings[1]);
		}
	}

	public void initialize(AgentConfigData agctxtdata, IConfigManager configManager)
	{
		dataStore = agctxtdata;
		String[] keys =
		{ strings[0] };
		// Only strings[0] is watched. The property holds defaultValue until a change arrives.
		configManager.registerConfigPropertyChangeListener(strings[3], keys, this);
		storeValue(defaultValue);
	}

	public void setRegistry(AgentContext registry)
	{
		this.registry = registry;
	}

	public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue)
	{
		// Changes to any other property name are ignored.
		if (propertyName.equals(strings[0]))
		{
			String value = null;
			if (StringUtils.isNotEmpty(propertyValue))
			{
				value = propertyValue;
				// When AgentFlags.altFlag is set, even a non-empty value is replaced by
				// defaultValue.
				if (AgentFlags.altFlag)
				{
					value = defaultValue;
				}
			}
			else
			{
				// A null or empty value resets the property to defaultValue.
				value = defaultValue;
			}
			storeValue(value);
		}
	}

	private void storeValue(String value)
	{
		logger.info(strings[4] + value);
		// dataStore is set only by initialize, so calling this before initialize throws
		// NullPointerException.
		dataStore.getProperties().put(strings[0], value);
	}

	// decoding of the obfuscated string constants
	private static char[] toCharArrayXor(String str)
	{
		char[] cc = str.toCharArray();
		// A one-character input is XORed with 0x20 here, and the loop below then XORs it again
		// with 30 at index 0.
		if (cc.length == 1)
			cc[0] ^= 0x20;
		return cc;
	}

	private static String xorDecodeString(char[] catmp)
	{
		char[] cc = catmp;
		for (int i = 0; i < cc.length; i++)
			cc[i] = (char) (cc[i] ^ (i % 5 == 0 ? 30 : (i % 5 == 1 ? 39 : (i % 5 == 2 ? 37
					: (i % 5 == 3 ? 68 : 32)))));
		String ss = new String(cc);
		return ss.intern();
	}

}
