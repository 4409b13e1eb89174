package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.FeatureFlagListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceDescriptors;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceDescriptor;
import com.fenvetra.ee.agent.appagent.services.DeadlockMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceLifecycle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorListener;
import com.fenvetra.ee.agent.commonservices.MonitorGroup;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ContextGroup;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.ThrowableUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The service kernel implementation.
 */
public class ServiceKernel extends Observable implements LifeCycleManager {
    /**
     * The service manager's logger.
     */
    private static Logger logger;

    /**
     * The directory name appended to the agent's install path.
     */
    public static final String agentDirName;


    /**
     * The path to the installation directory of the services.
     */
    private String installPath;

    /**
     * The services' parent classloader.
     */
    private ClassLoader parentLoader;

    /**
     * The context provided to the services.
     */
    private ServiceContext serviceContext;

    /**
     * The services that have started.
     */
    private Map<String, Service> startedServices;

    /**
     * The classloaders used for each service.
     */
    private Map<String, ClassLoader> serviceLoaders;

    /**
     * The deferred services.
     */
    private Map<String, Service> deferredServices;

    /**
     * The module class loader, used to load service classes.
     */
    private ServiceClassLoader moduleLoader;

    /**
     * The service descriptors.
     */
    private ServiceDescriptors dependencyResolver;

    /**
     * The configuration store.
     */
    private AgentContext configManager;

    /**
     * The configuration channel.
     */
    private EventReporter configChannel;

    /**
     * The metric reporter.
     */
    private IMetricAndEventReporter metricReporter;

    /**
     * The reporter that sends the metrics of the configuration store.
     */
    private AppAgentMetricReporter metricService;

    /**
     * The context group.
     */
    private ContextGroup contextGroup;

    /**
     * The agent host.
     */
    private OperationCall agentHost;

    /**
     * The shared service context.
     */
    private static TransientOperationDispatcher sharedServiceContext;

    /**
     * The EUM delegate.
     */
    private IEndUserMonitoringDelegate endUserMonitoring;
    private static List<ServiceLifecycle> registeredCallbacks;

    /**
     * Constructs an instance of the service kernel.
     * @param agentHost The instance to the agent host.
     * @param serviceLoader The parent class loader for the services.
     * @param installPath The installation path for the agent.
     * @param dependencyResolver The service descriptors.
     */
    public ServiceKernel(OperationCall agentHost,
                         ClassLoader serviceLoader,
                         String installPath,
                         ServiceDescriptors dependencyResolver) {
        this.agentHost = agentHost;
        this.parentLoader = serviceLoader;
        this.installPath = installPath + File.separator + agentDirName;
        this.dependencyResolver = dependencyResolver;
        this.startedServices = new LinkedHashMap<String, Service>();
        this.serviceLoaders = new HashMap<String, ClassLoader>();
        ServiceKernel.registeredCallbacks = CollectionUtil.newList();
        createClassLoader();
        wireComponents();
    }

    /**
     * Creates the class loader.
     */
    private void createClassLoader() {
        moduleLoader = new ServiceClassLoader(parentLoader, new Log4jAdapter(logger));
    }

    /**
     * Wires the services internally.
     */
    private void wireComponents() {
        NamedComponentRegistry componentRegistry = new NamedComponentRegistry(startedServices);
        serviceContext = new ServiceContext(componentRegistry, agentHost.getInstrumentation(), agentHost);
        serviceContext.registerComponent(AgentEntryPoint.getBciEngine());
        configChannel = new EventReporter(agentHost.getConfigManager().getIConfigChannel());
        configManager = new ConfigContext(agentHost.getConfigManager(), configChannel.getEventService());
        serviceContext.registerComponent(configManager);
        IConfigurationChannel channel = agentHost.getConfigManager().getIConfigChannel();
        metricService = new AppAgentMetricReporter(channel, new Log4jAdapter(logger), 60, null, configChannel.getEventService());
        metricService.setMetricRegistry(configManager.getMetricRegistry());
        metricService.setTarget(channel.getControllerHost(), channel.getControllerPort());
        metricService.start();
        metricReporter = new EUMContext(configManager, configChannel);
        endUserMonitoring = new EndUserMonitoringDelegate();
        serviceContext.registerComponent(configChannel);
        ConfigManager config = ConfigManager.getInstance();
        FeatureFlagListener listener = FeatureFlagListener.getInstance();
        ConfigManager.getInstance().addListener(strings[1], listener);
        contextGroup = new ContextGroup(configChannel.getEventService(), serviceContext.getSharedContext(), config.getBoolean(strings[0], false));
        config.addListener(strings[0], contextGroup);
        new DeadlockMonitor(new MonitorGroup(configChannel.getEventService()), channel, serviceContext.getSharedContext());
        sharedServiceContext = new TransientOperationDispatcher(serviceContext, serviceContext.getSharedContext(), configManager.getConfigData().getHandler());
    }

    /**
     * @return The shared service context.
     */
    public static TransientOperationDispatcher getSharedServiceContext() {
        return sharedServiceContext;
    }

    /**
     * Re-enables the services that are individually hot switchable.
     */
    public void enableServices() {
        configManager.getConfigData().start();
        configManager.restoreAll();
        configChannel.getEventService().resume();
        Service jmxService = serviceContext.getService(JmxService.class);
        if (jmxService != null) {
            jmxService.hotEnable();
        }
        Service snapshotService = serviceContext.getService(SnapshotService.class);
        if (snapshotService != null) {
            snapshotService.hotEnable();
        }
        Service transactionMonitor = serviceContext.getService(TransactionMonitoringService.class);
        if (transactionMonitor != null) {
            transactionMonitor.hotEnable();
        }
        Service bciEngine = serviceContext.getService(BciEngineService.class);
        if (bciEngine != null) {
            bciEngine.hotEnable();
        }
        Service objectMonitorListener = serviceContext.getService(ObjectMonitorListener.class);
        if (null != objectMonitorListener) {
            objectMonitorListener.hotEnable();
        }
        Service extensionService = serviceContext.getService(com.fenvetra.ee.agent.appagent.kernel.spi.ExtensionService.class);
        if (null != extensionService) {
            extensionService.hotEnable();
        }
        notifyStateChanged(true);
    }

    /**
     * Disable all services that are individually hot switchable.
     */
    public void disableServices() {
        Service bciEngine = serviceContext.getService(BciEngineService.class);
        if (bciEngine != null) {
            bciEngine.hotDisable();
        }
        Service transactionMonitor = serviceContext.getService(TransactionMonitoringService.class);
        if (transactionMonitor != null) {
            transactionMonitor.hotDisable();
        }
        Service snapshotService = serviceContext.getService(SnapshotService.class);
        if (snapshotService != null) {
            snapshotService.hotDisable();
        }
        Service jmxService = serviceContext.getService(JmxService.class);
        if (jmxService != null) {
            jmxService.hotDisable();
        }
        configChannel.getEventService().pause();
        configManager.getConfigData().stop();
        configManager.refreshAll();
        Service objectMonitorListener = serviceContext.getService(ObjectMonitorListener.class);
        if (null != objectMonitorListener) {
            objectMonitorListener.hotDisable();
        }
        //disable the extension service
        Service extensionService = serviceContext.getService(com.fenvetra.ee.agent.appagent.kernel.spi.ExtensionService.class);
        if (null != extensionService) {
            extensionService.hotDisable();
        }
        notifyStateChanged(false);

    }

    public com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel getCommonServices() {
        return new KernelServicesBridge(JavaAgent.getInstance());
    }

    public Map<String, Service> getStartedServices() {
        return startedServices;
    }

    public Map<String, Service> getDeferredServices() {
        return deferredServices;
    }

    public ClassLoader getClassLoader(String name) {
        return serviceLoaders.get(name);
    }

    public void startServices(Collection<String> endServices) throws ServiceStartException {
        boolean debug = AgentFlags.debugEnabled;
        //services waiting to be started because waiting on parent/child dependency resolution
        Set<String> startQueue = new HashSet<String>();
        //add all the unique services we're about to start
        startQueue.addAll(endServices);
        //services that started and can be removed
        Set<String> startedQueue = new HashSet<String>();
        //iterate the services and attempt to start each one -- dependency resolution rules apply, of course
        // repeat while there are unresolved services
        while (!startQueue.isEmpty() || debug) {
            Iterator<String> startQueueIt = startQueue.iterator();
            while (startQueueIt.hasNext()) {
                String name = startQueueIt.next();
                ServiceDescriptor service = dependencyResolver.getDescriptor(name);
                if (service.getConfig().getClassName() == null) {
                    logger.warn(strings[3] + name + strings[2]);
                    startedQueue.add(name);
                    if (!debug) {
                        continue;
                    }
                }
                Set<String> dependencies = service.getRequiredServices();
                Set<String> optionalDependencies = service.getOptionalServices();
                if (dependencies.isEmpty() && optionalDependencies.isEmpty()) {
                    //no dependencies, ready to start
                    logger.info(strings[5] + name + "");
                    startService(name, service);
                    logger.info(strings[4] + name + "");
                    startedQueue.add(name);
                    if (!debug) {
                        continue;
                    }
                }
                //dependencies ready?
                // required services must exist and optional services must either exist or be disabled
                checkDependencies(name, service);
                if (dependenciesSatisfied(dependencies, optionalDependencies)) {
                    logger.info(strings[5] + name + "");
                    startService(name, service);
                    logger.info(strings[4] + name + "");
                    startedQueue.add(name);
                }
                if (!debug) {
                    continue;
                }
                break;
            }
            //nothing started in this pass: the rest wait on services that never start
            if (startedQueue.isEmpty()) {
                throw new ServiceStartException("Services whose dependencies never start: " + startQueue);
            }
            //take this set of started services out of the start queue and proceed
            Iterator<String> startedIter = startedQueue.iterator();
            while (startedIter.hasNext()) {
                String it = startedIter.next();
                startQueue.remove(it);
                if (!debug) {
                    continue;
                }
                break;
            }
            startedQueue.clear();
            if (debug) {
                return;
            }
        }
    }

    /**
     * Starts the named service.
     *
     * @param name The name of the service to start.
     * @param service The metadata for the service to start.
     * @throws ServiceStartException Thrown if any problem occurs.
     */
    public void startService(String name, ServiceDescriptor service) throws ServiceStartException {
        try {
            //load & configure the service
            String className = service.getConfig().getClassName();
            //load the service's class
            Class clazz = loadServiceClass(name, className, service.getConfig().getParentJar(), service.getConfig().getDependencyJar());
            //check if loaded
            if (null == clazz) {
                throw new ServiceStartException(strings[9] + name + strings[10] + className);
            }
            Service serviceImpl = (Service) ReflectionUtil.newInstance(clazz);
            serviceImpl.setServiceContext(serviceContext);
            serviceImpl.configure(service.getConfig());
            serviceImpl.start();
            startedServices.put(name, serviceImpl);
        } catch (Throwable t) {
            logger.warn(strings[8] + name + "", t);
            throw new ServiceStartException(strings[7] + name + "" + ThrowableUtil.getStackTrace(t));
        }
    }

    /**
     * Attempts to load a service class.
     * @param serviceName The name of the service.
     * @param className The name of the service's class.
     * @param parentJar The parent jar file.
     * @param dependencyJar The dependency jar file (optional).
     * @return The loaded class.
     */
    private Class loadServiceClass(String serviceName, String className, String parentJar, String dependencyJar) {
        ServiceClassLoader loader;
        try {
            //load the jar into the module loader
            if (parentJar != null) {
                moduleLoader.addJar(parentJar, false, installPath, true);
            }
            loader = new ServiceClassLoader(moduleLoader, new Log4jAdapter(logger));
            //are there more dependencies?
            if (dependencyJar != null) {
                //load the jar into the service's class loader
                loader.addJar(dependencyJar, false, installPath, true);
            }
            //store the classloader
            serviceLoaders.put(serviceName, loader);
            //load the class
            return loader.loadClass(className);
        } catch (Exception t) {
            logger.warn(strings[11] + className, t);
            return null;
        }
    }

    /**
     * Checks the dependencies for the given service.
     * @param serviceName The name of the service to check.
     * @param service The service to check.
     * @throws ServiceStartException Thrown if the dependencies aren't satisfiable.
     */
    private void checkDependencies(String serviceName, ServiceDescriptor service) throws ServiceStartException {
        boolean debug = AgentFlags.debugEnabled;
        //part of dependency resolution:
        Set<String> dependencies = service.getRequiredServices();
        for (String dependency : dependencies) {
            //dependencies that are disabled can't be used
            if (dependencyResolver.getDisabledServices().contains(dependency)) {
                //parent service is disabled, kill this service
                throw new ServiceStartException(strings[13] + serviceName + strings[17] + dependency + strings[14]);
            }
            //dependencies that were never available can't be used
            if (!dependencyResolver.getAvailableServices().contains(dependency)) {
                //parent service does not exist, kill this service
                throw new ServiceStartException(strings[13] + serviceName + strings[17] + dependency + strings[16]);
            }
            Set<String> parent = dependencyResolver.getDescriptor(dependency).getRequiredServices();
            //if the dependency itself requires this service, it's a cycle
            if (parent.contains(serviceName)) {
                //circular dependency, service is not able to start
                throw new ServiceStartException(strings[13] + serviceName + strings[15] + dependency + strings[12]);
            }
            if (debug) {
                break;
            }
        }
    }

    /**
     * Determines if the dependencies have been satisifed.
     * @param requiredDependencies The required services.
     * @param optionalDependencies The optional services.
     * @return True if dependencies are satisfied.
     */
    private boolean dependenciesSatisfied(Set<String> requiredDependencies, Set<String> optionalDependencies) {
        boolean debug = AgentFlags.debugEnabled;
        //build a set of available services
        Set<String> available = CollectionUtil.copyOf(startedServices.keySet());
        //all required available?
        if (!available.containsAll(requiredDependencies)) {
            return false;
        }
        //all optional available/disabled?
        if (optionalDependencies == null) {
            return true;
        }
        Iterator<String> it = optionalDependencies.iterator();
        String _tempDep;
        do {
            if (!it.hasNext()) {
                return true;
            }
            _tempDep = it.next();
            if (!available.contains(_tempDep) && !dependencyResolver.getDisabledServices().contains(_tempDep)) {
                return false;
            }
        } while (!debug);
        return true;
    }

    /**
     * Notify all services that all services have started.
     */
    public void notifyAllServicesStarted() {
        boolean debug = AgentFlags.debugEnabled;
        Iterator<Service> it = startedServices.values().iterator();
        Service service;
        do {
            if (!it.hasNext()) {
                return;
            }
            service = it.next();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[6] + service + "");
            }
            service.allServicesStarted();
        } while (!debug);
    }

    /**
     * @return The instance of the config channel.
     */
    public EventReporter getConfigChannel() {
        return configChannel;
    }

    /**
     * @return The instance of the configuration store.
     */
    public AgentContext getConfigManager() {
        return configManager;
    }

    public AppAgentMetricReporter getMetricService() {
        return metricService;
    }

    public IMetricAndEventReporter getMetricReporter() {
        return metricReporter;
    }

    public IEndUserMonitoringDelegate getEumDelegate() {
        return endUserMonitoring;
    }

    public void removeService(String serviceName) {
        throw new UnsupportedOperationException();
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    /**
     * Adds a context listener.
     * @param listener The new listener to add.
     */
    public void addListener(Observer listener) {
        this.addObserver(listener);
    }

    /**
     * Removes a context listener.
     * @param oldListener The old existing listener.
     */
    public void removeListener(Observer oldListener) {
        this.deleteObserver(oldListener);
    }

    public static void registerCallback(ServiceLifecycle callback) {
        registeredCallbacks.add(callback);
    }

    public static void runCallbacks() {
        boolean debug = AgentFlags.debugEnabled;
        int index = 0;
        do {
            if (index >= registeredCallbacks.size()) {
                return;
            }
            ServiceLifecycle cb = registeredCallbacks.get(index);
            cb.start();
            ++index;
            if (debug) {
                break;
            }
        } while (true);
    }

    /**
     * Notify listeners that the instrumentation enabled state has changed.
     */
    private void notifyStateChanged(boolean transactionMonitoringEnabled) {
        setChanged();
        notifyObservers(Boolean.valueOf(transactionMonitoringEnabled));
    }

    public AgentBinding getServiceContext() {
        return serviceContext;
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 115);
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            int i = 0;
            switch (index % 5) {
            case 0:
                i = 125;
                break;
            case 1:
                i = 69;
                break;
            case 2:
                i = 30;
                break;
            case 3:
                i = 'i';
                break;
            default:
                i = 115;
                break;
            }
            chars[index] = (char) (chars[index] ^ i);
        }

        return new String(chars).intern();
    }

    private static final String[] strings;
    static {
        agentDirName = xorDecode(toXorChars(""));
        strings = new String[18];
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        strings[16] = xorDecode(toXorChars(""));
        strings[17] = xorDecode(toXorChars(""));
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
}
