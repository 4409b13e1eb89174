/*
 * Watches agent configuration for a list of class-and-method entries and for a boolean switch. The
 * constructor registers a PropertyCounter and this object as change listeners for one
 * configuration section. servicePropertyChanged then rebuilds the InstrumentationSession from the
 * entry list, adding an exit instrumentation routed to Settings for each entry and applying them
 * together. The enabled flag is an AtomicBoolean that onPropertiesLoaded and
 * servicePropertyChanged both update through updateEnabled and that isEnabled reads. Configuration
 * keys and log texts come from the static keys array, filled at class load by prepare and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpringBeanMonitorService implements ServicePropertyListener {
    
    private final static Logger logger = Logger.getLogger(decode(prepare("")));
    public static final String EMPTY_STRING = "";

    /**
     * Receives changes to the key at keys[3]; getCount exposes its tally.
     */
    private final PropertyCounter counter;
    private final InstrumentationSession session;
    /**
     * Starts as true, so the service counts as enabled until configuration supplies another value.
     */
    private final AtomicBoolean enabled;
    /**
     * Built once at class load: index 4 is the configuration section, index 3 is the key handed to
     * the counter, indexes 2 and 1 are the keys handled by this class, and indexes 0, 5, 6 and 7
     * serve as log message prefixes.
     */
    private static final String[] keys = new String[] {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };


    public SpringBeanMonitorService(IConfigManager configManager, AgentContext context) {
        int flag = AgentFlags.branchFlag;
        counter = new PropertyCounter();
        enabled = new AtomicBoolean(true);
        // The counter is registered for its single key first; this object is then registered for
        // the entry-list key and the enabled key of the same section.
        configManager.registerConfigPropertyChangeListener(keys[4],
                                                                keys[3],
                                                                counter);
        configManager.registerConfigPropertyChangeListener(keys[4],
                                                                new String[]{keys[2], keys[1]},
                                                                this);
        session = new InstrumentationSession(logger, context);
        // Registers Settings under its own class name, because every ExitInstrumentation built in
        // servicePropertyChanged names Settings.class as its target.
        InterceptorClassRegistryBoot.bindClass(Settings.class.getName(), Settings.class);
        if (flag != 0) {
            int count = AgentFlags.flagCounter;
            count++;
            AgentFlags.flagCounter = count;
        }
    }
    
    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener#onPropertiesLoaded(com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData)
     */
    public void onPropertiesLoaded(AgentConfigData props) {
        // The map is raw, so the value is cast to String; a null map or an absent key leaves
        // enabled unchanged.
        Map allProps = props.getProperties();
        if (allProps != null) {
            String isEnabled = (String) allProps.get(keys[1]);
            if (isEnabled != null) {
                updateEnabled(isEnabled);
            }
        }
    }    

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener#servicePropertyChanged(java.lang.String, java.lang.String, java.lang.String)
     */
    public void servicePropertyChanged(String section, String key, String value) {
        int flag = AgentFlags.branchFlag;
        handling:
        {
            try {
                // Instrument each docmd in array
                if (key.equals(keys[2])) {
                    // The session is cleared before the new list is read, so entries from an
                    // earlier value are not carried into the next apply.
                    session.clear();
                    if (StringUtils.isEmpty(key)) {     
                        return;
                    }
                    String[] docmds = StringUtils.split(value);

                    if (logger.isDebugEnabled()) {
                        logger.debug(keys[7] + Arrays.toString(docmds));
                    }
    
                    for (String docmd : docmds) {
                        // Each entry is cut at the index returned by indexOf: the text before it
                        // becomes the class name and the text after that character becomes the
                        // method name.
                        String className = docmd.substring(0, docmd.indexOf(""));
                        String methodName = docmd.substring(docmd.indexOf("") + 1);
                        ExitInstrumentation ei = new ExitInstrumentation(POJOMatchType.MATCHES_CLASS,
                                                                         className,
                                                                         methodName,
                                                                         Settings.class);
                        session.add(ei);
                        logger.info(keys[6] + className + "" + methodName);
                        if (flag != 0) {
                            break;
                        }
                    }
                    // Applied once, after every entry has been added, rather than once per entry.
                    session.apply();
                    if (flag == 0) {
                        // Leaving the labelled block skips the keys[1] check below.
                        break handling;
                    }
                }
                if (key.equals(keys[1])) {
                    updateEnabled(value);
                }
            } catch (InstrumentationException e) {
                // A failure from add or apply is logged with the class's simple name and keys[5]
                // as context, and it does not propagate to the caller.
                e.log(logger, getClass().getSimpleName() + keys[5]);
            }
        }
        if (AgentFlags.flagCounter != 0) {
            AgentFlags.branchFlag = flag == 0 ? 1 : 0;
        }
    }
    
    private void updateEnabled(String isEnabled) {
        // The current value is passed as the fallback argument to toBoolean.
        this.enabled.set(StringUtils.toBoolean(isEnabled, this.enabled.get()));
        logger.info(keys[0] + enabled.get() + "");
    }
    
    public boolean isEnabled() {
        return enabled.get();
    }
    
    public int getCount() {
        return counter.getCount();
    }

    /**
     * Only a one-character input is altered, by XOR with 0x02; empty and longer inputs are
     * returned as is. The array comes from toCharArray, so it is a fresh copy that decode may
     * overwrite.
     */
    private static char[] prepare(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0]^0x02);
        }
        return chars;
    }

    /**
     * XORs each character in place with keyFor of its index and interns the result. For example,
     * index 6 gives 6 % 5 = 1, so that character is XORed with 0x08.
     */
    private static String decode(final char[] c) {
        char[] chars = c;
        final int charsLength = chars.length;
        for (int i = 0; i < charsLength; i++) {
            char[] cArr = chars;
            int j = i;
            cArr[j] = (char) (cArr[j]^keyFor(i));
        }
        return new String(chars).intern();
    }

    /**
     * The key repeats every five positions, chosen by the index modulo 5.
     */
    private static int keyFor(int i) {
        int k = 0;
        switch (i%5) {
            case 0:
                k = 0x37;
                break;
            case 1:
                k = 0x08;
                break;
            case 2:
                k = 0x07;
                break;
            case 3:
                k = 0x49;
                break;
            default:
                k = 0x02;
                break;
        }
        return k;
    }
}
