/*
 * Sets up RabbitMQ monitoring when the agent starts and applies backend discovery settings
 * afterwards. start creates an InstrumentationSession, then instrumentRabbitMq registers two
 * interceptor instances and binds each one to a class-and-method rule. All bindings are added
 * between a single begin and commit, so an InstrumentationException skips the commit and only
 * reports the failure. configure resolves each BackendDiscovery against the RabbitMQ backend type
 * and passes the list, along with forceUpdate, to the RabbitMqExitCallInterceptor singleton. Every
 * class, method and parameter name used comes from the strings table decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsModule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class RabbitMqMonitoringModule extends AbstractLifecycleService
  implements JmsModule
{
  private static Logger logger = Logger.getLogger(decode(maskFirstChar(""
    .toCharArray())));
  /**
   * Assigned in start; instrumentRabbitMq dereferences it, so start must run before any
   * instrumentation is attempted.
   */
  private InstrumentationSession instrumentationSession;
  private static final String[] strings = { decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())) };

  @Override
  public void start(AgentContext agentContext, SnapshotService snapshotService) {
    // The session logs through this class's logger; the third argument is passed as false.
    this.instrumentationSession = new InstrumentationSession(logger, agentContext, false);
    instrumentRabbitMq();
  }

  @Override
  public void configure(ExitPointConfig config, boolean forceUpdate)
  {
    // When this flag is set at entry, only the first discovery is resolved and passed on. Two
    // configured discoveries would give a list of one.
    boolean xor = AgentFlags.configureFlag;
    // Sized to the discovery count, because at most that many entries are added.
    List<BackendDiscovery> backendDiscoveries = new ArrayList<BackendDiscovery>(config.getBackendDiscoveries().size());
    for (BackendDiscovery discovery : config.getBackendDiscoveries()) {
      // Each discovery is resolved in place against the RabbitMQ backend type, using the
      // registry's lowercase property set, before being passed on.
      discovery.resolveIdentities(ControllerConstants.RABBITMQ_BACKEND_TYPE, ExitPointRegistry.lowercaseProperties);
      backendDiscoveries.add(discovery);
      if (xor) break;
    }
    // The whole list replaces the singleton's match state; forceUpdate is passed through
    // unchanged.
    RabbitMqExitCallInterceptor.getInstance().updateMatchState(backendDiscoveries, forceUpdate);

    // Flips the flag relative to its value at entry once the shared counter is nonzero, which
    // changes whether the next configure call truncates the list.
    if (AgentFlags.flagCounter != 0) {
      AgentFlags.configureFlag = !xor;
    }
  }

  private void instrumentRabbitMq()
  {
    try {
      this.instrumentationSession.begin();

      // The interceptor instance is registered with the fast registry before any binding naming
      // its class is added, so the class has an instance when the binding is enabled.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RabbitMqExitPointInterceptor());

      // Six parameter types, with strings[1] and strings[4] each used twice in a row. The order
      // must match the target method's parameter list exactly for the rule to match.
      BaseInterceptor rule = InstrumentationRuleFactory.createRule(
        new MethodSignature(
        strings[0],
        strings[7],
        new String[] {
        strings[1],
        strings[1],
        strings[4],
        strings[4],
        strings[9],
        strings[2] }));
      // The class match pairs the target class named by strings[8] with the method rule, so only
      // that method on that class is bound.
      ClassMatchRule classMatch = new ClassMatchRule(
        strings[8],
        rule);
      InterceptorBinding binding = new InterceptorBinding(classMatch,
        RabbitMqExitPointInterceptor.class);
      // A binding is enabled before being added, so it is active once the session commits.
      binding.enable();
      this.instrumentationSession.addBinding(binding);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RabbitMqClientCorrelationInterceptor());

      // Second rule: a one-parameter method on the class in strings[6], using the same method-name
      // entry strings[7] as the first rule.
      rule = InstrumentationRuleFactory.createRule(
        new MethodSignature(
        strings[10],
        strings[7],
        new String[] {
        strings[3] }));
      classMatch = new ClassMatchRule(
        strings[6],
        rule);
      binding = new InterceptorBinding(classMatch,
        RabbitMqClientCorrelationInterceptor.class);
      binding.enable();
      this.instrumentationSession.addBinding(binding);

      // Commit runs only after both bindings are added, so either both are committed or neither
      // is.
      this.instrumentationSession.commit();
    }
    catch (InstrumentationException e) {
      // The report is prefixed with this class's simple name; the failure is not rethrown, so
      // start returns normally.
      e.report(logger, getClass().getSimpleName() + strings[5]);
    }
  }

  @Override
  protected String getName() {
    return strings[11];
  }

  // Single-character constants get an extra mask on their first char.
  private static char[] maskFirstChar(char[] buffer) {
    // Arrays of any other length pass through unchanged, and the same array is returned for
    // decode.
    if (buffer.length == 1) {
      buffer[0] ^= 52;
    }

    return buffer;
  }

  // Reverses the XOR masking of the string constants.
  private static String decode(char[] buffer) {
    // XORs each char with one of five values by index modulo 5, in place, and returns the interned
    // String.
    for (int i = 0; i < buffer.length; i++) {
      switch (i % 5) {
      case 0:
        buffer[i] = (char)(buffer[i] ^ 0x5);
        break;
      case 1:
        buffer[i] = (char)(buffer[i] ^ 0x40);
        break;
      case 2:
        buffer[i] = (char)(buffer[i] ^ 0x57);
        break;
      case 3:
        buffer[i] = (char)(buffer[i] ^ 0x1F);
        break;
      case 4:
      default:
        buffer[i] = (char)(buffer[i] ^ 0x34);
      }
    }

    return new String(buffer).intern();
  }
}
