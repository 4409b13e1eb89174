/*
 * Base class for web-service exit calls: it names the backend a call goes to and builds the
 * properties and display name that identify it. A static ExitCallManager holds the backend
 * definitions, and initDiscovery replaces it as a whole. createExitCallInfo must run before
 * getIdentifyingProperties and buildDisplayName, because it sets identity and resolvedDefinition,
 * which they read. In default-only mode, identity comes from the transport URL, the service name
 * and the subclass's fallback name. Otherwise a definition is selected and the identifier is built
 * from it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WebServiceExitCall extends BaseExitCall
{
	

    private static final Logger logger;

	/**
	 * Per-call context supplying the service name, transport URL and option values; only the
	 * two-argument constructor sets it, so an instance made with the no-argument constructor holds
	 * null here.
	 */
	CallContext webServiceConfig = null;
	/**
	 * Definition chosen by createExitCallInfo on the non-default path; while it is null,
	 * getIdentifyingProperties throws and buildDisplayName returns null outside default-only mode.
	 */
	private BackendDiscovery resolvedDefinition = null;
	String identity = null;
	/**
	 * volatile, so a manager swapped in by initDiscovery is seen by threads creating exit calls;
	 * it starts as AbstractExitCallInterceptor.defaultState.
	 */
	private static volatile ExitCallManager discoveryState;
	private static volatile boolean discoveryPresent;
	


	public WebServiceExitCall()
	{
	}
	
	
	@Override
	public boolean isEnabled() {
		return discoveryState.isEnabled();
	}

	
	public static boolean isDiscoveryPresent()
	{
		return discoveryPresent;
	}
	
	/**
	 * Replaces the manager in a single write and then recomputes discoveryPresent; the order
	 * matters because checkDiscoveryIdentity reads the new discoveryState.
	 */
	public static void initDiscovery(List<BackendDiscovery> backendDiscoveryConfigs, boolean configSchemaChanged)
	{
		discoveryState = new ExitCallManager(configSchemaChanged, backendDiscoveryConfigs, matchesDefinitions(backendDiscoveryConfigs, ExitPointRegistry.getWebServiceHandler()));
		discoveryPresent = checkDiscoveryIdentity();
	}

	
	/**
	 * Determine if any configured backend definition has a discovery condition
	 * or an enabled identity option with the tracked identity name.
	 */
	private static boolean checkDiscoveryIdentity()
	{
		// With branchMode 0, the search is skipped in default-only mode and stops at the first
		// match. With branchMode nonzero, each inner loop and the outer loop stop after their
		// first element, whether or not that element matched.
		int branchMode = AgentFlags.branchMode;
		boolean result = false;
		boolean defaultOnly = discoveryState.isDefaultOnly();
    	if (!defaultOnly || branchMode != 0)
		{
    		for (BackendDiscovery backendDef : discoveryState.getDefinitions())
			{
				if (backendDef.getDiscoveryConditions() != null)
				{
					for (BackendDiscoveryCondition condition : backendDef.getDiscoveryConditions())
					{
						if (condition.getIdentityName().equals(strings[11]))
						{
							result = true;
							if (branchMode == 0)
								break;
						}
						if (branchMode != 0)
							break;
					}
				}

				// Identity options are examined only when no discovery condition has matched; an
				// option counts only if it is enabled.
				if (!result)
				{
					for (BackendIdentityOption option : backendDef.getIdentityOptions())
					{
						if (option.isEnabled() && 
							option.getName().equals(strings[11]))
						{
							result = true;
							if (branchMode == 0)
								break;
						}
						if (branchMode != 0)
							break;
					}
				}

				if ((result && branchMode == 0) || branchMode != 0)
				{
					break;
				}
			}
		}
		return result;
	}
	
	public WebServiceExitCall(MethodExecutionEnvironment meee, CallContext webServiceConfig)
	{
		super(meee);
		this.webServiceConfig = webServiceConfig;
	}
	
	
	public CallContext getWebServiceConfig()
	{
		return webServiceConfig;
	}

    /**
     * Create an exit call.
     *
     * Returns null while no backend definitions are configured.
     *
     * @return exit call
     */
    @Override
    public ExitCallInfo createExitCallInfo()
    {
        ExitCall exitCallInfo = TransactionMonitorAgentService.getInstance().getCurrentExitCall();
	
		// The transport URL is the preferred target. When it is empty, the service name and
		// fallback name are joined with no separator, so service "Orders" with fallback "Axis"
		// gives "OrdersAxis".
		identity = this.webServiceConfig.getTransportUrl();

    	if (StringUtils.isEmpty(identity))
    	{
    		identity = webServiceConfig.getServiceName() + getFallbackName();
    	}

		exitCallInfo.setTarget(identity);
		
		// The target is set before this check, so it stays on the exit call even when null is
		// returned.
		if (discoveryState.getDefinitions() == null || discoveryState.getDefinitions().isEmpty())
        {
            logger.warn(strings[12] + exitCallInfo.getType().name());
            return null; // No knobs configured yet
        }
    	String identification = null;
    	// Default-only mode attaches the first definition. With branchMode 0 it returns here using
    	// the URL-or-service identity; otherwise it falls through and also runs the selection
    	// below, which replaces that definition.
    	if (discoveryState.isDefaultOnly())
        {
    		exitCallInfo.setBackendDiscovery(discoveryState.getDefinitions().get(0));
			if (AgentFlags.branchMode == 0)
				return buildExitCallInfo(identity);
		}

    	// Work out which definition the exit call belongs to and its final identity.
		String[] ids = new String[ExitPointRegistry.getWebServiceHandler().getIdentityResolvers().length];
		resolvedDefinition = selectDefinition(discoveryState.getDefinitions(), ids, exitCallInfo, environment.getInvokedObject());
		identification = buildIdentifier(resolvedDefinition, ids, exitCallInfo, environment.getInvokedObject());
        // The built identifier overwrites the target-based identity set above.
        identity = identification;
    	exitCallInfo.setBackendDiscovery(resolvedDefinition);
    	
        return buildExitCallInfo(identification);
    }
    
    
	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.WEB_SERVICE;
	}

	
	@Override
	public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object object)
	{
		// Each supported key name maps to one context value. Service name, URL and fallback name
		// return strings[5] when empty, while the identity option and additional values are
		// returned without that fallback. Any other key is logged at debug level and then causes
		// an IllegalStateException.
		if (key.getName().equals(strings[6]))
		{
			String serviceName = webServiceConfig.getServiceName();
			if (!StringUtils.isEmpty(serviceName))
				return serviceName;
			return strings[5];
		}
		else if (key.getName().equals(strings[4]))
		{
			String url = webServiceConfig.getTransportUrl();
			if (!StringUtils.isEmpty(url))
				return url;
			return strings[5];
		}
		else if (key.getName().equals(strings[9]))
		{
			if (!StringUtils.isEmpty(getFallbackName()))
				return getFallbackName();
			return strings[5];
		}
		else if (key.getName().equals(strings[11]))
		{
			return webServiceConfig.getIdentityOptionValue();
		}
		else if (key.getName().equals(strings[3]))
		{
			return webServiceConfig.getAdditionalValue();
		}
		else
		{
			logger.debug(strings[10] + key.getName());
			throw new IllegalStateException(strings[8] + key.getName() + strings[7]);
		}
	}
	

	@Override
	protected Map<String, String> getIdentifyingProperties(ExitCall exitCall) throws Exception
	{
    	// Default-only mode builds properties from the context alone. Otherwise the definition
    	// picked in createExitCallInfo is required, and a fresh resolver-sized array is passed
    	// instead of the one used there.
    	if (discoveryState.isDefaultOnly())
        {
    		return buildProperties();
    	}
    	else if (resolvedDefinition != null)
		{
    		if (logger.isDebugEnabled())
    			logger.debug(strings[1] + resolvedDefinition.getDisplayName() + strings[0]);
			return collectProperties(new String[ExitPointRegistry.getWebServiceHandler().getIdentityResolvers().length], resolvedDefinition, exitCall, environment.getInvokedObject());
		}
		else
		{
			throw new IllegalStateException(strings[2]);
		}
	}
	
    
    protected Map<String, String> buildProperties() throws Exception
    {
		// With branchMode 0, only the first non-empty value is stored, tried in this order:
		// service name cut to 50 chars, then URL cut to 100, then fallback name cut to 50. With
		// branchMode nonzero, every present value is added, and the fallback name is always added.
		int branchMode = AgentFlags.branchMode;
        Map<String, String> properties = new HashMap();

        String soapService = this.webServiceConfig.getServiceName();
        if (!StringUtils.isEmpty(soapService)){
            properties.put(ConstantKeys.createKey(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME), StringUtils.truncate(soapService, 50));
            if (branchMode == 0)
            	return properties;
        }

        String url = this.webServiceConfig.getTransportUrl();
        if (!StringUtils.isEmpty(url)){
            properties.put(ConstantKeys.createKey(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL), StringUtils.truncate(url, 100));
            if (branchMode == 0)
            	return properties;
        }

        properties.put(ConstantKeys.createKey(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME), StringUtils.truncate(getFallbackName(), 50));
		
		return properties;
    }
	

	@Override
	protected String buildDisplayName(Map<String, String> identifyingProperties, Map<String, String> runtimeProperties)
	{
		String displayName = null;
		
		// Default-only mode follows the same precedence as buildProperties, reading back the
		// truncated values; a non-default call with no resolved definition yields null.
		if (discoveryState.isDefaultOnly())
		{
			String name = resolveIdentityFromProperties(identifyingProperties, runtimeProperties);

			displayName = name;
		}
		else if (resolvedDefinition != null)
		{
			// Without identifying properties, the definition's own display name is used unchanged.
			if (identifyingProperties == null || identifyingProperties.isEmpty())
			{
				displayName = resolvedDefinition.getDisplayName();
			}
			else
			{
				displayName = formatDisplayName(propertyNames, resolvedValues, identifyingProperties, resolvedDefinition);
			}
		}
		
		return displayName;
	}
	
    /**
     * Names passed to formatDisplayName, beginning with one built entry; resolvedValues is a
     * static array of the same length, shared by every instance.
     */
    private static final String[] propertyNames = new String[] { decodeString(toXorChars("")), WebServiceExitCallConstants.SERVICE_NAME.name(), WebServiceExitCallConstants.OPERATION_NAME.name(), WebServiceExitCallConstants.SOAP_ACTION.name(), WebServiceExitCallConstants.VENDOR_NAME.name(), WebServiceExitCallConstants.TRANSPORT_URL.name()};
	private static final String[] resolvedValues = new String[propertyNames.length];

	private String resolveIdentityFromProperties(Map<String, String> identifyingProperties, Map<String, String> runtimeProperties)
	{
		String name = null;

		name = identifyingProperties.get(ConstantKeys.createKey(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
		if (StringUtils.isEmpty(name))
		{
			name = identifyingProperties.get(ConstantKeys.createKey(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
			if (StringUtils.isEmpty(name))
			{
				name = getFallbackName();
			}
		}
		
		return name;
	}


	/**
	 * Used when both service name and URL are empty, and as the suffix of the service-name target.
	 */
	protected abstract String getFallbackName();
	
	static
	{
		logger = Logger.getLogger(decodeString(toXorChars("")));
		// Until initDiscovery runs, the default state from AbstractExitCallInterceptor applies and
		// discoveryPresent is false.
		discoveryState = AbstractExitCallInterceptor.defaultState;
		discoveryPresent = false;
	}
	


	/**
	 * Message and key-name strings indexed throughout the class. Static fields initialize in
	 * textual order, so this array is built after the static block above and must not be read from
	 * it.
	 */
	private static final String[] strings = {
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars(""))
		};
	private static char[] toXorChars(String a) {
		char[] arr = a.toCharArray();
		if (arr.length == 1) {
			arr[0] ^= 11;
		}
		return arr;
	}
	
	/**
	 * XORs each char in place with a key that cycles over five values by position, then interns
	 * the result; toXorChars applies its separate XOR only to one-character input first.
	 */
	private static String decodeString(char[] arr) {
		for (int i = 0, l = arr.length; i < l; ++i) {
			int k;
			switch (i % 5) {
				case 0: k = 91; break;
				case 1: k = 115; break;
				case 2: k = 95; break;
				case 3: k = 51; break;
				default: k = 11;
			}
			arr[i] = (char) (arr[i] ^ k);
		}
		return new String(arr).intern();
	}
}
