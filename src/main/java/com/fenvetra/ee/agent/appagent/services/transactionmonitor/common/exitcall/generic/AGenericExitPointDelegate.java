/*
 * Gives each generic exit point a backend resolver, built once in the constructor from the
 * exit-call class that the subclass names. The resolver class is found by reflection from that
 * exit-call class's name and is created through BackendResolverFactory with this delegate. If any
 * step fails, the failure is logged as a warning and the resolver stays null. Later, configure
 * resolves the identities of the tracker's backend discoveries and hands them to that same
 * resolver, so construction must finish before configure is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AGenericExitPointDelegate extends AbstractLifecycleService implements DoNotObfuscate {

    /**
     * Masked constants, unmasked once when the class loads: index 0 is the warning logged when
     * resolver creation fails, 1 ends the message for a wrong exit-call class, 2 is the suffix
     * that names the resolver class, and 3 starts the debug line in configure.
     */
    private static final String[] strings = {unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")), unmask(toChars(""))};

    private static final Logger logger = Logger.getLogger(unmask(toChars("")));

    /**
     * Assigned once in the constructor; null when createBackendResolver caught a failure.
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    /**
     * getGenericExitCall runs here, before the subclass's own field initializers, so its result
     * must not depend on subclass instance state.
     */
    public AGenericExitPointDelegate() {

        backendResolver = createBackendResolver(this.getGenericExitCall());
    }

    public abstract String getGenericExitPointType();

    public abstract Class getGenericExitCall();

    public final AGenericExitTypeBackendResolver getBackendResolver() {

        return backendResolver;
    }

    private AGenericExitTypeBackendResolver createBackendResolver(Class genericExitCallClass) {

        AGenericExitTypeBackendResolver backendResolver;

        try {
            // Rejects an exit-call class that is not an AGenericTypeCurrentExitCall; the
            // IllegalStateException is caught below like any other failure, so the caller sees
            // only a warning and a null resolver.
            if (!(AGenericTypeCurrentExitCall.class.isAssignableFrom(genericExitCallClass)))
                throw new IllegalStateException(ReflectionUtil.classNameOf(
                        genericExitCallClass) + strings[1]);
            // The resolver class name is the name ReflectionUtil.classNameOf gives for the
            // exit-call class with the suffix in strings[2] appended; a missing class, a failing
            // constructor or a bad cast all end in the catch block.
            backendResolver = BackendResolverFactory.createResolver(
                    Class.forName(ReflectionUtil.classNameOf(genericExitCallClass) + strings[2]),
                    this);
        }
        catch (Throwable e) {
            logger.warn(strings[0], e);
            backendResolver = null;
        }
        return backendResolver;
    }

    @Override
    public void configure(ExitPointConfig tracker, boolean changedByController) {
        boolean flag = AgentFlags.enabled;
        // Presized to the number of discoveries; each one has its identities resolved before it is
        // added.
        List<BackendDiscovery> discoveries = new ArrayList<>(tracker.getBackendDiscoveries().size());

        // The guard keeps the discovery list from being turned into a string when debug logging is
        // off.
        if (logger.isDebugEnabled()) logger.debug(strings[3] +
                                                  tracker.getBackendDiscoveries() +
                                                  "");

        for (BackendDiscovery discovery : tracker.getBackendDiscoveries()) {
            discovery.resolveIdentities();
            discoveries.add(discovery);
            if (flag) {
                AgentFlags.counter++;
                break;
            }
        }

        getBackendResolver().initialize(discoveries, true);
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    // Reverses the XOR mask applied to the string constants.
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
