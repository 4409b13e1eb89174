/*
 * Holds the process-wide safety settings: a depth limit, a numeric limit and an active flag, all
 * volatile so that updates from the config listener are seen by reading threads. Changes to the
 * two config keys arrive through servicePropertyChanged once registerListener has been called, and
 * raising or removing the limit triggers a refresh of SafetyManager's report buffer. resetDefaults
 * restores the defaults and notes when retransformation is unsupported, which isFallback then
 * reports.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SafetyConfig implements ServicePropertyListener {

    private static Logger logger = Logger.getLogger(decode(prepare("")));
    private static final SafetyConfig instance = new SafetyConfig();

    public static SafetyConfig getInstance() {
        return instance;
    }

    /**
     * UNLIMITED removes the limit, and when it arrives through servicePropertyChanged it also
     * clears the active flag.
     */
    public static final int UNLIMITED = -1;
    public static final int DEFAULT_DEPTH = 5;
    public static final int DEFAULT_LIMIT = 500;

    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_DISABLED = false;


	public static final String LIMIT_KEY = decode(prepare(""));

	/**
	 * Config key for the maximum depth; a value of 0 disables the depth check.
     */
	public static final String DEPTH_KEY = decode(prepare(""));

    /*
     * Depth value 0 disables depth limit check
     */
	protected volatile int depth = DEFAULT_DEPTH;

    /*
     * Limit value 0 disables limit check
     */
    protected volatile int limit = DEFAULT_LIMIT;


    public int getLimit() {
        return limit;
    }
    
	/**
	 * Both 0 and UNLIMITED (-1) count as having no limit.
	 */
	public boolean hasLimit() {
		return limit > 0;
	}


	public int getDepth() {
		return depth;
	}

	public boolean hasDepth() {
		return depth > 0;
	}

    
    
    /**
     * One flag backs isActive and both suppression queries. It starts true, is cleared only when
     * the limit is set to UNLIMITED through servicePropertyChanged, and is set back by
     * resetDefaults.
     */
    private volatile boolean active = DEFAULT_ENABLED;

    public boolean isActive() {
        return active;
    }

    /** Errors of failing rules are logged less often while the safety limits are in force. */
    public boolean isLogErrorSuppressionEnabled() {
        return active;
    }

    /** Failing rules are suppressed while the safety limits are in force. */
    public boolean isRuleErrorSuppressionEnabled() {
        return active;
    }

	void resetDefaults() {
		depth = DEFAULT_DEPTH;
		// retransformUnavailable is only ever set to true, here; it is not cleared when support is
		// present.
		if ( !isReTransformSupported() ) {
			retransformUnavailable = true;
		}
        limit = DEFAULT_LIMIT;
        active = DEFAULT_ENABLED;
    }

    void registerListener( IConfigManager mgr ) {
		String[] keys = { DEPTH_KEY, LIMIT_KEY };
        // Both keys are registered under the component name held in strings[0], so a change to
        // either reaches servicePropertyChanged.
        String source = strings[0];
        mgr.registerConfigPropertyChangeListener( source, keys, this );
    }

    public boolean isReTransformSupported() {

		return AgentEntryPoint.reTransformSupported;

	}

	private volatile boolean retransformUnavailable = DEFAULT_DISABLED;

	public boolean isFallback() {
		return retransformUnavailable;
	}

    public void servicePropertyChanged( String componentName, String key, String value ) {

		if (key.equals(DEPTH_KEY)) {
			// Depth updates are parsed with DEFAULT_DEPTH as the fallback given to parseInt. With
			// AgentFlags.mode 0 the method returns here; otherwise control goes on to the limit
			// check below.
			depth = StringUtils.parseInt(value, DEFAULT_DEPTH);
			logger.info(strings[4]+ depth);

			if (AgentFlags.mode == 0) return;
		}

        if ( key.equals(LIMIT_KEY) ) {

                // Example with limit 500: a new value of -1 removes the limit, clears active and
                // refreshes; 800 raises the limit and refreshes; 200 is stored and logged with no
                // refresh. Once the limit is 0 or negative, every new value takes the last branch
                // and active stays as it was.
                int newlimit = StringUtils.parseInt(value, DEFAULT_LIMIT);
                if ( newlimit == UNLIMITED && limit > 0 ) {
                    logger.info(strings[2]);
                    limit = newlimit;
                    active = DEFAULT_DISABLED;
                    refreshSafety();
                } else if ( newlimit > limit && limit > 0 ) {
                    logger.info(strings[3]);
                    limit = newlimit;
                    refreshSafety();
                } else {
                    limit = newlimit;
                    logger.info(strings[1] + limit);
                }

        }

    }

    protected void refreshSafety() {
        // Relies on SafetyManager.init having created the report buffer, since getReporter returns
        // the field that init sets.
        SafetyManager.getReporter().refresh();
    }

    /**
     * Unlike the UNLIMITED case in servicePropertyChanged, this leaves the active flag unchanged.
     */
    public void disableLimit() {
        limit = UNLIMITED;
        refreshSafety();
    }

    private static final String[] strings;

	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x7f;
		}
		return chars;
	}

	// Decodes an obfuscated string constant.
	private static String decode(char[] chars) {
		// Each char is XORed with a key picked by its index modulo 5, and the resulting string is
		// interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 31;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 127;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		strings = new String[] {
			decode(prepare("")), 
			decode(prepare("")), 
			decode(prepare("")), 
			decode(prepare("")), 
			decode(prepare(""))
		};
	}
}
