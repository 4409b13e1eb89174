/*
 * Handles exit calls whose caller is a WebSocketCallContext. The context's identifier becomes the
 * cache key, the single identifying property and the runtime value, and it can also become the
 * display name when that setting is on. One shared instance, built over the registry's default
 * lowercase handler, serves every call, and isEnabled always reports true. Each overridden method
 * casts its ExitCall to WebSocketCallContext, so any other caller type raises ClassCastException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Exit call handler for WebSocket calls.
 */
public class NoOpExitCall extends AbstractExitCallInterceptor
{
	private static final Logger log = 
		Logger.getLogger(decode(toChars("")));
	
	/**
	 * This instance is created before strings, nameKeys and defaultValues are assigned in textual
	 * order, so the constructor path must not read those fields.
	 */
	private static final NoOpExitCall INSTANCE = new NoOpExitCall();
	
	/**
	 * Index 0 is the property key for the identifier, and index 1 is the prefix of the warning
	 * logged for an unknown key.
	 */
	private static final String[] strings = new String[] {
		decode(toChars("")),
		decode(toChars(""))
	};
	
	public static AbstractExitCallInterceptor getInstance()
	{
		return INSTANCE;				
	}
	
	private NoOpExitCall()
	{
		super(ExitPointRegistry.getLowercaseDefaultHandler());
	}
	
    @Override
    public String getOldFashionedCacheKey(ExitCall exitCaller, Object thisObj)
    {
        WebSocketCallContext x = (WebSocketCallContext) exitCaller;
        return x.getIdentifier();
    }
	
	@Override
	public boolean isEnabled()
	{
		return true;
	}
	
	@Override
	protected String generateDisplayName(Object thisObj, String className,
			String methodName, Object[] params, Throwable exceptionTrap,
			Object returnValue, ExitCall exitCaller,
			Map<String, String> childData,
			Map<String, String> data) {
		
		WebSocketCallContext ctx = (WebSocketCallContext) exitCaller;
		// When the identifier setting is on, backend discovery and child data are ignored.
		if (ExitCallSettings.useIdentifierAsDisplayName()) 
			return ctx.getIdentifier();
		
		String displayName = null;
		// Without backend discovery the result stays null. With it, non-empty child data is
		// formatted against nameKeys and defaultValues; otherwise the discovery's own display name
		// is returned.
		if (exitCaller.getBackendDiscovery() != null)
		{
			if (childData != null && !childData.isEmpty())
			{
				displayName = formatDisplayName(nameKeys, defaultValues, childData, exitCaller.getBackendDiscovery());
			}
			else 
			{
				displayName = exitCaller.getBackendDiscovery().getDisplayName();
			}
		}		
		return displayName;
	}
	
	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.WEBSOCKET;
	}
	
	@Override
	protected Map<String, String> generateIdentifyingProperties(
			Object thisObj, String className, String methodName,
			Object[] params, Throwable exceptionTrap, Object returnValue,
			ExitCall exitCaller) throws Exception {
		
		 WebSocketCallContext ctx = (WebSocketCallContext) exitCaller;
		 Map<String, String> identifyingProps = new HashMap<String, String>();
		 // Exactly one property is produced, under the same key that getRuntimeValue answers to.
		 identifyingProps.put(strings[0], ctx.getIdentifier());
		 return identifyingProps;
	}
	
	@Override
	public String getRuntimeValue(ExitCallKey exitKey, ExitCall exitCaller,
			Object callee) 
	{
		// The match is exact and case-sensitive, while nameKeys holds the lowercased form of the
		// same key. Any other name logs a warning and yields null.
		if (exitKey.getName().equals(strings[0]))
		{
			WebSocketCallContext x = (WebSocketCallContext) exitCaller;
			return x.getIdentifier();
		}
		log.warn(strings[1] + exitKey.getName());
		return null;
	}
	
	/**
	 * Entry i here is paired with entry i of defaultValues when both are passed to
	 * formatDisplayName.
	 */
	private static final String[] nameKeys = new String[] {
	    strings[0].toLowerCase()
	};
	
	private static final String[] defaultValues = new String[] {
	    ""
	};

	// Strings are stored XOR-encoded
	private static char[] toChars(String value)
	{
		char[] chars = value.toCharArray();
		// Only one-char inputs get this extra XOR, and it is applied before decode's positional
		// XOR; longer inputs pass through unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x3e;
		}
		return chars;
	}

	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 79;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 62;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
