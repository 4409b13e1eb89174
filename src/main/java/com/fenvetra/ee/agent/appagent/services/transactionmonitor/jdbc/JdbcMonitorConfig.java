/*
 * Tracks two flags that decide whether raw SQL is captured, and reacts to configuration changes
 * for the JDBC monitor. The constructor registers this object for a specific pair of property
 * keys, for all property changes and for config data changes, then replays the initial properties
 * through servicePropertyChanged. The raw-SQL flag comes from the application's call-graph
 * configuration in applyConfiguration, and the other flag comes from a service property;
 * isRawSqlEnabled is true when either is set. After a flag changes, refreshState asks the
 * JdbcMonitorService to reapply its rules, but only while the agent kernel is not yet started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JdbcMonitorConfig implements ServicePropertyListener, ConfigChangeListener {
    private static final Logger logger;
    /**
     * Both flags are static and volatile, so all instances share them and other threads see
     * updates without locking.
     */
    private static volatile boolean rawSql;
    private static volatile boolean enabled;
    private String configKey;
    private JdbcMonitorService resetter;

    private static final String[] strings = new String[8];

    static {
        strings[0] = decodeString(toKeyChars(""));
        strings[1] = decodeString(toKeyChars(""));
        strings[2] = decodeString(toKeyChars(""));
        strings[3] = decodeString(toKeyChars(""));
        strings[4] = decodeString(toKeyChars(""));
        strings[5] = decodeString(toKeyChars(""));
        strings[6] = decodeString(toKeyChars(""));
        strings[7] = decodeString(toKeyChars(""));
        logger = Logger.getLogger(decodeString(toKeyChars("")));
    }
    
    public JdbcMonitorConfig(final AgentConfigData data, final IConfigManager configChangeNotifier, final JdbcMonitorService resetter) {
        // configKey has to be set before registration and the initial replay, because
        // servicePropertyChanged compares each incoming key against it.
        this.configKey = JdbcMonitorConfig.strings[0];
        this.resetter = resetter;
        configChangeNotifier.registerConfigPropertyChangeListener(JdbcMonitorConfig.strings[2], new String[] { this.configKey, JdbcMonitorConfig.strings[1] }, this);
        configChangeNotifier.registerConfigPropertyChangeListener(this);
        configChangeNotifier.registerConfigDataChangeListener(ReflectionUtil.getClassKey(this.getClass()), this);
        // The initial properties go through the same handler as live changes, so the shutdown and
        // flag logic also apply at construction.
        this.applyInitialProperties(data.getProperties());
    }

    public static boolean isRawSqlEnabled() {
        return JdbcMonitorConfig.rawSql || JdbcMonitorConfig.enabled;
    }

    public void handleRequest(final RestRequest2 request) {
    }

    public void applyConfiguration(final RestRequest2 restRequest) {
        final ApplicationConfiguration applicationConfiguration = restRequest.getApplicationConfiguration();
        // A request without application configuration leaves both flags unchanged and triggers no
        // refresh.
        if (applicationConfiguration == null) {
            return;
        }
        JdbcMonitorConfig.rawSql = applicationConfiguration.getCallGraphConfiguration().isRawSQL();
        this.refreshState();
    }

    public void servicePropertyChanged(final String namespace, final String key, final String value) {
        JdbcMonitorConfig.logger.info(JdbcMonitorConfig.strings[3] + key + JdbcMonitorConfig.strings[4] + value);
        // For the configKey property, a value that Boolean.parseBoolean reads as true shuts down
        // the JDBC interceptors; that method treats anything other than a case-insensitive "true",
        // including null, as false.
        if (this.configKey.equals(key)) {
            if (Boolean.parseBoolean(value)) {
                JdbcInterceptors.shutdown();
            }
            // When feFlag is zero, handling ends here for configKey; otherwise it goes on to the
            // key check below.
            if (AgentFlags.feFlag == 0) {
                return;
            }
        }
        if (key.equals(JdbcMonitorConfig.strings[1])) {
            // A value that StringUtils.toBoolean cannot read falls back to the default of false
            // passed here.
            JdbcMonitorConfig.enabled = StringUtils.toBoolean(value, false);
            this.refreshState();
        }
    }

    /**
     * The index is passed straight to JdbcConnectionTagger.setSlot, and the annotation declares a
     * default of 1.
     */
    @ConfigProperty(name="oracle-clientid-index", defaultValue="1", description="Oracle client-id index for dbcam integration")
    public void setClientIdIndex(final int index) {
        JdbcConnectionTagger.setSlot(index);
    }
    
    private void applyInitialProperties(final Map<String, String> initialProperties) {
        // If feFlag is nonzero, only the first key in the map's iteration order is replayed.
        final int cgsFlag = AgentFlags.feFlag;
        for (final String k: initialProperties.keySet()) {
            this.servicePropertyChanged(JdbcMonitorConfig.strings[2], k, initialProperties.get(k));
            if (cgsFlag != 0) {
                break;
            }
        }
    }
    
    private void refreshState() {
        // Once the kernel reports started, this returns before logging or reapplying rules, so
        // later flag changes are seen only through isRawSqlEnabled.
        if (AgentKernel.getInstance().isStarted()) {
            return;
        }
        if (JdbcMonitorConfig.logger.isDebugEnabled()) {
            JdbcMonitorConfig.logger.debug(JdbcMonitorConfig.strings[5] + JdbcMonitorConfig.enabled + JdbcMonitorConfig.strings[7] + JdbcMonitorConfig.strings[6] + JdbcMonitorConfig.rawSql + "");
        }
        this.resetter.reapplyRules();
    }

    /**
     * A one-character input has its char XORed with 'H' first; inputs of any other length pass
     * through unchanged.
     */
    private static char[] toKeyChars(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= 'H';
        }
        return chars;
    }
    
    /**
     * XORs each char in place with a key chosen by index modulo 5 and returns the interned string.
     */
    private static String decodeString(char[] data) {
        int length;
        int index;
        int key;
        for (length = data.length, index = 0; length > index; ++index) {
            switch (index % 5) {
            case 0: {
                key = 115;
                break;
            }
            case 1: {
                key = 112;
                break;
            }
            case 2: {
                key = 30;
                break;
            }
            case 3: {
                key = 59;
                break;
            }
            default: {
                key = 72;
                break;
            }
            }
            data[index] ^= (char)key;
        }
        return new String(data).intern();
    }
}
