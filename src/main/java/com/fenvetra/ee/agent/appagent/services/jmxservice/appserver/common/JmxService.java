/*
 * Detects MBean servers once, after a startup delay, then collects JMX statistics on a fixed
 * repeating schedule and keeps the metric rules in sync with the controller. The constructor
 * schedules run as a one-shot task and RefreshTask every minute. When run finds servers, it builds
 * the collector and reschedules collect every interval seconds. The fillRequest and
 * applyRuleUpdates methods carry rule timestamps and detected server names to and from controller
 * requests through the shared lastUpdated and rulesChanged state. When timing is on, collect adds
 * its duration to elapsedMillis, which RefreshTask reports and clears.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.RequestFiller;
import com.fenvetra.ee.agent.appagent.services.jmxservice.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.AppServerDetector;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JmxStatsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvents;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationObserver;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main service associated with the Java Management Extensions.
 * 
 */
public class JmxService implements CleanupHook, RequestFiller, ConfigChangeListener, MetricGenerationObserver, ServiceComponent {

	/*
	 * Constants
	 */

	/** logger */
	private static final Logger LOGGER = Logger.getLogger(decode(toXorChars("")));

	/*
	 * Instance variables.
	 */

	/**
	 * scheduler's scheduler task
	 */
	private ScheduledTask collectTask;

	/**
	 * refresh task
	 */
	private ScheduledTask refreshTask;

	/**
	 * rule registry
	 */
	private JmxMetricRuleRegistry ruleRegistry;

	/**
	 * JMX collector
	 */
	private volatile JmxStatsCollector collector;

	/**
	 * collection interval
	 */
	private final int interval = 10;

	/**
	 * Whether the collection time is measured
	 */
	private boolean timingEnabled = false;

	/**
	 * Stores the elapsed time
	 */
	private AtomicInteger elapsedMillis = new AtomicInteger(0);

	/*
	 * config
	 */

	/** configuration values */
	private JmxSettings configuration;
	/**
	 * Supplies the environment used for server detection and the kernel config channel that gates
	 * collect.
	 */
	private com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext services;

	/** Who we are */
	private AgentContext agent;

	/** Rules take on the latest timestamp. */
	private long lastUpdated = -1;

	/** we need to tell the controller about the detected MBean servers... */
	private volatile boolean rulesChanged = false;

	/** Runs a collection on demand. */
	private CleanupHook refreshRunnable = new CollectTask(this);

	/** Scheduler. */
	private final Scheduler scheduler;

	/**
	 * Inits the JMX service.
	 */
	public JmxService(Scheduler scheduler, AgentContext context, Map<String, String> config, com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext services) {
		agent = context;
		// Registering as a config change listener lets updateConfig toggle timing after startup.
		agent.getConfigChangeRegistry().register(this);
		this.services = services;
		// Config stuff
		JmxConfig.startupDelaySeconds = StringUtils.toInt(config.get(decode(toXorChars(""))), 120);
		JmxConfig.countSetting = StringUtils.toInt(config.get(decode(toXorChars(""))), 2);
		JmxConfig.flagSetting = StringUtils.toBoolean(config.get(decode(toXorChars(""))), false);

		// The settings and the rule registry exist before anything is scheduled, so run and
		// collect find them ready.
		this.configuration = new JmxSettings(context);
		this.ruleRegistry = new JmxMetricRuleRegistry(configuration);

		LOGGER.info(decode(toXorChars("")) + JmxConfig.startupDelaySeconds + decode(toXorChars("")));
		
		// Schedule our task
		this.collectTask = scheduler.schedule(this, JmxConfig.startupDelaySeconds, AgentTimeUnit.SECONDS);
		//Start or stop timing JMX
		this.timingEnabled = StringUtils.toBoolean(config.get(decode(toXorChars(""))), false);
		
		// and our timing report task
		refreshTask = scheduler.scheduleRepeating(new RefreshTask(this), JmxConfig.startupDelaySeconds, 1 * 60, AgentTimeUnit.SECONDS); 
		// run and update read this field rather than the constructor parameter.
		this.scheduler = scheduler;
	}

	@Override
	public void fillRequest(RestRequest2 req) {

		// always ask for our configuration...
		if (req.isFullRefresh()) {
			// A full refresh sends -1. While no rule timestamp has been applied, lastUpdated is
			// still at its initial -1, so -22 is sent. Otherwise the newest applied timestamp goes
			// out.
			req.setJmxConfigTimestamp( -1);
		}else if (lastUpdated == -1) {
			req.setJmxConfigTimestamp( -22);
		}else {
			req.setJmxConfigTimestamp(lastUpdated);
		}
		// run sets this flag after detection. The server names are sent once, and the flag is then
		// cleared, so later requests omit them until run sets it again.
		if (rulesChanged) {
			Set<String> servers = ruleRegistry.getMbeanServersByDomain().keySet();
			req.setJmxServerNames(servers.toArray(new String[servers.size()]));
			rulesChanged = false;
		}
	}

	@Override
	public void onRequestData(RestRequest2 configRequest) {
		fillRequest(configRequest);
	}

	@Override
	public void applyConfiguration(RestRequest2 configResponse) {
		applyRuleUpdates(configResponse);
	}

	/**
	 * @return the rule registry
	 */
	public JmxMetricRuleRegistry getRuleRegistry() {
		return ruleRegistry;
	}

	/**
	 * Refresh the metrics.
	 */
	public void refreshMetrics() {
		// Re-runs detection and replaces the registry's server map. It neither rebuilds the
		// collector nor sets rulesChanged, and a null result leaves the old map in place.
		AppServerDetector scan = new AppServerDetector(new Log4jAdapter(LOGGER), services.getEnvironment());

		Map result = scan.detectServers();
		if (null != ruleRegistry && null != result) {
			LOGGER.info(decode(toXorChars("")));
			ruleRegistry.setMbeanServersByDomain(result);
		}
	}

	/**
	 * Apply whatever rules were sent to us.
	 * 
	 * @param req the request carrying the rules to apply.
	 */
	public void applyRuleUpdates(RestRequest2 req) {

		// MIN_VALUE marks that no rule timestamp was seen, so lastUpdated is left alone when the
		// request carries no rules.
		long maxLastUpdated = Long.MIN_VALUE;
		// first look at any excludes
		Map<String, Set<String>> excludeMap = req.getExcludedEntities();
		if (null != excludeMap) {
			Set<String> excludes = excludeMap.get(EntityType.JMX_CONFIG.name());
			if (null != excludes && excludes.size() > 0) {
				Set<Long> ruleIds = new HashSet<Long>();
				for (String id : excludes) {
					// A non-numeric ID throws NumberFormatException to the caller before any rule
					// is applied.
					ruleIds.add(Long.valueOf(id));
				}
				this.ruleRegistry.removeExcludedRules(ruleIds);
			}
		}

		// look at delta rules
		JMXMetricRule[] rules = req.getJmxMetricRuleDeltas();
		if (null != rules && rules.length > 0) {
			// Deltas and full rules are both merged without a reset. For example, deltas stamped
			// 100 and 250 plus rules stamped 180 give a maxLastUpdated of 250.
			this.ruleRegistry.updateRules(rules); // no reset...
			for (JMXMetricRule rule : rules) {
				long tstamp = rule.getLastUpdated();
				if (tstamp > maxLastUpdated) {
					maxLastUpdated = tstamp;
				}
			}
		}

		// look at rules...
		rules = req.getJmxMetricRules();
		if (null != rules && rules.length > 0) {
			this.ruleRegistry.updateRules(rules); // no reset
			for (JMXMetricRule rule : rules) {
				long tstamp = rule.getLastUpdated();
				if (tstamp > maxLastUpdated) {
					maxLastUpdated = tstamp;
				}
			}
		}

		if (maxLastUpdated != Long.MIN_VALUE) {
			lastUpdated = maxLastUpdated;
		}

		long mdLastUpdated = req.getJmxMetadataLastUpdated();
		// A positive metadata timestamp overrides the rule maximum even when it is smaller. Rules
		// at 250 with metadata at 200 leave lastUpdated at 200.
		if (mdLastUpdated > 0) {
			lastUpdated = mdLastUpdated;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(decode(toXorChars("")) + lastUpdated + decode(toXorChars("")) + mdLastUpdated);
		}
	}

	public void update(Observable arg0, Object arg1) {
		// This is an identity check on the reset event. Before detection has built a collector,
		// resets are ignored. Afterwards, a CollectTask pass runs after 10 ms instead of waiting
		// for the next interval.
		if (arg1 == MetricGenerationEvents.METRICS_RESET && null != collector) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(decode(toXorChars("")));
			}
			scheduler.schedule(refreshRunnable, 10L, AgentTimeUnit.MILLISECONDS); // quicker.
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateConfig(Map<String, String> config) {
		// The current value is the default, so a config map without the key keeps timing as it
		// was.
		timingEnabled = StringUtils.toBoolean(config.get(decode(toXorChars(""))), timingEnabled);
	}

	/**
	 * Collect JMX
	 */
	public void collect() {

		// The pass is skipped entirely while the agent is uninitialized or disabled, and no time
		// is recorded for it.
		if (!services.getKernel().getConfigManager().getIConfigChannel().isInitializedAndAgentEnabled()) {
			return;
		}

		// A zero start time means timing was off when the pass began, so nothing is added
		// afterwards.
		long startCollection = 0; 
		if (timingEnabled) {
			startCollection = System.currentTimeMillis();
		}
		if (collector != null) {
			collector.collect();
		}
		if (startCollection > 0) {
			// Durations accumulate across passes until RefreshTask resets them. For example,
			// passes of 12 ms and 8 ms leave 20.
			elapsedMillis.addAndGet((int)(System.currentTimeMillis() - startCollection));
		}
	}

	@Override
	public void run() {
		try {
			// This is the one-shot startup task. It detects servers, then switches collectTask
			// over to repeating collection.
			AppServerDetector autoDetect = new AppServerDetector(new Log4jAdapter(LOGGER), services.getEnvironment());
			Map servers = autoDetect.detectServers();
			StringBuilder serverList = new StringBuilder();
			Set<String> temp = servers.keySet();
			// With no servers found, this logs an error and returns without a collector. This
			// method does not reschedule itself.
			if (temp.size() > 0) {				
				
				LOGGER.info(decode(toXorChars("")) + autoDetect.getServerVersion() + decode(toXorChars("")));
				/** set the server version into transaction monitor */
				TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
				// The server version reaches the transaction monitor only when both the monitor
				// and its server info exist.
				if (monitor != null && monitor.getServerInfo() != null) {
					monitor.getServerInfo().setServerVersion(autoDetect.getServerVersion());
				}
				serverList.append(decode(toXorChars("")));
				Iterator<String> it = temp.iterator();
				while (it.hasNext()) {
					String server = it.next();
					serverList.append(server).append(decode(toXorChars("")));
				}
				serverList.append("");
				LOGGER.info(serverList.toString());
				// The registry receives the servers before the collector is built on it. Repeating
				// collection starts only after that, first after 10 s and then every 10 s. The
				// reassignment lets stop cancel the repeating task rather than the finished
				// one-shot.
				ruleRegistry.setMbeanServersByDomain(servers);
				collector = new JmxStatsCollector(this.configuration, ruleRegistry, this.scheduler);
				collectTask = scheduler.scheduleRepeating(this::collect, interval, interval, AgentTimeUnit.SECONDS);

				// update our config server-side.
				this.rulesChanged = true;

				LOGGER.info(decode(toXorChars("")));
				return;
			}
			LOGGER.error(decode(toXorChars("")));
		} catch (Throwable t) {
			// Any failure during detection or setup is logged here, and collection stays
			// unscheduled.
			LOGGER.error(decode(toXorChars("")), t);
		}
	}

	/**
	 * Cancels the task.
	 */
	public void stop() {
		// This cancels whichever task collectTask currently holds, interrupting it if it is
		// running. refreshTask is not cancelled here.
		this.collectTask.cancel(true);
	}

	/**
	 * These static accessors give CollectTask and RefreshTask in this package access to private
	 * state.
	 */
	static JmxStatsCollector getCollector(JmxService service) {
		return service.collector;
	}

	static Logger getLogger() {
		return LOGGER;
	}

	static boolean isTimingEnabled(JmxService service) {
		return service.timingEnabled;
	}

	static AtomicInteger getElapsedMillis(JmxService service) {
		return service.elapsedMillis;
	}

	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		// For a one-character input, the char is XORed here and again by decode's position-0 key.
		// Longer inputs pass through unchanged.
		if (c.length == 1)
			c[0] ^= 34; 
		return c;
	}

	// Reverses the XOR masking of an encoded literal.
	private static String decode(char[] c) {
		// The key cycles through five values by index mod 5. The array is modified in place and
		// the result is interned.
		for (int i = 0, len = c.length; i < len; i++) {
			switch (i % 5) {
				case 0 : c[i] ^= 34; break;
				case 1 : c[i] ^= 29; break;
				case 2 : c[i] ^= 68; break;
				case 3 : c[i] ^= 103; break;
				default : c[i] ^= 34; break;
			}
		}
		return new String(c).intern();
	}
}
