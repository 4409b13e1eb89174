package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.util.AgentFlags;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.security.credentialstore.Codec;
import com.fenvetra.ee.util.security.credentialstore.CodecFactory;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits for the completion of individual configuration probes by the resolver
 * and exposes values for only the information sources which the probes
 * provided.
 *
 * <p>To use this class:
 * <ol>
 *   <li>Create a new instance by invoking the constructor with no arguments.</li>
 *   <li>Add probes for individual resolvers using the {@link #addCheck(EndUserMonitoringDelegate)}
 *       method.</li>
 *   <li>Call the {@link #waitFor(long, long)} method to wait for the data to be set by the
 *       probes. If {@link #waitFor(long, long)} returns {@code false}, the waiting has timed-out
 *       and the configuration source has not completed in time.</li>
 *   <li>Retrieve the configured values using the corresponding getter methods.</li>
 * </ol>
 *
 * <p>All {@code hasXXX} methods of the class return {@code true} only if a value of the type
 * {@code XXX} was obtained from a probe during {@link #waitFor(long, long)}.
 */
public class ResolverWaiter {
    private final List<EndUserMonitoringDelegate> checks = new ArrayList<EndUserMonitoringDelegate>();

    private String username;
    private ResolverConfig config;
    private AgentOptions options;
    private ResolverCredentials credentials;
    private String[] keys;

    public void addCheck(final EndUserMonitoringDelegate check) {
        if (check == null) {
            throw new NullPointerException(MESSAGES[0]);
        }
        checks.add(check);
    }

    /**
     * Constant for the {@link #waitFor(long, long)} method. If it is passed as the {@code maxMs}
     * argument, the method will wait for an unlimited amount of time for the completion of all the
     * checks.
     */
    public static final long NO_TIMEOUT = -1L;

    /**
     * Waits for the checks, registered by {@link #addCheck(EndUserMonitoringDelegate)} to initialize
     * values for the data they have been configured to find.
     *
     * @param maxMs The maximum total allotted waiting time for all checks to complete in
     * milliseconds. Passing {@link #NO_TIMEOUT} here can cause waiting indefinitely.
     *
     * @param sleepMs The amount of time this method will put the thread so sleep in between
     * probes for completion in milliseconds.
     *
     * @return {@code true} if and only if all values the checks provide were obtained in time.
     */
    public boolean waitFor(final long maxMs, final long sleepMs) throws InterruptedException {
        final boolean flag = AgentFlags.flag;
        if (maxMs == 0L) {
            throw new IllegalArgumentException(MESSAGES[2] + maxMs);
        }
        if (sleepMs <= 0L) {
            throw new IllegalArgumentException(MESSAGES[1] + sleepMs);
        }

        final long fixedMax = maxMs > NO_TIMEOUT ? maxMs : Long.MAX_VALUE;
        final boolean hasUsername = anyProvidesUsername();
        final boolean hasConfig = anyProvidesConfig();
        final boolean hasOptions = anyProvidesOptions();
        final boolean hasCredentials = anyProvidesCredentials();
        final boolean hasKeys = anyProvidesKeys();

        if (!(hasUsername || hasConfig || hasCredentials || hasKeys)) {
            throw new IllegalStateException(MESSAGES[4]);
        }

        boolean ok = false;
        final long t0 = Clock.now();
        while (true) {
            for (final EndUserMonitoringDelegate check : checks) {
                ProbeUtil.probe(check);

                if (!hasUsername() && check.hasUsername() ) {
                    username = check.getUsername();
                }
                if (!hasConfig() && check.hasConfig()) {
                    config = check.getConfig();
                }
                if (!hasOptions() && check.hasOptions()) {
                    options = check.getOptions();
                }
                if (!hasCredentials() && check.hasCredentials()) {
                    credentials = check.getCredentials();
                }
                if (!hasKeys() && check.hasKeys()) {
                    keys = check.getKeys();
                }

                // Done once every kind of value some check provides has been obtained
                if (hasUsername == hasUsername()
                        && hasConfig == hasConfig()
                        && hasOptions == hasOptions()
                        && hasCredentials == hasCredentials()
                        && hasKeys == hasKeys()) {
                    ok = true;
                    if (!flag) {
                        break;
                    }
                }
                if (flag) {
                    break;
                }
            }

            if (!ok) {
                Thread.sleep((int)sleepMs);
            }
            if (ok || Clock.now() - t0 >= fixedMax) {
                if (ok) {
                    try {
                        if (hasConfig && config.isEncrypted()) {
                            final String alg = config.getAlgorithm();
                            final String mode = config.getMode();
                            final Codec codec = new CodecFactory().create(alg, mode);
                            final String lp = codec.decode(credentials.getPassword());
                            credentials = new ResolverCredentials(credentials.getUser(), lp, false);

                            if (!(StringUtils.isEmpty(config.getKey()) && StringUtils.isEmpty(config.getSmi()) && StringUtils.isEmpty(config.getSvi()))) {
                                final String key = StringUtils.isEmpty(config.getKey()) ? config.getKey() : codec.decode(config.getKey());
                                final String smi = StringUtils.isEmpty(config.getSmi()) ? config.getSmi() : codec.decode(config.getSmi());
                                final String svi = StringUtils.isEmpty(config.getSvi()) ? config.getSvi() : codec.decode(config.getSvi());

                                config = new ResolverConfig(
                                        config.getId(),
                                        config.getName(),
                                        config.getType(),
                                        config.getVersion(),
                                        key,
                                        config.isEncrypted(),
                                        config.getAlgorithm(),
                                        config.getMode(),
                                        config.getOwner(),
                                        config.getGroup(),
                                        smi,
                                        svi,
                                        config.getAttributes()
                                );
                            }
                        }
                    } catch (final Exception ex) {
                        throw new IllegalStateException(MESSAGES[3], ex);
                    }
                }
                return ok;
            }
        }
    }

    private boolean anyProvidesUsername() {
        final boolean flag = AgentFlags.flag;
        for (final EndUserMonitoringDelegate check : checks) {
            if (check.providesUsername()) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    private boolean anyProvidesConfig() {
        final boolean flag = AgentFlags.flag;
        for (final EndUserMonitoringDelegate check : checks) {
            if (check.providesConfig()) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    private boolean anyProvidesOptions() {
        final boolean flag = AgentFlags.flag;
        for (final EndUserMonitoringDelegate check : checks) {
            if (check.providesOptions()) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    private boolean anyProvidesCredentials() {
        final boolean flag = AgentFlags.flag;
        for (final EndUserMonitoringDelegate check : checks) {
            if (check.providesCredentials()) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    private boolean anyProvidesKeys() {
        final boolean flag = AgentFlags.flag;
        for (final EndUserMonitoringDelegate check : checks) {
            if (check.providesKeys()) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    public boolean hasUsername() {
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasConfig() {
        return config != null;
    }

    public ResolverConfig getConfig() {
        return config;
    }

    public boolean hasOptions() {
        return options != null;
    }

    public AgentOptions getOptions() {
        return options;
    }

    public boolean hasCredentials() {
        return credentials != null
                && !StringUtils.isEmpty(credentials.getUser())
                && !StringUtils.isEmpty(credentials.getPassword());
    }

    public ResolverCredentials getCredentials() {
        return credentials;
    }

    public boolean hasKeys() {
        return keys != null;
    }

    public String[] getKeys() {
        return keys;
    }

    private static final String[] MESSAGES;

    // Decodes the exception messages
    static {
        final String[] encoded = new String[] {"", "", "", "", ""};
        final String[] decoded = new String[5];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                final int mask;
                switch (k % 5) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 118;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        MESSAGES = decoded;
    }
}
