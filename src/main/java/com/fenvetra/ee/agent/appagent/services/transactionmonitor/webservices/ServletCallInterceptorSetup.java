/*
 * Registers instrumentation rules that attach three interceptor classes to targets matched by
 * exact string. The constructor records two call-type names with the snapshot service and binds
 * the interceptor classes by name in the boot registry. setupRules then opens an
 * InstrumentationSession, adds the transport, service and request bindings in that order,
 * registers the call names and commits. A failure anywhere in that sequence is logged rather than
 * thrown, and commit is then skipped. Every name used in the rules comes from a static field
 * decoded in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.OracleOSBHTTPResponseTimeInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletCallInterceptorSetup extends AbstractInterceptorRegistrar
{
    private static final Logger logger;
    public static final String servletCallName;
    public static final String servletCallAlias;
    private static final String methodKey;
    private static final String servletClassKey;
    private static final String matchKey;

    private static final String matchValue;
    private static final String methodValue;
    private static final String matchSecondary;
    /**
     * One session per setup object; setupRules begins and commits it, so a second call to
     * setupRules works on the same session.
     */
    private final InstrumentationSession ruleContext;
    private static final String[] encodedStrings;

    public ServletCallInterceptorSetup(AgentContext ctx, SnapshotService ss)
    {
        super(ctx);
        int _flag;
        // Read once at construction and used only to decide whether the shared counter is
        // incremented at the end.
        _flag = AgentFlags.flagLevel;
 
        this.ruleContext = new InstrumentationSession(logger, ctx);

        // Both names map to the SERVLET call type with the same third argument, so the snapshot
        // service receives identical registrations for either name.
        ss.registerCallType(servletCallName, CallType.SERVLET, encodedStrings[0]);
        ss.registerCallType(servletCallAlias, CallType.SERVLET, encodedStrings[0]);

        // Each interceptor is bound under its own fully qualified class name; HttpExitCallProbe is
        // bound here and again in registerRequestRule.
        InterceptorClassRegistryBoot.bindClass(OracleOSBHTTPResponseTimeInterceptor.class.getName(), OracleOSBHTTPResponseTimeInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpClientUriInterceptor.class.getName(), HttpClientUriInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpExitCallProbe.class.getName(), HttpExitCallProbe.class);
        // Shared counter bumped when the flag is set
        if (_flag != 0)
        {
             AgentFlags.counter++;
        }
    }

    public void setupRules()
    {
        try
        {
            // The session is opened before any binding is added and is committed only after all
            // three rules and the call names return normally.
            this.ruleContext.begin();

            registerTransportRule();
            registerServiceRule();
            registerRequestRule();

            addCallNames(servletCallName, servletCallAlias);

            this.ruleContext.commit();
        }
        catch (InstrumentationException ie)
        {
            // The message is the runtime simple class name plus a decoded suffix, so a subclass
            // logs under its own name.
            ie.log(logger, getClass().getSimpleName() + encodedStrings[1]);
        }
    }

    private void registerServiceRule()
    {
        // Pairs matchKey with an exact EQUALS match on matchSecondary and binds
        // HttpClientUriInterceptor to that rule.
        ClassMatchRule cmr = new ClassMatchRule(matchKey, new StringMatch(StringMatchType.EQUALS, matchSecondary));
        InterceptorBinding ib = new InterceptorBinding(cmr, HttpClientUriInterceptor.class);
        this.ruleContext.addBinding(ib);
    }

    private void registerTransportRule()
    {
        // Pairs servletClassKey with an exact EQUALS match on matchValue and binds the OSB
        // response-time interceptor to it.
        ClassMatchRule cmr = new ClassMatchRule(servletClassKey, new StringMatch(StringMatchType.EQUALS, matchValue));
        InterceptorBinding ib = new InterceptorBinding(cmr, OracleOSBHTTPResponseTimeInterceptor.class);
        this.ruleContext.addBinding(ib);
    }
        
    private void registerRequestRule()
    {
        // Repeats the constructor's binding of HttpExitCallProbe before the rule that uses it is
        // built.
        InterceptorClassRegistryBoot.bindClass(HttpExitCallProbe.class.getName(), HttpExitCallProbe.class);

        ClassMatchRule cmr = new ClassMatchRule(methodKey, new StringMatch(StringMatchType.EQUALS, methodValue));
        InterceptorBinding ib = new InterceptorBinding(cmr, HttpExitCallProbe.class);
        this.ruleContext.addBinding(ib);
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    // First step of the XOR string decoding
    private static char[] decodeChars(String s) {
  char[] toReturn = s.toCharArray();
  // Only a single-char input gets this extra XOR; longer strings pass to decodeString unchanged.
  if(toReturn.length== 1) {
      toReturn[0] ^= '_';   
  }
      return toReturn;
 }

 // Second step of the XOR string decoding
 private static String decodeString(char[] chars) {
  // Five-key XOR cycle by index mod 5, so indices 0 and 5 share the case 0 key; chars is changed
  // in place and the interned result is returned.
  int l = chars.length;
   for (int c = 0; c < l; c++) {
     switch(c%5) {
      case 0: 
       chars[c] ^= 26;
       break;
      case 1: 
       chars[c] ^= 66;
       break;
      case 2: 
       chars[c] ^= 26;
       break;
      case 3: 
       chars[c] ^= 68;
       break;
      default: 
       chars[c] ^= 95;
    }
   }
  return new String(chars).intern();
}


    static 
    {
        // All static finals are assigned in one pass here. strings[0] becomes the third argument
        // to registerCallType and strings[1] the failure-log suffix. The logger is assigned last.
        String[] strings = new String[2];
        servletClassKey = decodeString(decodeChars(""));
        methodKey = decodeString(decodeChars(""));
        matchKey = decodeString(decodeChars(""));
        matchValue = decodeString(decodeChars(""));
        methodValue = decodeString(decodeChars(""));
        matchSecondary = decodeString(decodeChars(""));
        servletCallName = decodeString(decodeChars(""));
        servletCallAlias = decodeString(decodeChars(""));
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        encodedStrings = strings;
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }
}
