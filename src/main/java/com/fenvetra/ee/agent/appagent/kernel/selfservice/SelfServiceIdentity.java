/*
 * Resolves the agent's identity from three identifiers. Each identifier is set once, then
 * normalizeIdentifiers publishes it and substitutes defaults for empty or placeholder values. A
 * missing tertiary value sets fallback. start then enables delayed resolution with retry and stale
 * deadlines and installs socket interceptors. Those interceptors feed priorities through
 * registerPending and waitForTurn into a shared counter that only moves down. tryResolve, called
 * repeatedly, builds the tertiary name from the main class or app-server name, the short host name
 * and that counter. It then notifies the listener and uninstalls the interceptors. The calls must
 * come in order: setters, normalizeIdentifiers, start, then tryResolve.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.resolver.IdentityResolver;
import com.fenvetra.ee.agent.resolver.ResolverListener;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Agent identity resolver.
 *
 */
public class SelfServiceIdentity implements IdentityResolver {

	/**
	 * Stale limit of 300000 ms, measured from start.
	 */
	private static final long fiveMinutesMillis = 1000L * 60L * 5L;
	/**
	 * Default retry delay of 120000 ms when the property gives no value.
	 */
	private static final long twoMinutesMillis = 1000L * 60L * 2L;

	private static final String keyName = decode("");

	private final long delayMillis;

	private String primaryId;
	private String secondaryId;
	private String tertiaryId;
	private volatile String primaryValue;
	private volatile String secondaryValue;
	private volatile String tertiaryValue;
	private volatile String hostName;
	private volatile Logger logger;
	private volatile boolean fallback;
	private volatile boolean fallbackUsed;
	private volatile boolean resolved;
	/**
	 * After this time a name is built even if no priority lowered the counter. Example: with the
	 * default delay, calls before 120 s build nothing; between 120 s and 300 s a name is built
	 * only if waitForTurn lowered the counter; after 300 s a name is built regardless.
	 */
	private volatile long staleDeadline;
	private volatile long retryDeadline;
	private volatile boolean stale;
	private volatile boolean enabled;
	private String mainClassName;
	private volatile ResolverListener listener;
	/**
	 * Starts at Integer.MAX_VALUE, which means no priority seen yet; waitForTurn lowers it to the
	 * smallest priority reported.
	 */
	private ConfigurationChangeEvent idGenerator = new ConfigurationChangeEvent(Integer.MAX_VALUE);
	private ReferenceCache<Object,PendingEntry> pendingMap = new ReferenceCache<Object,PendingEntry>();
	private InterceptorInstaller watcher;

  /**
   * Index 0 names the logger, indexes 3 and 4 are defaults, 5 and 6 are placeholder values (5 also
   * serves as the host name when lookup fails), and the rest are log texts.
   */
  private static final String[] strings = {
     decode(""),
     decode(""),
     decode(""),
     decode(""),
     decode(""),
     decode(""),
     decode(""),
     decode(""),
     decode(""),
     decode(""),
  };

	// XOR-decodes an obfuscated string constant
	private static String decode(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 37;
					break;
				case 1:
					key = 124;
					break;
				case 2:
					key = 68;
					break;
				case 3:
					key = 106;
					break;
				default:
					key = 48;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates a new Agent Identity resolver that will resolve identity after the specified timeout interval
	 */
	public SelfServiceIdentity() {
        // Read once, so later property changes do not affect this instance.
        delayMillis = resolveDelay(twoMinutesMillis);
	}

    private static long resolveDelay(long i) {
        return StringUtils.parseLong(PropertyUtil.getProperty(keyName), i); //prefered delay
    }

	public String getPrimaryValue() {
		return primaryValue;
	}

	public String getSecondaryValue() {
		return secondaryValue;
	}

	public String getTertiaryValue() {
		return tertiaryValue;
	}

	/**
	 * First non-null call wins; calls with null leave the field open for a later call.
	 */
	public synchronized void setPrimaryId(String name) {
		if (primaryId == null) {
			primaryId = name;
		}
	}

	public synchronized void setSecondaryId(String id) {
		if (secondaryId == null) {
			secondaryId = id;
		}
	}

	public synchronized void setTertiaryId(String id) {
		if (tertiaryId == null) {
			tertiaryId = id;
		}
	}

	/**
	 * Reads the raw ids without the lock that the setters use. Each value is replaced if it is
	 * empty or equals either placeholder; the secondary replacement also sets fallbackUsed. The
	 * tertiary value is left as it is, but fallback is set, and fallback alone gates start.
	 */
	public void normalizeIdentifiers() {
		int flags = AgentCounters.flags;
		primaryValue = primaryId;
		secondaryValue = secondaryId;
		tertiaryValue = tertiaryId;
		if (StringUtils.isEmpty(primaryValue) || primaryValue.equals(strings[6])
				|| primaryValue.equals(strings[5])) {
			primaryValue = strings[4];
		}
		if (StringUtils.isEmpty(secondaryValue) || secondaryValue.equals(strings[6])
				|| secondaryValue.equals(strings[5])) {
			secondaryValue = strings[3];
			fallbackUsed = true;
		}
		if (StringUtils.isEmpty(tertiaryValue) || tertiaryValue.equals(strings[6])
				|| tertiaryValue.equals(strings[5])) {
			fallback = true;
		}
		if (flags != 0) {
			AgentCounters.counter++;
		}
	}

	public boolean isFallback() {
		return fallback;
	}

	public boolean tryResolve() {
		// Lock-free exit once resolved, or when start never enabled resolution.
		if (!resolved && enabled) {
			synchronized (this) {
				final long now = System.currentTimeMillis();
				// Retried on every call while it is still null, such as when the main thread has
				// too few frames.
				if (mainClassName == null && !AgentKernel.getInstance().isMainClassDetectionDisabled()) {
					// try to get the name of the application class that owns
					// the main thread
					mainClassName = findMainClassName();
				}
				if (hostName == null) {
					try {
						hostName = InetAddress.getLocalHost().getHostName();
						if (logger != null) {
							logger.info(strings[9]
									+ hostName);
						}
					} catch (UnknownHostException e) {
						if (logger != null) {
							logger.error(String.format(strings[8], e), e);
						}
						// The host name is never left null after the first pass, so
						// buildIdentifier's host condition always holds.
						hostName = strings[5];
					}
				}
				if (now >= retryDeadline) {
					if (now > staleDeadline) {
						stale = true;
					}
					// A failed attempt stores null here, so getTertiaryValue returns null until a
					// later attempt succeeds.
					tertiaryValue = buildIdentifier();
					if (tertiaryValue != null) {
						if (logger != null) {
							logger.info(strings[7]
									+ tertiaryValue);
						}
						resolved = true;
						if (listener != null) {
							listener.onIdentityResolved(tertiaryValue);
						}
					}
				}
			}
			if (resolved) {
				// Runs outside the lock so the interceptor removal does not hold the monitor.
				stopWatcher();
			}
		}
		return resolved;
	}

	private void stopWatcher() {
		if (watcher != null) {
			watcher.uninstall();
		}
		watcher = null;
	}

	private String buildIdentifier() {
		String resolvedName = null;
		int nextId = idGenerator.get();
		// && binds tighter than ||, so this reads stale OR (host known AND counter lowered).
		if (stale || hostName != null && nextId < Integer.MAX_VALUE) {
			StringBuilder sb = new StringBuilder();
			if (mainClassName != null) {
				sb.append(shortenClassName(mainClassName));
				if (AgentCounters.flags != 0) {
				    sb.append(findFirstName());
				}
			} else {
				sb.append(findFirstName());
			}
			if (hostName != null) {
				if (sb.length() > 0) {
					sb.append("");
				}
				// Keeps the first label and also trims the field, for example "node7.lan" becomes
				// "node7". A leading dot (index 0) leaves the name unchanged.
				int i = hostName.indexOf('.');
				if (i > 0) {
					hostName = hostName.substring(0, i);
				}
				sb.append(hostName);
			}
			if (nextId < Integer.MAX_VALUE) {
				if (sb.length() > 0) {
					sb.append("");
				}
				// The lowered counter becomes the last piece, for example priority 3 appends "3".
				sb.append(Integer.toString(nextId));
			}
			resolvedName = sb.toString();
		}
		return resolvedName;
	}

	private String findMainClassName() {
		String att = null;
		Thread mainThread = AgentEntryPoint.getMainThread();
		if (mainThread != null) {
			StackTraceElement[] ary = ThreadUtils.getStackTrace(mainThread);
			if (ary.length >= 2) {
				// The last element is the outermost frame of the main thread, normally the class
				// whose main method started it.
				StackTraceElement base = ary[ary.length - 1];
				att = base.getClassName();
				if (logger != null) {
					logger.info(strings[1]
							+ att);
				}
			}
		}
		return att;
	}

	public void setListener(ResolverListener listener) {
		this.listener = listener;
	}

	public void start() {
		// The logger exists only from here on; earlier calls skip logging through their null
		// checks.
		logger = Logger.getLogger(strings[0]);
		// normalizeIdentifiers must already have run, or fallback is still false and nothing
		// starts.
		if (fallback) {
			synchronized (this) {
				enabled = true;
				long now = System.currentTimeMillis();
				retryDeadline = now + delayMillis;
				staleDeadline = now + fiveMinutesMillis;
			}
			watcher = new InterceptorInstaller();
			watcher.install();
		}
	}

	/**
	 * Weights of zero or below are ignored; the weight becomes the entry's priority.
	 */
	void registerPending(Object interceptorId, int weight) {
		if (weight > 0) {
			pendingMap.put(interceptorId, new PendingEntry(weight));
		}
	}

	/**
	 * Does not block. It logs once per entry and then lowers the shared counter with
	 * compare-and-set until the counter is at or below the entry's priority. Example: counter
	 * MAX_VALUE, priority 3 sets it to 3, and a later priority 5 leaves it at 3. When flags are
	 * set, the loop makes at most one compare-and-set attempt.
	 */
	void waitForTurn(Object interceptorId) {
		boolean fixupOccurred = AgentCounters.flags != 0;
		PendingEntry entry = pendingMap.get(interceptorId);
		if (entry != null) {
			if (logger != null && !entry.logged) {
				logger.info(strings[2]
						+ Integer.toString(entry.priority));
				entry.logged = true;
			}
			// lower the shared counter to this entry's priority
			int nextId;
			do {
				nextId = idGenerator.get();
			} while (entry.priority < nextId
					&& (!idGenerator.compareAndSet(nextId, entry.priority) || fixupOccurred)
					&& !fixupOccurred);
		}
	}

	/**
	 * A known app-server main class is replaced by its server name. Otherwise the package is
	 * stripped, for example "org.demo.Launcher" becomes "Launcher". A name ending in a dot is kept
	 * whole.
	 */
	private String shortenClassName(String canonicalClassName) {
		String shortenedName = canonicalClassName;

		AppServerTypeBasedOnMainClass at = AppServerTypeBasedOnMainClass
				.fromMainClass(canonicalClassName);
		if (at != null) {
			shortenedName = at.getName();
             if (AgentCounters.flags == 0) {
                 return shortenedName;
             }
		}
		// keep only the simple class name
		int i = shortenedName.lastIndexOf('.');
		if (i >= 0 && i < shortenedName.length() - 1) {
			shortenedName = shortenedName.substring(i + 1);
		}

		return shortenedName;
	}

	public boolean isFallbackUsed() {
		return fallbackUsed;
	}

	/**
	 * Returns the first detected app-server name, or an empty string if none is found or no
	 * detectors exist. With flags set, it scans every detector and returns the last match.
	 */
	private String findFirstName() {
		boolean fixupOccurred = AgentCounters.flags != 0;
		String attempt = "";

		AppServerDetector[] detectors = AppServerDetector.DETECTORS;
		if (detectors != null) {
			int index = 0;
			do {
				if (index >= detectors.length) {
					return attempt;
				}
				AppServerTypeBasedOnMainClass appType = detectors[index].detect();
				if (appType != null) {
					attempt = appType.getName();
					if (!fixupOccurred) {
						return attempt;
					}
				}
				index++;
			} while (!fixupOccurred);
		}
		return attempt;
	}
}
