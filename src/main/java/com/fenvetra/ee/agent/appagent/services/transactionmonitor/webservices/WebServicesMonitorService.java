/*
 * Sets up bytecode interceptors for CXF web services and keeps the CXF path-naming segment count
 * in step with configuration. The constructor opens an instrumentation session and binds both
 * interceptor classes by name in the boot registry. registerInterceptors then adds three rules
 * inside one begin/commit session: an exact method-name rule bound to CxfServiceInterceptor, and
 * two rules bound to CxfEndpointInterceptor, each carrying its own path-naming signature. The
 * segment count arrives from the config property or from change events, passes through
 * setSegmentCount into CxfPathNaming, and falls back to three when the value is not an integer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServicesMonitorService implements ServicePropertyListener
{
	public static final String entryClassName = decodeString(encodeChars(""));
	public static final String tracedClassAttribute = decodeString(encodeChars(""));
	public static final String tracedMethodAttribute = decodeString(encodeChars(""));
    public static final String pathSegmentSuffix = decodeString(encodeChars(""));
    public static final String pathRuleHeader = decodeString(encodeChars(""));
    public static final String pathSegmentPrefix = decodeString(encodeChars(""));
    public static final String pathSegmentSeparator = decodeString(encodeChars(""));
	public static final String entryMethodName = decodeString(encodeChars(""));
	private static final String segmentCountProperty = decodeString(encodeChars(""));
	public static final String pathSegmentFallback = decodeString(encodeChars(""));

	/**
	 * Log text pieces, used by position: 0 after a failed registration, 1 to 3 around a rejected
	 * segment count, 4 for an accepted count, 5 and 6 around a property change.
	 */
	private static final String[] messages = {
			decodeString(encodeChars("")),
			decodeString(encodeChars("")),
			decodeString(encodeChars("")),
			decodeString(encodeChars("")),
			decodeString(encodeChars("")),
			decodeString(encodeChars("")),
			decodeString(encodeChars(""))
	};
	
    /**
     * Fallback for text that does not parse. It matches the ConfigProperty default on
     * setSegmentCount.
     */
    static final int DEFAULT_SEGMENT_COUNT =3;

    private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));
    private final InstrumentationSession bciEngine;

	public WebServicesMonitorService(AgentContext agentContext, SnapshotService snapshotService)
	{
		boolean flag = AgentFlags.controlFlag;
		this.bciEngine = new InstrumentationSession(logger, agentContext);

		// Each interceptor class is registered under its own fully qualified name. These are the
		// same classes the bindings in registerInterceptors name.
		InterceptorClassRegistryBoot.bindClass(CxfServiceInterceptor.class.getName(), CxfServiceInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(CxfEndpointInterceptor.class.getName(), CxfEndpointInterceptor.class);
		if (flag)
		{
			AgentFlags.counter++;
		}
	}

	public void registerInterceptors()
	{
		try
		{
			// begin and commit bracket all three bindings. If any step throws
			// InstrumentationException, commit is not reached and the catch only logs the error.
			bciEngine.begin();

			// Matches the entry class on a method whose name equals entryMethodName exactly.
			ClassMatchRule eprule = new ClassMatchRule(entryClassName, new StringMatch(
					StringMatchType.EQUALS, entryMethodName));
			InterceptorBinding epbinding = new InterceptorBinding(eprule, CxfServiceInterceptor.class);
			bciEngine.addBinding(epbinding);

			// The class-level and method-level rules each receive a new MethodSignature from
			// createPathNamingRule rather than sharing one instance.
			ClassMatchRule epruleClass = new ClassMatchRule(tracedClassAttribute, createPathNamingRule());
			InterceptorBinding epbindingForClass = new InterceptorBinding(epruleClass, CxfEndpointInterceptor.class);
			bciEngine.addBinding(epbindingForClass);
			
			ClassMatchRule epruleMethod = new ClassMatchRule(tracedMethodAttribute, createPathNamingRule());
			InterceptorBinding epbindingForMethod = new InterceptorBinding(epruleMethod, CxfEndpointInterceptor.class);
			bciEngine.addBinding(epbindingForMethod);

			bciEngine.commit();
		}
		catch (InstrumentationException ex)
		{
			ex.log(logger, this.getClass().getSimpleName() + messages[0]);
		}
	}

	private MethodSignature createPathNamingRule()
	{
	    // The separator appears twice: as the second constructor argument, and as the second of
	    // four parameters added in the order prefix, separator, suffix, fallback.
	    MethodSignature epPathNaming1 = new MethodSignature(pathRuleHeader, pathSegmentSeparator);
        epPathNaming1.addParameter(pathSegmentPrefix);
        epPathNaming1.addParameter(pathSegmentSeparator);
        epPathNaming1.addParameter(pathSegmentSuffix);
        epPathNaming1.addParameter(pathSegmentFallback);
        return epPathNaming1;
	}

    @ConfigProperty(
        description = "Number of path segments to use in BT naming for CXF",
        name = "first-n-segments-in-cxf-path-name",
        defaultValue = "3"
    )
	public void setSegmentCount(String segmentCountStr) 
	{
	    try 
	    {
            // parseInt accepts signed values, so "0" or "-1" are passed on as they are. Null,
            // empty, non-numeric or out-of-int-range text such as "three" throws and falls back to
            // 3.
            CxfPathNaming.setSegmentCount(Integer.parseInt(segmentCountStr));
            if (logger.isDebugEnabled()) {
                logger.debug(messages[4] + segmentCountStr);
            }
        } 
	    catch (NumberFormatException e) 
	    {
	        // Only the log line depends on debug level. The fallback below is applied either way.
	        if (logger.isDebugEnabled()) {
	            logger.debug(messages[2] + segmentCountStr + messages[1] + segmentCountProperty + messages[3]);
	        }
	        CxfPathNaming.setSegmentCount(DEFAULT_SEGMENT_COUNT);
	    }
	}
	
    public void servicePropertyChanged(String serviceType, String propertyName, String newPropertyValue) 
    {
        boolean flag = AgentFlags.controlFlag;
        logger.debug(messages[6] + propertyName + messages[5] + newPropertyValue);
        // Only the segment-count property triggers an update; other names are just logged. A null
        // property name throws NullPointerException here.
        if(propertyName.equals(segmentCountProperty)) 
        {
            setSegmentCount(newPropertyValue);
        }
        if (AgentFlags.counter != 0)
        {
            AgentFlags.controlFlag = !flag;
        }
    }
    
    private static char[] encodeChars(String string)
    {
        char[] result = string.toCharArray();
        if (result.length == 1)
        {
            // Only a one-char input is altered, by XOR with 0x1f. Empty or longer input passes
            // through unchanged.
            result[0] ^= 0x1f;
        }
        return result;
    }

    private static String decodeString(char[] string)
    {
        for (int i = 0, len = string.length; i < len; i++)
        {
            // Each char is XORed with a key chosen by its index mod 5 (0x53, 0x4d, 6, 12, 0x1f for
            // positions 0 to 4). The array is changed in place and the interned result is
            // returned.
            string[i] ^= (char)((i % 5 > 3) ? 0x1f : ((i % 5 > 2) ? 12 : ((i % 5 > 1) ? 6 : ((i % 5 > 0) ? 0x4d : 0x53))));
        }
        return new String(string).intern();
    }
}
