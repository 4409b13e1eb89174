/*
 * Installs end-user-monitoring instrumentation into the agent. At initialize it binds fast
 * interceptor instances and registers fixed class/method rules straight into the agent context's
 * interceptor registry. Later calls replace rule sets through separate InstrumentationSession
 * objects, each following the same order: ensureSinks, resetSession on that one session, add
 * bindings, then flushSink. Sessions are built with the registry captured in initialize, so any
 * created earlier would hold null. A static map, filled once at class load, supplies the bindings
 * that applyMatchingRules attaches for each enabled entry-point key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EumInjectionService
  implements ServicePropertyListener, ConfigChangeListener
{
  private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));
  /**
   * Shared by every instance and filled only by the static block at the end; applyMatchingRules
   * looks up each EntryPointFlags key here and skips keys with no entry.
   */
  private static final Map<String, List<InterceptorBinding>> rulesByName = new HashMap();
  /**
   * Set in initialize; addRule registers through it and ensureSinks passes it to every new
   * session.
   */
  private AgentContext registry;
  /**
   * Each apply method resets and flushes only its own session, so the rule sets they hold are
   * replaced independently of one another.
   */
  private InstrumentationSession jspSink;
  private InstrumentationSession injectionSink;
  private InstrumentationSession attachSink;
  private InstrumentationSession parserSink;
  private InstrumentationSession ruleSink;
  /**
   * Built at class load by xorDecode; every use below is by position, so reordering entries
   * changes which string each call gets. Java runs static initializers in textual order, so this
   * array and the map exist before the static block at the end reads them.
   */
  private static final String[] encodedStrings = { xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")) };
  
  public void onConfigData(AgentConfigData configData) {}
  
  public void start(AgentConfigData configData, IConfigManager configManager)
  {
    // Hands this listener and the config manager to EumConfigManager, which then delivers EUM
    // configuration to the apply methods.
    EumConfigManager.register(configManager, this);
  }
  
  public void initialize(AgentContext agentContext, SnapshotService snapshotService)
  {
    this.registry = agentContext;
    // Makes these instances reachable through the fast-interceptor registry; the default rules
    // registered below name two of these classes.
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EumGrailsAttributeInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JspServiceMarkerInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletEUMInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletEUMInterceptor());
    // Must follow the assignment of registry, which addRule dereferences.
    registerDefaultRules();
  }
  
  /**
   * Replaces the rule session's contents with the single service-rule binding and applies it.
   */
  public void activate()
  {
    ensureSinks();
    BaseInterceptorRegistrar.resetSession(this.ruleSink);
    registerEumRules();
    flushSink(this.ruleSink);
  }
  
  /**
   * Same reset and flush as activate, but with no binding added in between.
   */
  public void refresh()
  {
    ensureSinks();
    BaseInterceptorRegistrar.resetSession(this.ruleSink);
    flushSink(this.ruleSink);
  }
  
  /**
   * Assumes ruleSink exists; its only caller runs after ensureSinks.
   */
  private void addPreparedRule(InterceptorBinding binding)
  {
    this.ruleSink.addBinding(binding);
  }
  
  /**
   * Nine single-method rules, several sharing one class; they go to the registry directly,
   * bypassing every session, so none of the apply methods touch them.
   */
  private void registerDefaultRules()
  {
    addRule(encodedStrings[8], encodedStrings[5], ServletEUMInterceptor.class);
    addRule(encodedStrings[2], encodedStrings[5], ServletEUMInterceptor.class);
    addRule(encodedStrings[3], encodedStrings[6], EumGrailsAttributeInterceptor.class);
    addRule(encodedStrings[11], encodedStrings[12], ServletEUMInterceptor.class);
    addRule(encodedStrings[4], encodedStrings[1], ServletEUMInterceptor.class);
    addRule(encodedStrings[4], encodedStrings[9], ServletEUMInterceptor.class);
    addRule(encodedStrings[4], encodedStrings[7], ServletEUMInterceptor.class);
    
    addRule(encodedStrings[13], encodedStrings[14], ServletEUMInterceptor.class);
    addRule(encodedStrings[10], encodedStrings[14], ServletEUMInterceptor.class);
  }
  
  /**
   * Note the argument order: method name first, then class name.
   */
  private void addRule(String methodName, String className, Class<? extends AbstractInterceptor> interceptorClass)
  {
    ClassMatchRule classMatchRule = new ClassMatchRule(className, new String[] { methodName });
    InterceptorBinding binding = new InterceptorBinding(classMatchRule, interceptorClass);
    this.registry.getInterceptorRegistry().register(binding);
  }
  
  private void registerEumRules()
  {
    addPreparedRule(buildServiceRules());
  }
  
  /**
   * Differs from buildHttpRules only in the context matcher: this one matches by inheritance from
   * a named class, the other takes a servlet matcher seeded with
   * ServletMonitorConfigurator.defaultRules.
   */
  public static RuleInterceptor buildServiceRules()
  {
    InjectionRule injectionRule = new InjectionRule();
    injectionRule.setContext(MethodMatcherFactory.createMatcher(POJOMatchType.INHERITS_FROM_CLASS, encodedStrings[19], encodedStrings[17], LOG));
    injectionRule.setMatchRule(encodedStrings[16], encodedStrings[22]);
    injectionRule.setInvokeTarget(encodedStrings[24], encodedStrings[16], 0);
    injectionRule.setInterceptorClass(Profile.class);
    return injectionRule.createInterceptor();
  }
  
  /**
   * Same shape as buildServiceRules but with its own match rule and invoke target entries and
   * EumFooterInterceptor as the interceptor.
   */
  public static RuleInterceptor buildPageRules()
  {
    InjectionRule injectionRule = new InjectionRule();
    injectionRule.setContext(MethodMatcherFactory.createMatcher(POJOMatchType.INHERITS_FROM_CLASS, encodedStrings[19], encodedStrings[17], LOG));
    injectionRule.setMatchRule(encodedStrings[16], encodedStrings[20]);
    injectionRule.setInvokeTarget(encodedStrings[18], encodedStrings[16], 0);
    injectionRule.setInterceptorClass(EumFooterInterceptor.class);
    return injectionRule.createInterceptor();
  }
  
  public static RuleInterceptor buildHttpRules()
  {
    InjectionRule injectionRule = new InjectionRule();
    injectionRule.setContext(MethodMatcherFactory.createServletMatcher(POJOMatchType.INHERITS_FROM_CLASS, encodedStrings[23], ServletMonitorConfigurator.defaultRules));
    injectionRule.setMatchRule(encodedStrings[16], encodedStrings[22]);
    injectionRule.setInvokeTarget(encodedStrings[24], encodedStrings[16], 0);
    injectionRule.setInterceptorClass(Profile.class);
    return injectionRule.createInterceptor();
  }
  
  public void onRequestStart(RestRequest2 request) {}
  
  public void onRequestEnd(RestRequest2 request) {}
  
  public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {}
  
  /**
   * A null array still resets and flushes the session, leaving it with no bindings; disabled rules
   * are skipped.
   */
  public void applyInjectionRules(EUMInjectionRule[] injectionRules)
  {
    boolean singlePass = AgentFlags.singlePass;
    
    ensureSinks();
    // Guarded so the array is only rendered to text when debug logging is on.
    if (LOG.isDebugEnabled()) {
      LOG.debug(encodedStrings[0] + StringUtils.arrayToString(injectionRules));
    }
    BaseInterceptorRegistrar.resetSession(this.injectionSink);
    if (injectionRules != null)
    {
      EUMInjectionRule[] ruleArray = injectionRules;int count = ruleArray.length;
      for (int i = 0; i < count; i++)
      {
        EUMInjectionRule injectionRule = ruleArray[i];
        if (injectionRule.isEnabled()) {
          this.injectionSink.addBinding(buildInjectionRule(injectionRule));
        }
        // With singlePass set, the loop stops after the first element whether or not that element
        // was enabled.
        if (singlePass) {
          break;
        }
      }
    }
    flushSink(this.injectionSink);
  }
  
  /**
   * Idempotent: each session is created once, on first need, and reused afterwards.
   */
  private void ensureSinks()
  {
    if (this.injectionSink == null) {
      this.injectionSink = new InstrumentationSession(LOG, this.registry);
    }
    if (this.jspSink == null) {
      this.jspSink = new InstrumentationSession(LOG, this.registry);
    }
    if (this.attachSink == null) {
      this.attachSink = new InstrumentationSession(LOG, this.registry);
    }
    if (this.parserSink == null) {
      this.parserSink = new InstrumentationSession(LOG, this.registry);
    }
    if (this.ruleSink == null) {
      this.ruleSink = new InstrumentationSession(LOG, this.registry);
    }
  }
  
  /**
   * Picks the interceptor class from two flags and the matcher class from the method definition's
   * match type, then attaches the source rule as the binding's destination. Example:
   * executeOnMethodBegin false, injectHeader true, type MATCHES_CLASS gives
   * EumHeaderEndInterceptor with a ClassMatchRule on the named class and exact method name.
   */
  private InterceptorBinding buildInjectionRule(EUMInjectionRule injectionRule)
  {
    boolean singlePass = AgentFlags.singlePass;
    
    Class interceptorClass;
    if (injectionRule.isExecuteOnMethodBegin())
    {
      interceptorClass = injectionRule.isInjectHeader() ? WebServiceFastInterceptor.class : EumBodyBeginInterceptor.class;
      // With singlePass, begin-time rules get the same end-time classes as the else branch.
      if (singlePass) {
        interceptorClass = injectionRule.isInjectHeader() ? EumHeaderEndInterceptor.class : EumBodyEndInterceptor.class;
      }
    }
    else
    {
      interceptorClass = injectionRule.isInjectHeader() ? EumHeaderEndInterceptor.class : EumBodyEndInterceptor.class;
    }
    POJOMethodDefinition methodDefinition = injectionRule.getInstrumentationMethod();
    // Method names are matched only by exact equality.
    StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, methodDefinition.getMethodName());
    InterceptorRule matchRule = null;
    
    // Without singlePass, each listed match type maps to its own rule class and any other type
    // leaves matchRule null.
    switch (methodDefinition.getMatchType())
    {
    case MATCHES_CLASS: 
      matchRule = new ClassMatchRule(methodDefinition.getClassName(), methodMatch);
      if (!singlePass) {
        break;
      }
    case INHERITS_FROM_CLASS: 
      matchRule = new ClassMatchRule3(methodDefinition.getClassName(), methodMatch);
      if (!singlePass) {
        break;
      }
    case IMPLEMENTS_INTERFACE: 
      matchRule = new ClassMatchRule4(methodDefinition.getClassName(), methodMatch);
      if (!singlePass) {
        break;
      }
    case HAS_CLASS_ANNOTATION: 
      matchRule = new ClassNameMatcher(methodDefinition.getClassName(), methodMatch);
      if (!singlePass) {
        break;
      }
    default: 
      matchRule = null;
    }
    InterceptorBinding binding = new InterceptorBinding(matchRule, interceptorClass);
    MessageDestination destination = new MessageDestination(injectionRule);
    binding.setDestination(destination);
    
    return binding;
  }
  
  /**
   * Collects, for every key the flags enable, all bindings stored under that key in rulesByName,
   * then applies them as one session.
   */
  public void applyMatchingRules(EntryPointFlags entryPointFlags)
  {
    boolean singlePass = AgentFlags.singlePass;
    
    ensureSinks();
    
    BaseInterceptorRegistrar.resetSession(this.attachSink);
    String[] keys = EntryPointFlags.ALL_KEYS;int count = keys.length;
    for (int i = 0; i < count; i++)
    {
      String key = keys[i];
      if (entryPointFlags.isEnabled(key))
      {
        List bindings = (List)rulesByName.get(key);
        if (bindings != null)
        {
          // Logged at info once per enabled key that has bindings.
          LOG.info(encodedStrings[21] + key);
          Iterator iterator = bindings.iterator();
          while (iterator.hasNext())
          {
            InterceptorBinding binding = (InterceptorBinding)iterator.next();
            this.attachSink.addBinding(binding);
            if (singlePass) {
              break;
            }
          }
        }
      }
      if (singlePass) {
        break;
      }
    }
    flushSink(this.attachSink);
  }
  
  /**
   * Each parser rule becomes an InjectionRule and then a RuleInterceptor added to the parser
   * session; a null array leaves the session empty after the flush.
   */
  public void applyParserRules(EUMParserRule[] parserRules)
  {
    boolean singlePass = AgentFlags.singlePass;
    if (LOG.isDebugEnabled()) {
      LOG.debug(encodedStrings[25] + StringUtils.arrayToString(parserRules));
    }
    ensureSinks();
    BaseInterceptorRegistrar.resetSession(this.parserSink);
    if (parserRules != null) {
      for (int i = 0; i < parserRules.length; i++)
      {
        EUMParserRule parserRule = parserRules[i];
        InjectionRule injectionRule = InjectionRule.fromParserRule(parserRule);
        RuleInterceptor ruleInterceptor = injectionRule.createInterceptor();
        this.parserSink.addBinding(ruleInterceptor);
        if (singlePass) {
          break;
        }
      }
    }
    flushSink(this.parserSink);
  }
  
  /**
   * Failures are logged with this class's simple name as a prefix and not rethrown, so callers
   * always return normally after a failed apply.
   */
  private static void flushSink(InstrumentationSession session)
  {
    try
    {
      session.apply();
    }
    catch (InstrumentationException exception)
    {
      exception.log(LOG, EumInjectionService.class.getSimpleName() + encodedStrings[15]);
    }
  }
  
  /**
   * Copies the characters; only a one-character input is pre-XORed with 0x14, longer or empty
   * input passes through unchanged.
   */
  private static char[] toXorChars(String data)
  {
    char[] xor = data.toCharArray();
    if (xor.length == 1)
    {
      xor[0] = ((char)(xor[0] ^ 0x14));
    }
    return xor;
  }
  
  /**
   * XORs each character in place with a key chosen by its index modulo 5, for example index 7
   * gives 7 % 5 = 2 and key 126, then returns the interned result.
   */
  private static String xorDecode(char[] xor)
  {
    int n = xor.length;
    for (int i = 0; i < n; i++)
    {
      char c = xor[i];
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 2;
        break;
      case 1: 
        key = 53;
        break;
      case 2: 
        key = 126;
        break;
      case 3: 
        key = 120;
        break;
      default: 
        key = 20;
      }
      xor[i] = ((char)(c ^ key));
    }
    return new String(xor).intern();
  }
  
  static
  {
    ArrayList bindings = new ArrayList();
    
    // One binding for VelocityAttributeBindInterceptor on a method signature with four parameter
    // types, the first two identical.
    bindings.add(new InterceptorBinding(new ClassMatchRule(encodedStrings[31], new MethodSignature(encodedStrings[26], encodedStrings[30], new String[] { encodedStrings[27], encodedStrings[27], encodedStrings[28], encodedStrings[29] })), VelocityAttributeBindInterceptor.class));
    

    // Stores the list under a single key, so applyMatchingRules attaches it only when that key is
    // enabled.
    rulesByName.put(xorDecode(toXorChars("")), bindings);
  }
}
