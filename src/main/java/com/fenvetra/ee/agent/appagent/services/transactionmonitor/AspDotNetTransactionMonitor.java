/*
 * Supplies the transaction detector for ASP.NET entry points: it names its service, creates a
 * default agent delegate, holds a MonitorConfigImpl and registers a servlet naming interceptor as
 * its hook. selectNamingScheme finds the registered ASP_DOTNET handler and looks up a naming
 * scheme by one of two stored names. It applies the scheme straight to the discovery config when
 * that exists; otherwise it parks the scheme in a static field. applyConfig later picks the parked
 * scheme up after the base configuration has run, so the two methods may be called in either
 * order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AspDotNetTransactionMonitor extends AbstractTransactionDetector {

    @Override
    protected String getServiceName() {
        // Index 0 of the decoded constants is the service name; indexes 1 and 2 are naming scheme
        // names used by selectNamingScheme.
        return AspDotNetTransactionMonitor.strings[0];
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        // Each call builds a new delegate; no delegate is cached on the detector.
        return new DefaultAgentDelegate();
    }

    private static final Logger logger = Logger.getLogger(decode(""));
    /**
     * Per-instance configuration returned by getConfig; selectNamingScheme resolves scheme names
     * through it.
     */
    private MonitorConfigImpl config = new MonitorConfigImpl();

    /**
     * Static, so it is shared by every instance. Null means no scheme is waiting to be applied.
     */
    private static NamingScheme namingScheme = null;

    @Override
    public MonitorConfig getConfig() {
        return this.config;
    }

    // registers the naming interceptor for this detector
    @Override
    protected void registerHooks() {
        // The flag is read once, before registration; the shared counter is bumped after
        // registration only when the flag is nonzero.
        final int instrumentationFlag = AgentFlags.instrumentationFlag;
        // The interceptor is built with this detector's services, so those services must be set
        // before hooks are registered.
        final ServletNamingInterceptor servletInterceptor = new ServletNamingInterceptor(this.services);
        register(servletInterceptor);
        if (instrumentationFlag != 0) {
            ++AgentFlags.counter;
        }
    }

    @Override
    public void applyConfig(final TransactionConfig2 transactionConfig) throws ConfigException {
        // The base configuration runs first, and the parked scheme is then set on the discovery
        // config reached through getMatchPointConfig.
        super.applyConfig(transactionConfig);

        // apply a naming scheme that was selected before the configuration was available
        if (AspDotNetTransactionMonitor.namingScheme != null) {
            // The static field is not cleared here, so the same scheme is set again on each later
            // applyConfig until selectNamingScheme resets it.
            this.getMatchPointConfig().getDiscoveryConfig().setNamingScheme(AspDotNetTransactionMonitor.namingScheme);
        }
    }

    // selects the naming scheme; it is kept pending when the configuration is not available yet
    public static void selectNamingScheme(final boolean enabled) {
        final int instrumentationFlag = AgentFlags.instrumentationFlag;
        // The handler registered for ASP_DOTNET is cast to this class. If none is registered, the
        // method returns before touching the parked scheme.
        final AspDotNetTransactionMonitor monitor =
                (AspDotNetTransactionMonitor) TransactionMonitorAgentService.getEntryPointHandler(TransactionEntryPointType.ASP_DOTNET);
        if (monitor == null) {
            return;
        }

        // The parked scheme is cleared before the lookup, so a name that resolves to null leaves
        // nothing pending.
        AspDotNetTransactionMonitor.namingScheme = null;
        // enabled=true looks up the name at index 2 and false looks up index 1; either may resolve
        // to null.
        final NamingScheme scheme = monitor.getConfig().getNamingScheme(enabled ? AspDotNetTransactionMonitor.strings[2]
                : AspDotNetTransactionMonitor.strings[1]);
        if (scheme == null) {
            return;
        }

        // If either the match point config or its discovery config is missing, the scheme is only
        // parked for applyConfig to apply later.
        if (monitor.getMatchPointConfig() == null || monitor.getMatchPointConfig().getDiscoveryConfig() == null) {
            AspDotNetTransactionMonitor.namingScheme = scheme;
        } else {
            monitor.getMatchPointConfig().getDiscoveryConfig().setNamingScheme(scheme);
            // When the flag read at entry is nonzero, the scheme is also kept in the static field
            // after being set, so applyConfig sets it again.
            if (instrumentationFlag != 0) {
                AspDotNetTransactionMonitor.namingScheme = scheme;
            }
        }
        if (AgentFlags.counter != 0) {
            // The new value is computed from the flag read at entry, not from a fresh read.
            AgentFlags.instrumentationFlag = instrumentationFlag + 1;
        }
    }

    private static final String[] strings;
    static {
        // Three decoded constants: the service name and the two naming scheme names.
        final String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        strings =
                decoded;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final String s) {
        // Each character is XORed with a five-character key picked by position (i % 5), so index 7
        // uses the key at position 2. A one-character input gets an extra XOR with 0x19 before the
        // loop.
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x19;
        }
        for (int i = 0; charArray.length > i; ++i) {
            final char[] array = charArray;
            final int n = i;
            final char c;
            switch (i % 5) {
                case 0: {
                    c = ':';
                    break;
                }
                case 1: {
                    c = '\u0017';
                    break;
                }
                case 2: {
                    c = 'K';
                    break;
                }
                case 3: {
                    c = '[';
                    break;
                }
                default: {
                    c = '\u0019';
                    break;
                }
            }
            array[n] ^= c;
        }
        // Interning makes equal constants share one String instance.
        return new String(charArray).intern();
    }
}
