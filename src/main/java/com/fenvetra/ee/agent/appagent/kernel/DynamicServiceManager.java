/*
 * Finds pluggable services in service directories on a repeating schedule, starts them,
 * reconfigures them and stops them. The constructor schedules run(), which calls
 * pollForNewServices; that poll needs configure to have set the directories and setServiceContext
 * to have set the context, because its first step registers this manager's own MBean through the
 * JmxService. Once that registration holds, the poll scans the install directory, the runtime
 * directory and its node subdirectory. A new subdirectory with a suitable jar is loaded in its own
 * class loader and started, and a running service is reconfigured when its properties file
 * changes. A service whose home directory has gone is stopped, and a commands file in a scanned
 * root is run through MBeanConfigLoader. The three maps keyed by directory name are the shared
 * record of running services, and MBean registrations that fail are queued and retried on later
 * polls.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ServiceInfoImpl;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceMBeanHost;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCollection;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The instance is passed to the scheduler as the task to run and to every started service as its
 * MBean host, and it registers itself as an MBean, so one object serves the scheduler, the JMX
 * side and the services.
 */
public class DynamicServiceManager
implements Service, CleanupHook, ServiceMBeanHost, DynamicServiceManagerMBean, DoNotObfuscate
{
    /**
     * Key read from the configure property map; its value is tried first as an existing directory
     * path and otherwise taken as a name under the kernel install directory and the runtime
     * directory.
     */
    public static final String EXTERNAL_SERVICE_DIRECTORY_PROP_NAME;

    /**
     * Key for the commands file name; when the property is absent, configure falls back to
     * SERVICE_COMMANDS_FILE_DEFAULT.
     */
    public static final String SERVICE_COMMANDS_FILE_PROP_NAME;

    /**
     * Key for the results file name that MBeanConfigLoader writes into the same directory as the
     * commands file.
     */
    public static final String SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME;
    /**
     * Services directory name used under the install and runtime directories when the
     * configuration names none.
     */
    public static final String EXTERNAL_SERVICE_DIRECTORY_DEFAULT;
    public static final String SERVICE_COMMANDS_FILE_DEFAULT;
    public static final String SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;

    /**
     * Value of the single key property in this manager's own ObjectName; the static block sets it
     * to the simple class name and then lets a property read through PropertyUtil replace it.
     */
    public static String MBEAN_TYPE_VALUE;
    
    
    private static Logger logger;
    /**
     * Prepended to every name passed to createLogger, so service loggers sit under one common
     * logger prefix.
     */
    private static final String LOGGER_PREFIX;

    /**
     * Both timings are read once in the static block, with 30 seconds as the fallback passed to
     * StringUtils.parseInt.
     */
    public static final int INITIAL_DELAY_IN_SECONDS;
    public static final int POLL_INTERVAL_IN_SECONDS;
    /**
     * When true, registerMBean does not wait for JmxConfig.startupDelaySeconds to pass after init
     * before registering this manager.
     */
    public static final boolean REGISTER_MBEAN_IMMEDIATELY;
    /** The property name for the service properties file. Using this property allows the service
     * to get the properties filename and read the properties file when it needs them. */
    public static final String SERVICE_PROPERTIES;

    // These are used to track the dynamic services and their home directories.
    private String serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
    /**
     * Name of the results file created next to a processed commands file; configure can replace
     * it.
     */
    private String serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
    /**
     * Keyed by the absolute path of a scanned root and holding the newest commands-file time
     * already handled there; a missing entry reads as 0 (never scanned), and 1 marks a root
     * scanned once with no commands file.
     */
    private final Map<String,Long> serviceCommandFileLastModifiedTimeMap = new HashMap<String,Long>();

    /**
     * Running services keyed by their directory name; a key here means the service was started, so
     * later polls only check it for property changes.
     */
    private final Map<String, DynamicService> dynamicServiceMap = new ConcurrentHashMap<String, DynamicService>();
    /**
     * Directory name to absolute home path; deleteRemovedServices compares these paths with the
     * directories found in the latest poll.
     */
    private final Map<String, String> dynamicServiceHomeDirectoryMap = new ConcurrentHashMap<String, String>();
    /**
     * Properties last passed to configure for a service, holding the properties-file path and its
     * modified time under the two tracking keys; the keys also feed getRegisteredDynamicServices.
     */
    private final Map<String, Map<String,String>> servicePropertiesMap = new ConcurrentHashMap<String, Map<String,String>>();
    // name of lastModifiedTime property key to add to config
    private static final String SERVICE_PROPERTIES_LAST_MODIFIED_TIME;
    
    // Deactivated services
    private final Set<String> deactivatedServices = new BoundedCollection<String>(500, stringTable[8], stringTable[9]);

    /**
     * Set through setServiceContext; registerMBean, getNodeProperty and the event senders read it,
     * so it must be set before the first poll runs.
     */
    private AgentContext serviceContext;
    /**
     * Null when configure finds it equal to the runtime services directory, so the same directory
     * is not scanned twice.
     */
    private File installServicesDir;
    /**
     * Null when the kernel reports no runtime directory; then only the install directory is
     * scanned.
     */
    private File runtimeServicesDir;
    /**
     * Subdirectory of the runtime services directory that is scanned as a root of its own and
     * skipped when scanning its parent.
     */
    private String nodeName;

    /**
     * Changed through setEnabled; while false, a poll does no scanning at all.
     */
    private volatile boolean isMBeanEnabled = true;
    /**
     * Once true, registerMBean stops trying; the failure path also sets it so a broken
     * registration is not retried on every poll.
     */
    private volatile boolean mbeanRegistered;
    /**
     * Only setObjectName writes it; it is not the name registerMBean builds from
     * getMBeanObjectName.
     */
    private ObjectName objectName;
    // handles mbean registration
    private AttributeConnector mbeanManager;

    /**
     * Cleared by configure and setExternalServiceDirectory so the next poll logs the directory
     * list again.
     */
    private boolean usingMessageWritten;

    /**
     * Built on the first commands file that is processed and reused for later ones.
     */
    private MBeanConfigLoader commandFileProcessor;
   
    /**
     * Handle of the repeating poll; init and configure cancel it when they fail.
     */
    private ScheduledTask future = null;

    /**
     * MBeans whose registration returned null; the list is only touched inside the synchronized
     * registerMBean and registerPendingMBeans.
     */
    private final List<ProbeUtil> pendingMBeanRegistrations = new ArrayList<ProbeUtil>();
    
    /**
     * Immutable empty result for a root that is not a directory or cannot be listed; callers only
     * addAll from it.
     */
    private static final Collection<File> EMPTY_FILE_COLLECTION;
    /**
     * Set in init; registerMBean measures the JmxConfig startup delay from this time.
     */
    private long serviceStartTime;
    /**
     * Counts polls that found this manager's MBean unregistered; it drives one info log on the
     * first such poll and one warning on the fifth.
     */
    private int numRegistrationAttempts;
    private static final int NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD = 5;
    /**
     * Scheduling starts here, before configure or setServiceContext run, so both must be done
     * before INITIAL_DELAY_IN_SECONDS has passed.
     */
    public DynamicServiceManager()
    {
        init();
    }

    /**
     * Records the start time, creates the registration connector and schedules this object to run
     * after INITIAL_DELAY_IN_SECONDS and then every POLL_INTERVAL_IN_SECONDS; any failure is
     * logged and an already created schedule is cancelled.
     */
    public void init()
    {
        try
        {
            serviceStartTime = System.currentTimeMillis();
            mbeanManager = new AttributeConnector();
            future = AgentConfiguration.getConfigSource().schedule(this, INITIAL_DELAY_IN_SECONDS, POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
            logger.info(stringTable[29] + POLL_INTERVAL_IN_SECONDS + stringTable[28]);
        } catch (Throwable e)
        {
            logger.error(stringTable[26] + e.toString() + stringTable[27], e);

            if (future != null)
            {
                cancelFuture();
            }
        }
    }

    /**
     * cancel(false) lets a poll already in progress finish; a failure while cancelling is only
     * logged.
     */
    private void cancelFuture()
    {
        try {
            future.cancel(false);
        } catch (Throwable e) {
            logger.error(stringTable[26] + e.toString() + stringTable[32], e);
        }
    }

    /**
     * Returns true at once when already registered. Otherwise it returns true only after a
     * registration call here, false while the JmxService is absent or the startup delay has not
     * passed, and false for the call that hits an exception.
     */
    private boolean registerMBean(){
        boolean registered = true;
        if (!mbeanRegistered)
        {
            try
            {
                registered = false;
                JmxService jmxService = serviceContext.getService(JmxService.class);
                if (jmxService != null)
                {
                    // see if it is time to create OUR OWN MBean
                    long now = System.currentTimeMillis();

                    // Example: with startupDelaySeconds 60 and init at time T, a poll at T+30s
                    // sees false, and a poll at T+61s sees true.
                    boolean delayElapsed = ((serviceStartTime + (JmxConfig.startupDelaySeconds * 1000L)) < now);

                    if (REGISTER_MBEAN_IMMEDIATELY || delayElapsed)
                    {
                        // Goes through the public registerMBean with no owning service, so a
                        // failed attempt joins the pending queue like any service MBean.
                        ObjectName on = registerMBean(this, getMBeanObjectName(), null);
                        registered = mbeanRegistered = (on != null);
                    }
                    
                    if(!AgentFlags.isVerbose)return registered;
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug(stringTable[11]);
                }
                return registered;
            } catch (Throwable e)
            {
                logger.error(stringTable[10], e);
                // This call still returns false and the current poll skips scanning; the next call
                // sees the flag and returns true.
                mbeanRegistered = true; // stops further attempts
                return registered;
            }
        }
        return registered;
    }

    /**
     * Builds the name from a fixed domain string and one key property whose value is
     * MBEAN_TYPE_VALUE; a malformed name throws into registerMBean's catch block.
     */
    private ObjectName getMBeanObjectName() throws MalformedObjectNameException{
        ObjectName policyMBeanObjectName = null;
        Hashtable ht = new Hashtable();
        ht.put(stringTable[7], MBEAN_TYPE_VALUE);
        return new ObjectName(stringTable[6], ht);
    }

    /**
     * Entry point of the scheduled task; everything thrown by a poll is caught and logged here, so
     * nothing escapes to the scheduler and the next run still happens.
     */
    public void run()
    {
        try
        {
            pollForNewServices();
        } catch (Throwable e)
        {
            logger.error(stringTable[24],e);
        }
    }

    /**
     * The order matters: register this manager's MBean, scan the roots, remove services whose
     * directories are gone, then retry pending MBeans. Scanning waits for the manager's own
     * registration.
     */
    private void pollForNewServices() throws IOException, ClassNotFoundException,
                                             InstantiationException, IllegalAccessException, AppAgentException,
                                             ServiceStartException
    {
        boolean __ = AgentFlags.isVerbose;
        if (isMBeanEnabled) {

            // Example: install /a, runtime /b and node n give "/a", separator, "/b", separator,
            // "/b/n" in one log line.
            if (!usingMessageWritten) {
                StringBuilder dirBuffer = new StringBuilder();
                if (installServicesDir != null) {
                    dirBuffer.append(installServicesDir.getAbsolutePath());
                }
                if (runtimeServicesDir != null) {
                    if(dirBuffer.length() > 0) {
                        dirBuffer.append(stringTable[14]);
                    }
                    dirBuffer.append(runtimeServicesDir.getAbsolutePath());
                    if (nodeName != null) {
                        dirBuffer.append(stringTable[14]).append(runtimeServicesDir.getAbsolutePath()).append(File.separator).append(nodeName);
                    }
                }

                logger.info(stringTable[16] + dirBuffer.toString() + "");
                usingMessageWritten = true;
            }

            boolean isMBeanRegistered = registerMBean();

            // Without a registered MBean no directory is scanned, so services are neither started
            // nor removed until registration succeeds.
            if (isMBeanRegistered) {
                // Collects every service directory seen in all roots on this poll; a running
                // service survives only if its home path is in this list.
                List<File> serviceDirList = new ArrayList<File>();
                
                if (installServicesDir != null) {
                    serviceDirList.addAll(pollDirectoryForNewServices(installServicesDir, null));
                }

                if (runtimeServicesDir != null) {
                    // nodeName is passed as the name to exclude so the node subdirectory is not
                    // started as a service; it is scanned as a root on the next line.
                    serviceDirList.addAll(pollDirectoryForNewServices(runtimeServicesDir, nodeName));

                    if (nodeName != null) {
                        serviceDirList.addAll(pollDirectoryForNewServices(new File(runtimeServicesDir, nodeName), null));
                    }
                }
                // Runs after every root has been scanned, so services started in this poll are
                // already in the list and are not removed.
                deleteRemovedServices(serviceDirList);
                // Retries here as well, so queued MBeans are registered even when no service calls
                // registerMBean.
                registerPendingMBeans();
                if(!__)return;
            }
            
            // log the first failed registration attempt and warn once the threshold is reached
            if(numRegistrationAttempts++ == 0){
                logger.info(stringTable[15]);
                if(!__)return;
            }
            
            // Only the poll whose count equals the threshold logs the warning; later failures stay
            // silent.
            if (numRegistrationAttempts != NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD)
            {
                return;
            }
            logger.warn(String.format(stringTable[13], NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD));
            if(!__)return;
        }
        if (logger.isDebugEnabled())
        {
            logger.debug(stringTable[12]);
        }
    }

    /**
     * Returns the subdirectories of serviceDir except excludePath, starting new ones, reloading
     * changed properties and handling the commands file found there; a root that is not a
     * directory gives the empty collection.
     */
    private Collection<File> pollDirectoryForNewServices(File serviceDir, String excludePath) throws IOException,
                                                    ClassNotFoundException, InstantiationException, IllegalAccessException,
                                                    AppAgentException, ServiceStartException
    {
        final boolean __ = AgentFlags.isVerbose;
        Collection<File> serviceDirList = EMPTY_FILE_COLLECTION;
        // pull last modified from map instead of tracking in DSM
        Long command = serviceCommandFileLastModifiedTimeMap.get(serviceDir.getAbsolutePath());
        // 0 means this root has not been scanned yet; the commands-file check below relies on
        // that.
        long latestCommandFileLastModifiedTime = (command != null) ? command.longValue() : 0L;
        long originalLatestCommandFileLastModifiedTime = latestCommandFileLastModifiedTime;
        if (serviceDir.isDirectory())
        {
            File[] files = serviceDir.listFiles();

            if (files != null)
            {
                serviceDirList = new ArrayList<File>();
                for (File file : files)
                {
                    // Every subdirectory counts as a service directory, even one without a usable
                    // jar, so it also keeps an existing service with that home alive.
                    if (file.isDirectory())
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(stringTable[17] + file.getAbsolutePath());
                        }

                        // Skips the node subdirectory in the runtime root; it is neither listed
                        // nor started from here.
                        if (excludePath != null && excludePath.equals(file.getName()) && !__)
                        {
                            continue;
                        }

                        // All dirs are "dynamic service dirs". So we add all of them to the list.
                        serviceDirList.add(file);

                        // A name not yet in the running map is treated as a new service, unless
                        // deactivateService has put it in the deactivated set.
                        if (!dynamicServiceMap.containsKey(file.getName()))
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug(stringTable[19] + file.getName());
                            }

                            // Make sure it is not deactivated.
                            boolean deactivated;
                            // Locked because deactivateService and activateService change the set
                            // outside the polling thread.
                            synchronized (deactivatedServices)
                            {
                                deactivated = deactivatedServices.contains(file.getName());
                            }

                            if (!deactivated)
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug(file.getName() + stringTable[20]);
                                }

                                // We have a new service dir! So lets start a service in it!
                                ServiceInfo serviceInfo = parseServiceInfo(file.getAbsolutePath(), file.getName());
                                // Null means the directory has no jar whose manifest names a main
                                // class; the directory is still listed, and it is tried again on
                                // the next poll because it never reached the running map.
                                if (serviceInfo == null)
                                {
                                    if (!logger.isDebugEnabled())
                                    {
                                        if(__)break;
                                        continue;
                                    }
                                    logger.debug(stringTable[21] + file.getName());
                                    if(!__)continue;
                                }
                                // The main class named in the jar manifest becomes the service's
                                // entry class.
                                String svc_main_class = serviceInfo.getConfig().getMainClass();
                                logger.info(stringTable[23] + svc_main_class);

                                // A new ServiceClassLoader is made for every started service, with
                                // this class's own loader as the parent.
                                ServiceClassLoader serviceClassLoader =
                                        new ServiceClassLoader(this.getClass().getClassLoader(), new Log4jAdapter(logger));
                                // The service jar is always added; a fixed-named subdirectory of
                                // the service directory is added only if it exists.
                                serviceClassLoader.addJar(serviceInfo.getJarPath());	//add the service jar to the classpath
                                if (new File(file + File.separator + stringTable[22]).exists()) {
                                	serviceClassLoader.addDirectory(file + File.separator + stringTable[22]);
                                }
                                // ClassNotFoundException here leaves the poll through run's catch
                                // block, and the rest of this scan and the removal step are
                                // skipped.
                                Class<?> mainClass = serviceClassLoader.loadClass(svc_main_class);
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug(stringTable[18] + mainClass);
                                }

                                // The instance must implement DynamicService; otherwise the cast
                                // fails and the poll ends as with a load failure.
                                DynamicService dynamicService = (DynamicService) ReflectionUtil.newInstance(mainClass);
                                // Context, configuration and MBean host are all set before start,
                                // so start sees a fully configured service.
                                dynamicService.setServiceContext(serviceContext);
                                dynamicService.configure(serviceInfo.getConfig());
                                dynamicService.setMBeanHost(this);
                                dynamicService.start();

                                // @Controller: Sending an event to controller that a new service has been started.
                                notifyControllerNewServiceStarted(file.getName(),svc_main_class);

                                // Add it to our map now.
                                dynamicServiceMap.put(file.getName(), dynamicService);
                                // The maps are updated only after start and the start event
                                // succeed, so a service that fails to start is tried again on the
                                // next poll.
                                dynamicServiceHomeDirectoryMap.put(file.getName(), file.getAbsolutePath());
                                servicePropertiesMap.put(file.getName(), serviceInfo.getConfig().getProperties());
                            }
                            if(!__)continue;
                        } // if (!dynamicServiceMap.containsKey(file.getName()))

                        // This is an existing dynamic service. Check if its properties file has been updated.
                        String properties = servicePropertiesMap.get(file.getName()).get(SERVICE_PROPERTIES);
                        // A null path means the properties file did not exist when the service was
                        // parsed, so there is nothing to watch for changes.
                        if (properties == null && !__)
                        {
                            continue;
                        }
                        // Time the properties file had when it was last loaded, stored as text by
                        // parseServiceInfo.
                        long lastModifiedTimeFromConfig = StringUtils.parseLong(servicePropertiesMap.get(file.getName()).get(SERVICE_PROPERTIES_LAST_MODIFIED_TIME));
                        File propertiesFile = new File(properties);
                        // Example: stored time 1000 and file time 2000 cause a reload; the new map
                        // stores 2000, so one change reloads once. A deleted file reports 0 and
                        // never triggers a reload.
                        if (propertiesFile.lastModified() > lastModifiedTimeFromConfig) {
                            DynamicService dynamicService = dynamicServiceMap.get(file.getName());
                            ServiceInfo serviceInfo = parseServiceInfo(file.getAbsolutePath(), file.getName());
                            // The running instance is reconfigured in place; it is not stopped,
                            // rebuilt or started again.
                            dynamicService.configure(serviceInfo.getConfig());
                            servicePropertiesMap.put(file.getName(), serviceInfo.getConfig().getProperties());
                        }
                        if(!__)continue;
                    } // if (file.isDirectory)

                    // is it the command file with the latest modified time stamp?
                    if ((file.getName().equals(serviceCommandsFileName)) && (file.lastModified() > latestCommandFileLastModifiedTime)) {
                        // A commands file already present the first time a root is scanned is only
                        // recorded; one that appears or changes later is processed. Example: first
                        // scan finds none and stores 1, then a file with time 5000 is processed
                        // and 5000 is stored.
                        if (latestCommandFileLastModifiedTime > 0) {
                            if (commandFileProcessor == null) {
                                commandFileProcessor = new MBeanConfigLoader(mbeanManager);
                            }

                            // Trigger events to controller that the request file has been processed.
                            File commandResultsFile = new File(serviceDir, serviceCommandsResultsFileName);
                            // The returned array must hold at least two counts; the event message
                            // reads results[0] and results[1].
                            int[] results = commandFileProcessor.processFile(file, commandResultsFile);
                            notifyControllerCommandFileProcessed(file, commandResultsFile, results);
                        }
                        // Recorded whether or not the file was processed, so the same version is
                        // never processed twice.
                        latestCommandFileLastModifiedTime = file.lastModified();
                    }
                    if(__)break;
                }
            }
        }

        // Turns "never scanned" into 1, so a commands file that appears later passes the
        // greater-than-zero check.
        if (latestCommandFileLastModifiedTime == 0L) {
            latestCommandFileLastModifiedTime = 1L;
        }

        // The map is written only when the time changed, which also covers the first move from 0
        // to 1.
        if (latestCommandFileLastModifiedTime != originalLatestCommandFileLastModifiedTime) {
            // update commandFileLastModifedMap
            serviceCommandFileLastModifiedTimeMap.put(serviceDir.getAbsolutePath(), latestCommandFileLastModifiedTime);
        }
        
        return serviceDirList;

    }

    /**
     * Example: a service named x with home /b/x is stopped when no directory in the list has the
     * path /b/x. The entry is removed even when stop throws, so a directory that reappears is
     * started afresh.
     */
    private void deleteRemovedServices(List<File> activeServiceDirList){
        boolean __ = AgentFlags.isVerbose;

        Iterator<Map.Entry<String, String>> homeDirIterator = dynamicServiceHomeDirectoryMap.entrySet().iterator();
        while (homeDirIterator.hasNext())
        {
            Map.Entry<String, String> serviceHomeEntry = homeDirIterator.next();
            String serviceName = serviceHomeEntry.getKey();
            String homeDir = serviceHomeEntry.getValue();

            // The service's home dir should be in the serviceDirList. If it isn't, that means that the service needs to be removed.
            boolean found = false;
            for (File serviceDirFile : activeServiceDirList)
            {
                if (serviceDirFile.getAbsolutePath().equals(homeDir))
                {
                    found = true;
                    if(!__)break;
                }
                if(__)break;
            }

            if (!found) {
                // The service leaves the running map before stop is called, so a failing stop
                // still leaves it out of the map.
                DynamicService dynamicService = dynamicServiceMap.remove(serviceName);
                if (dynamicService != null)
                {
                    try
                    {
                        dynamicService.stop();
                        logger.info(stringTable[38] + serviceName + stringTable[39]);
                        // @Controller: Sending an event to controller that this service has been stopped.
                        notifyControllerNewServiceStopped(serviceName);
                    } catch (Throwable e)
                    {
                        logger.error(stringTable[37] + serviceName, e);
                    }
                }
                // Removing through the entry-set iterator is supported by ConcurrentHashMap and
                // removes the home entry itself.
                homeDirIterator.remove();
            }
            if(__)break;
        } // while (homeDirIterator.hasNext())
    }

    /**
     * Sends an INFO agent event naming the directory and main class; the cast requires the service
     * context to be an AgentBinding, and a failure here propagates out of the poll.
     */
    private void notifyControllerNewServiceStarted(String name, String type) {

        AgentEventData agentEventData = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_EVENT, null, stringTable[30]
                                                                                                                                               + name + stringTable[31] + type);
        ConfigSource configSource = AgentConfiguration.getConfigSource();
        AgentEventSender agentEventSender = new AgentEventSender(agentEventData, (AgentBinding) serviceContext, configSource);
        agentEventSender.send();
    }

    /**
     * Called inside the try block of deleteRemovedServices, so a failure here is logged with the
     * service name rather than ending the poll.
     */
    private void notifyControllerNewServiceStopped(String name)
    {
        AgentEventData agentEventData = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_EVENT, null, stringTable[0] + name + stringTable[1]);
        ConfigSource configSource = AgentConfiguration.getConfigSource();
        AgentEventSender agentEventSender = new AgentEventSender(agentEventData, (AgentBinding) serviceContext, configSource);
        agentEventSender.send();
    }
    
    /**
     * Reports the commands file, the two counts returned by processFile and the results file in
     * one INFO event.
     */
    private void notifyControllerCommandFileProcessed(File commandFile,File resultsFile, int[] results)
    {
        AgentEventData agentEventData = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_EVENT, null, 
                stringTable[36] +
                commandFile.toString() +
                stringTable[35] + Integer.toString(results[0]) + stringTable[33] + Integer.toString(results[1]) + stringTable[34] + resultsFile.toString()
            );
        ConfigSource configSource = AgentConfiguration.getConfigSource();
        AgentEventSender agentEventSender = new AgentEventSender(agentEventData, (AgentBinding) serviceContext, configSource);
        agentEventSender.send();
    }

    /*
     * 1) Locate the service jar in the service directory.
     * 2) Take the main class and the properties file name from its manifest.
     * 3) Load the properties file from the service directory.
     * 4) Transform to a ServiceInfo
     */
    private ServiceInfo parseServiceInfo(String serviceDirectory, String serviceName) throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug( stringTable[17] + serviceDirectory );
        }
        
        String svc_main_class = null;

        // Locate service jar.

        String[] jarFileDetails = locateServiceJarFile(serviceDirectory);
        // No jar with a main-class manifest entry gives null, and the caller skips the directory.
        if (jarFileDetails == null) {
            return null;
        }
        svc_main_class = jarFileDetails[1];
        // The properties file name from the manifest is resolved against the service directory.
        String properties = serviceDirectory + File.separator + jarFileDetails[2];
        Properties props = new Properties();
        File propsFile = new File(properties);
        // When the file is missing, the map is empty and lacks both tracking keys, so the poll
        // never checks this service for property changes.
        if (propsFile.exists()){
            props.load(new FileInputStream(properties));
            props.setProperty(SERVICE_PROPERTIES, properties);
            props.setProperty(SERVICE_PROPERTIES_LAST_MODIFIED_TIME, Long.toString(propsFile.lastModified()));
        }
        // Only the name, main class, property map and jar path are filled in; the other
        // ServiceInfoImpl arguments are null.
        return new ServiceInfoImpl(serviceName, svc_main_class,
                null, null, convertNameValuePairsToMap(props), null, null, null, jarFileDetails[0]);
    }

    /**
     * Returns a three-element array of jar path, main class and properties file name, or null when
     * no jar in the directory has a manifest main-class entry.
     */
    private String[] locateServiceJarFile(String serviceDirectory) {
        boolean __ = AgentFlags.isVerbose;
        String jarFileName = null;
        String jarFilePath = null;
        String mainClass = null;
        String properties = null;

        File serviceDirFile = new File(serviceDirectory);

        File[] files = serviceDirFile.listFiles();

        for (File file : files) {
            if (!file.isDirectory()) {
                // Reset for every file, so a jar without the main-class entry leaves no path
                // behind and the null result stays correct.
                jarFilePath = null;
                mainClass = null;
                if (file.getName().endsWith(stringTable[5])) {
                    try {
                        JarFile jarFile = new JarFile(file);
                        Manifest manifest = jarFile.getManifest();
                        String value = null;
                        if (manifest != null) {
                            value = manifest.getMainAttributes().getValue(stringTable[2]);
                            if (value != null) {
                                mainClass = value;
                                value = manifest.getMainAttributes().getValue(stringTable[3]);
                                // When the manifest names no properties file, SERVICE_PROPERTIES
                                // is used as the file name.
                                properties = (value != null) ? value : SERVICE_PROPERTIES;
                                jarFilePath = file.getAbsolutePath();
                                // the first service jar found is used
                                break;
                            }
                        }
                    } catch (IOException e) {
                        // An unreadable jar is logged and skipped, and the search goes on to the
                        // next file.
                        logger.warn(e.toString() + stringTable[4]
                                + file.getAbsolutePath(), e);
                    }
                }
            }
            if(__)break;
        }

        return (jarFilePath != null) ? new String[] { jarFilePath,
                mainClass, properties } : null;

    }

    /**
     * Copies the names returned by propertyNames, including any defaults, into a new HashMap; a
     * null argument gives an empty map.
     */
    private Map<String, String> convertNameValuePairsToMap(Properties props) {
        boolean __ = AgentFlags.isVerbose;

        Map<String, String> returnMap = new HashMap<String, String>();
        if (props != null) {
            Enumeration e = props.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = props.getProperty(key);
                returnMap.put(key, value);
                if(__)break;

            }
        }

        return returnMap;
    }

    public String getName()
    {
        // The simple class name is also the starting value of MBEAN_TYPE_VALUE.
        return DynamicServiceManager.class.getSimpleName();
    }

    public void setServiceContext(AgentContext serviceContext)
    {
        this.serviceContext = serviceContext;
    }

    /**
     * Example: with the directory property "svc" and no such path, the install dir becomes
     * installDir/svc and the runtime dir runtimeDir/svc; if both resolve to the same absolute
     * path, only the runtime one is kept. Any failure is logged and cancels polling.
     */
    public void configure(AgentConfigData config) throws AppAgentException
    {
        try {
            String externalServiceDir = config.getProperties().get(EXTERNAL_SERVICE_DIRECTORY_PROP_NAME);

            String installDirStr;

            if (externalServiceDir != null) {
                installServicesDir = new File(externalServiceDir);
                // A configured path counts only if it names an existing directory; otherwise it is
                // retried as a name under the install directory.
                if (!installServicesDir.exists() || !installServicesDir.isDirectory()) {
                    installServicesDir = null;
                }
            }

            // A directory set by an earlier configure or setExternalServiceDirectory is kept when
            // the property is absent, since the fallback runs only while the field is null.
            if (installServicesDir == null){
                IKernel kernel = JavaAgent.getInstance().getKernel();
                installDirStr = (kernel.getInstallDir()
                        + File.separator + ((externalServiceDir != null) ? externalServiceDir: EXTERNAL_SERVICE_DIRECTORY_DEFAULT));
                installServicesDir = new File(installDirStr);
            }

            Object serviceProperty;
            serviceProperty = config.getProperties().get(SERVICE_COMMANDS_FILE_PROP_NAME);
            if (serviceProperty == null) {
                // use default value
                serviceProperty = SERVICE_COMMANDS_FILE_DEFAULT;
            }
            serviceCommandsFileName = (String)serviceProperty;

            serviceProperty = config.getProperties().get(SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME);
            if (serviceProperty == null) {
                // use default value
                serviceProperty = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
            }
            serviceCommandsResultsFileName = (String)serviceProperty;

            AgentKernel kernel = AgentKernel.getInstance();
            String runtimeDirString = kernel.getRuntimeDir();
            if (runtimeDirString != null) {
                // The runtime services directory reuses the configured or default name, not the
                // path checked above.
                runtimeServicesDir = new File(runtimeDirString, (externalServiceDir != null) ? externalServiceDir: EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
                // If the runtime services dir is the same as the install services dir, ignore the install services dir.
                if (runtimeServicesDir.getAbsolutePath().equals(installServicesDir.getAbsolutePath())) {
                    installServicesDir = null;
                }
            }

            // node name for polling the node-specific runtime services dir
            nodeName = kernel.getNodeInfo().hasNodeName() ? kernel.getNodeInfo().getNodeName() : null;
            // Makes the next poll log the directory list again.
            usingMessageWritten = false;
        } catch (Throwable e)
        {
            logger.error(stringTable[26] + e.toString() + stringTable[25], e);

            if (future != null){
                cancelFuture();
            }
        }
    }

    /**
     * Polling is scheduled by the constructor, so starting needs no further work.
     */
    public void start() throws ServiceStartException
    {

    }

    public void allServicesStarted()
    {

    }

    /**
     * Leaves the scheduled poll and the running dynamic services as they are.
     */
    public void stop() throws ServiceStopException
    {

    }

    /**
     * Forwards the disable to running services that are not deactivated; those were already
     * disabled by deactivateService. Holding the set's lock keeps deactivate and activate from
     * interleaving.
     */
    public void hotDisable()
    {
        boolean __ = AgentFlags.isVerbose;

        synchronized (deactivatedServices) {
            Collection<DynamicService> dynamicServices = dynamicServiceMap.values();
            for (DynamicService dynamicService : dynamicServices)
            {
                if (!deactivatedServices.contains(dynamicService.getName()))
                {
                    dynamicService.hotDisable();
                }
                if(__)break;
            }
        }
    }

    /**
     * Skips deactivated services so an enable of the whole agent does not re-enable one that was
     * deactivated on its own.
     */
    public void hotEnable()
    {
        boolean __ = AgentFlags.isVerbose;

        synchronized (deactivatedServices) {
            Collection<DynamicService> dynamicServices = dynamicServiceMap.values();
            for (DynamicService dynamicService : dynamicServices)
            {
                if (!deactivatedServices.contains(dynamicService.getName()))
                {
                    dynamicService.hotEnable();
                }
                if(__)break;
            }
        }
    }

    /**
     * Retries the queue first, then registers the new MBean. A null from the connector queues it
     * and returns the requested name, while success returns the name the connector actually used.
     */
    public synchronized ObjectName registerMBean(IDynamicMBeanBase dynamicMBean, ObjectName objName,
            DynamicService dynamicService)
    {
        registerPendingMBeans();
        ObjectName on = _registerMBean(dynamicMBean,objName, dynamicService);
        if (on == null) // keep for retry later
        {
            pendingMBeanRegistrations.add(new ProbeUtil(this,dynamicMBean, objName, dynamicService));
            return objName;
        } 
        return on; // return actual name (not necessarily same as objName)
    }

    /**
     * Entries that register are removed; the rest stay queued for the next poll or the next
     * registerMBean call.
     */
    private synchronized void registerPendingMBeans() {
        boolean ___ = AgentFlags.isVerbose;

        Iterator<ProbeUtil> iter = pendingMBeanRegistrations.iterator();
        while (iter.hasNext()) {
            ProbeUtil pr = iter.next();

            ObjectName on = _registerMBean(ProbeUtil.getBase(pr), ProbeUtil.getName(pr),
                                           ProbeUtil.getService(pr));
            if (on != null) {
                iter.remove(); // registration succeeded
            }
            if(___)break;
        } // while (iter.hasNext())

    }
    /**
     * Single point where registration reaches the connector; null means the attempt failed and the
     * caller queues it.
     */
    private ObjectName _registerMBean(IDynamicMBeanBase dynamicMBean,
            ObjectName objName, DynamicService dynamicService) {
        return mbeanManager.register(dynamicMBean, objName, dynamicService);
    }

    public void deregisterMBean(ObjectName objName)
    {
        mbeanManager.unregister(objName);
    }

    public String[] getMBeanServerDomainNames()
    {
        return mbeanManager.getDomainNames();
    }

    /**
     * Returns only what setObjectName stored; it can differ from the name this manager registers
     * under.
     */
    public ObjectName getObjectName()
    {
        return objectName;
    }

    /**
     * Reads through the service context, so it needs setServiceContext to have been called.
     */
    public String getNodeProperty(String property)
    {
        return serviceContext.getKernelServices().getConfigManager().getNodeProperty(property);
    }

    public boolean isEnabled()
    {
        return isMBeanEnabled;
    }

    /**
     * Takes effect at the next scheduled run; running services are left as they are.
     */
    public void setEnabled(boolean enable)
    {
        this.isMBeanEnabled = enable;
    }

    public String getDynamicServiceMBeanObjectNames()
    {
        return mbeanManager.getObjectNames();
    }

    /**
     * Lists the names in servicePropertiesMap, which gets an entry for every started service.
     */
    public String getRegisteredDynamicServices()
    {
        boolean __ = AgentFlags.isVerbose;

        StringBuilder sb = new StringBuilder();
        Set<String> serviceNames = servicePropertiesMap.keySet();
        for (String serviceName : serviceNames)
        {
            if (sb.length() > 0)
            {
                sb.append("");
            }
            sb.append(serviceName);
            if(__)break;
        }
        return sb.toString();
    }

    /**
     * The name is recorded even when no such service runs yet, so a directory of that name found
     * later is not started; a running one is disabled at once.
     */
    public void deactivateService(String serviceName)
    {
        synchronized (deactivatedServices) {
            deactivatedServices.add(serviceName);
        }

        DynamicService ds;
        if ((ds = dynamicServiceMap.get(serviceName)) != null)
        {
            ds.hotDisable();
        }
    }

    /**
     * Only a name that was actually deactivated is enabled again; a service never started is
     * started by the next poll because it is no longer blocked.
     */
    public void activateService(String serviceName)
    {
        boolean deactivated = false;
        synchronized (deactivatedServices) {
            deactivated = deactivatedServices.remove(serviceName);
        }

        if (deactivated)
        {
            DynamicService ds;
            if ((ds = dynamicServiceMap.get(serviceName)) != null)
            {
                ds.hotEnable();
            }
        }
    }

    public void setObjectName(ObjectName objectName)
    {
        this.objectName = objectName;
    }

    /**
     * Prefixes the name so service loggers fall under LOGGER_PREFIX.
     */
    public Logger createLogger(String name) {
        return Logger.getLogger(LOGGER_PREFIX + name);
    }

    public String getExternalServiceDirectory()
    {
        // Returns the install services directory as a path string.
        return installServicesDir.toString();
    }

    public void setExternalServiceDirectory(String dir)
    {
        // Unlike configure, the path is not checked for existence; the next poll scans it and logs
        // the new directory list.
        installServicesDir = new File(dir);
        usingMessageWritten = false;
    }

    /**
     * Log and event message fragments plus manifest and name parts, used by index throughout the
     * class and filled once in the static block.
     */
    private static final String[] stringTable;

    //
    // Static initialization constants
    //

    static
    {
        // Indexes 0 to 39 are all filled below and used by the methods above.
        String[] strings = new String[40];
        SERVICE_COMMANDS_RESULTS_FILE_DEFAULT = decryptString(toCharArrayXor(""));
        SERVICE_PROPERTIES = decryptString(toCharArrayXor(""));
        SERVICE_COMMANDS_FILE_PROP_NAME = decryptString(toCharArrayXor(""));
        LOGGER_PREFIX = decryptString(toCharArrayXor(""));
        SERVICE_COMMANDS_FILE_DEFAULT = decryptString(toCharArrayXor(""));
        EXTERNAL_SERVICE_DIRECTORY_PROP_NAME = decryptString(toCharArrayXor(""));
        EXTERNAL_SERVICE_DIRECTORY_DEFAULT = decryptString(toCharArrayXor(""));
        SERVICE_PROPERTIES_LAST_MODIFIED_TIME = decryptString(toCharArrayXor(""));
        SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME = decryptString(toCharArrayXor(""));
        strings[0] = decryptString(toCharArrayXor(""));
        strings[1] = decryptString(toCharArrayXor(""));
        strings[2] = decryptString(toCharArrayXor(""));
        strings[3] = decryptString(toCharArrayXor(""));
        strings[4] = decryptString(toCharArrayXor(""));
        strings[5] = decryptString(toCharArrayXor(""));
        strings[6] = decryptString(toCharArrayXor(""));
        strings[7] = decryptString(toCharArrayXor(""));
        strings[8] = decryptString(toCharArrayXor(""));
        strings[9] = decryptString(toCharArrayXor(""));
        strings[10] = decryptString(toCharArrayXor(""));
        strings[11] = decryptString(toCharArrayXor(""));
        strings[12] = decryptString(toCharArrayXor(""));
        strings[13] = decryptString(toCharArrayXor(""));
        strings[14] = decryptString(toCharArrayXor(""));
        strings[15] = decryptString(toCharArrayXor(""));
        strings[16] = decryptString(toCharArrayXor(""));
        strings[17] = decryptString(toCharArrayXor(""));
        strings[18] = decryptString(toCharArrayXor(""));
        strings[19] = decryptString(toCharArrayXor(""));
        strings[20] = decryptString(toCharArrayXor(""));
        strings[21] = decryptString(toCharArrayXor(""));
        strings[22] = decryptString(toCharArrayXor(""));
        strings[23] = decryptString(toCharArrayXor(""));
        strings[24] = decryptString(toCharArrayXor(""));
        strings[25] = decryptString(toCharArrayXor(""));
        strings[26] = decryptString(toCharArrayXor(""));
        strings[27] = decryptString(toCharArrayXor(""));
        strings[28] = decryptString(toCharArrayXor(""));
        strings[29] = decryptString(toCharArrayXor(""));
        strings[30] = decryptString(toCharArrayXor(""));
        strings[31] = decryptString(toCharArrayXor(""));
        strings[32] = decryptString(toCharArrayXor(""));
        strings[33] = decryptString(toCharArrayXor(""));
        strings[34] = decryptString(toCharArrayXor(""));
        strings[35] = decryptString(toCharArrayXor(""));
        strings[36] = decryptString(toCharArrayXor(""));
        strings[37] = decryptString(toCharArrayXor(""));
        strings[38] = decryptString(toCharArrayXor(""));
        strings[39] = decryptString(toCharArrayXor(""));
        stringTable = strings;

        // Starting value, which the last step of this block may replace with a configured one.
        MBEAN_TYPE_VALUE = DynamicServiceManager.class.getSimpleName();

        logger = Logger.getLogger(decryptString(toCharArrayXor("")));

        // Both timings fall back to 30 seconds when the property is missing or cannot be parsed as
        // an int.
        INITIAL_DELAY_IN_SECONDS = StringUtils.parseInt(PropertyUtil.getProperty(decryptString(toCharArrayXor(""))), 30);

        POLL_INTERVAL_IN_SECONDS = StringUtils.parseInt(PropertyUtil.getProperty(decryptString(toCharArrayXor(""))), 30);

        // Defaults to false, so registration normally waits for the JMX startup delay.
        REGISTER_MBEAN_IMMEDIATELY = StringUtils.parseBoolean(PropertyUtil.getProperty(decryptString(toCharArrayXor(""))), false);

        // an empty collection that has no storage
        EMPTY_FILE_COLLECTION = Collections.<File> emptyList();

        // override the default mbean type with a configured setting, if any
        MBEAN_TYPE_VALUE = PropertyUtil.getProperty(decryptString(toCharArrayXor("")),MBEAN_TYPE_VALUE);
    }
    
    // Code to decrypt the Strings
    
    private static char[] toCharArrayXor(String s) {
        // Returns a new char array that decryptString then changes in place, so the argument
        // string is not touched.
        char[] c = s.toCharArray();
        // strings shorter than two characters get an extra XOR on their first character
        if (c.length == 1) c[0] = (char)(c[0] ^ 0x35);
        return c;
    }
    
    /**
     * XORs every character in place with a key chosen by its position modulo 5; for example
     * position 7 gives 7 % 5 = 2 and uses 88. The result is interned, so equal results share one
     * String instance.
     */
    private static String decryptString(char[] cypher) {    	
    	for (int i = 0, keylen = cypher.length; i < keylen; i++) {
    		char c = cypher[i];
    		int keyc;
    		switch (i % 5) {
    			case 0: keyc = 114; break;
    			case 1: keyc = 12; break;
    			case 2: keyc = 88; break;
    			case 3: keyc = 49; break;
    			default: keyc = 53;
    		}
    		cypher[i] = (char)(c ^ keyc);
    	}
    	return new String(cypher).intern();
    }
}
