/*
 * Registers the Synapse interceptors. The constructor binds five interceptor classes under their
 * class names and opens an instrumentation session. apply then adds six bindings to that session.
 * Each binding pairs a class-match rule, made of a lookup string and an exact match on a decoded
 * value, with one interceptor. All names and match values are decoded once, when the class loads,
 * by the two helpers at the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EsbRuleConfigurator extends BaseInterceptorRegistrar {

  /**
   * The logger's name comes from the same decoding as the match values, and it is handed to both
   * the superclass and the session.
   */
  private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));
  private final InstrumentationSession registrar;

  /**
   * Decoded during class initialisation. The primary value matches only for the transaction
   * interceptor; the secondary value is shared by two correlation rules.
   */
  private static final String primaryMatchValue = decodeString(stringToChars(""));
  private static final String secondaryMatchValue = decodeString(stringToChars(""));

  /**
   * Eight decoded strings. apply uses every index, and index 6 twice, as the first argument of a
   * rule or as its match value.
   */
  private static final String[] lookupStrings =new String[]{
        decodeString(stringToChars("")), /* 0 */
        decodeString(stringToChars("")), /* 1 */
        decodeString(stringToChars("")), /* 2 */
        decodeString(stringToChars("")), /* 3 */
        decodeString(stringToChars("")), /* 4 */
        decodeString(stringToChars("")), /* 5 */
        decodeString(stringToChars("")), /* 6 */
        decodeString(stringToChars("")), /* 7 */
  };

  public EsbRuleConfigurator(AgentContext agentContext) {
    super(logger, agentContext);

    InterceptorClassRegistryBoot.bindClass(SynapseHttpTransactionInterceptor.class.getName(), SynapseHttpTransactionInterceptor.class);
    InterceptorClassRegistryBoot.bindClass(SynapseContextCloneInterceptor.class.getName(), SynapseContextCloneInterceptor.class);
    InterceptorClassRegistryBoot.bindClass(SynapseHttpDecoratorInterceptor.class.getName(), SynapseHttpDecoratorInterceptor.class);
    InterceptorClassRegistryBoot.bindClass(SynapseHttpNioDecoratorInterceptor.class.getName(), SynapseHttpNioDecoratorInterceptor.class);
    InterceptorClassRegistryBoot.bindClass(SynapseCorrelationInterceptor.class.getName(), SynapseCorrelationInterceptor.class);

    // apply adds every binding to this session, so the constructor must have run first.
    registrar = new InstrumentationSession(logger, agentContext);

    if (AgentFlags.secondaryCounter != 0) {
      AgentFlags.primaryCounter++;
    }
  }

  public void apply() {

    // Pairs entry 6 with an exact match on the primary value, for the HTTP transaction
    // interceptor.
    ClassMatchRule rule = new ClassMatchRule( lookupStrings[6],
        new StringMatch(StringMatchType.EQUALS, primaryMatchValue));
    InterceptorBinding binding = new InterceptorBinding( rule, SynapseHttpTransactionInterceptor.class );
    registrar.addBinding(binding);

    // Entry 6 again, but with the secondary value, so the correlation interceptor is bound here
    // and in the next rule.
    rule = new ClassMatchRule( lookupStrings[6],
        new StringMatch(StringMatchType.EQUALS, secondaryMatchValue));
    binding = new InterceptorBinding( rule, SynapseCorrelationInterceptor.class );
    registrar.addBinding(binding);

    rule = new ClassMatchRule( lookupStrings[7],
        new StringMatch(StringMatchType.EQUALS, secondaryMatchValue));
    binding = new InterceptorBinding( rule, SynapseCorrelationInterceptor.class );
    registrar.addBinding(binding);

    // Entries 1 and 2 form the one rule for the context-clone interceptor.
    rule = new ClassMatchRule( lookupStrings[1],
        new StringMatch(StringMatchType.EQUALS, lookupStrings[2]));
    binding = new InterceptorBinding( rule, SynapseContextCloneInterceptor.class );
    registrar.addBinding(binding);

    // The plain and NIO decorator interceptors each get one rule: entries 0 with 4, and 3 with 5.
    rule = new ClassMatchRule( lookupStrings[0],
        new StringMatch(StringMatchType.EQUALS, lookupStrings[4]));
    binding = new InterceptorBinding( rule, SynapseHttpDecoratorInterceptor.class );
    registrar.addBinding(binding);

    rule = new ClassMatchRule( lookupStrings[3],
        new StringMatch(StringMatchType.EQUALS, lookupStrings[5]));
    binding = new InterceptorBinding( rule, SynapseHttpNioDecoratorInterceptor.class );
    registrar.addBinding(binding);


    if (AgentFlags.primaryCounter != 0) {
      AgentFlags.secondaryCounter++;
    }
  }

  /**
   * toCharArray gives a new array, so the in-place decoding never touches the input string. A
   * one-character input is XORed with 0x19 and then with 63 in decodeString, which is c XOR 0x19
   * XOR 63.
   */
  private static char[] stringToChars( String in ) {
    char[] chars = in.toCharArray();
    // single-character strings get an extra mask
    if (chars.length == 1) {
      chars[0] ^= 0x19;
    }
    return chars;
  }

  private static String decodeString( char[] arr ) {
    // The five key values repeat. Position i uses c[i % 5], so position 5 uses 63 again.
    char[] c = new char[]{63,32,31,69,25};
    int i = 0;
    int j = arr.length;
    // XORs the given array in place, then builds the string from it.
    while( j > i ) {
      arr[i] ^= c[i%c.length];
      i++;
    }
    // The result is interned, so equal decoded values share one instance.
    return new String( arr ).intern();
  }

}
