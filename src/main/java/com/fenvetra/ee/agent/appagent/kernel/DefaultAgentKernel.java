/*
 * Sets up the transaction monitoring delegates of a J2EE app agent kernel on top of
 * AbstractAgentKernel. applyTransactionDefinitions lets the parent fill the arrays first. It then
 * writes entry point delegates indexed by TransactionEntryPointType ordinal and exit point
 * delegates indexed by TransactionExitPointType ordinal. Finally it registers name-keyed exit
 * delegates, ending with those named by annotations on ExitPointConstants fields, which are found
 * by reflection. The other overrides pick the BCI engine, the POJO transaction and entry point
 * types, the thread source, the hotspot performance counters, the jar section of the file sender
 * and the agent name.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.protocol.MetricScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EjbEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StrutsActionEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThriftExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AmazonExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.CqlRemotingMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.WebSocketExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorConfigurator2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcMonitorService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MqExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqMonitoringModule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiExitCallConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ZipArchiver;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.ExitPointAnnotation;
import com.fenvetra.ee.util.javaspecific.FieldUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * AgentKernel implementation for default J2EE supporting applications
 */
public class DefaultAgentKernel extends AbstractAgentKernel
{
    /**
     * Nine texts: 0 is the agent name, 1 to 4 are delegate map keys, 5 names the zip section for
     * agent jars, and 6 to 8 prefix the reflection failure messages.
     */
    private static final String strings[];

    static { String S[] = new String[9];
        S[0] = descramble("");
        S[1] = descramble("");
        S[2] = descramble("");
        S[3] = descramble("");
        S[4] = descramble("");
        S[5] = descramble("");
        S[6] = descramble("");
        S[7] = descramble("");
        S[8] = descramble("");

        strings = S;
    }

    /**
     * Reverses the XOR scrambling of the string constants.
     */
    private static String descramble(String scrambled)
    {
        // toCharArray returns a new array, so the argument string is left unchanged; keys repeat
        // by index modulo 5 with this class's own five values, XOR with the same key undoes
        // itself, and the interned result lets equal texts share one instance.
        char[] cs = scrambled.toCharArray();
        for (int i = 0; i < cs.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 24;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    /**
     * The parent runs first so every slot assigned below replaces what it put there, while slots
     * not assigned here keep the parent's value; both arrays must be longer than the highest
     * ordinal used, or an ArrayIndexOutOfBoundsException stops the method partway through.
     */
    @Override
    public void applyTransactionDefinitions(EntryPointDelegate[] entryPointDelegates, TransactionMonitorComponent[] exitPointDelegates, BoundedMap<String, TransactionMonitorComponent> exitPointDelegatesForTypes, TransactionMonitor services)
    {
        boolean bb = AgentFlags.flagged;
        // Entry points
        super.applyTransactionDefinitions(entryPointDelegates, exitPointDelegates, exitPointDelegatesForTypes, services);
        // Entry point delegates are given the shared TransactionMonitor, and each slot receives a
        // new instance on every call.
        entryPointDelegates[TransactionEntryPointType.SERVLET.ordinal()] = new ServletMonitorConfigurator2(services);
        entryPointDelegates[TransactionEntryPointType.EJB.ordinal()] = new EjbEntryPointDelegate(services);
        entryPointDelegates[TransactionEntryPointType.POJO.ordinal()] = new PojoTransactionMonitorService(services);
        entryPointDelegates[TransactionEntryPointType.STRUTS_ACTION.ordinal()] = new StrutsActionEntryPointDelegate(services);
        entryPointDelegates[TransactionEntryPointType.JMS.ordinal()] = new JmsTransactionMonitorService(services);

        entryPointDelegates[TransactionEntryPointType.SPRING_BEAN.ordinal()] = new SpringBeanEntryPointDelegate(services);
        entryPointDelegates[TransactionEntryPointType.WEB_SERVICE.ordinal()] = new WebServicesTransactionMonitorService(services);
        entryPointDelegates[TransactionEntryPointType.BINARY_REMOTING.ordinal()] = new CqlRemotingMonitor(services);

        // Exit points
        exitPointDelegates[TransactionExitPointType.JMS.ordinal()] = new JmsExitPointDelegate();
        // Exit point delegates take no constructor argument, unlike the entry point ones.
        exitPointDelegates[TransactionExitPointType.JDBC.ordinal()] = new JdbcMonitorService2();
        exitPointDelegates[TransactionExitPointType.HTTP.ordinal()] = new HttpTransactionMonitor();
        exitPointDelegates[TransactionExitPointType.RMI.ordinal()] = new RmiExitCallConfigurator();
        exitPointDelegates[TransactionExitPointType.WEB_SERVICE.ordinal()] = new WebServiceConfigurator();
        exitPointDelegates[TransactionExitPointType.MQ.ordinal()] = new MqExitPointDelegate();
        exitPointDelegates[TransactionExitPointType.THRIFT.ordinal()] = new ThriftExitPointDelegate();
        exitPointDelegates[TransactionExitPointType.RABBITMQ.ordinal()] = new RabbitMqMonitoringModule();
        exitPointDelegates[TransactionExitPointType.NETWORK.ordinal()] = new NetworkExitPointDelegate();
        exitPointDelegates[TransactionExitPointType.WEBSOCKET.ordinal()] = new WebSocketExitPointDelegate();


        // Register service delegates by name
        exitPointDelegatesForTypes.put(strings[4], new AmazonExitPointDelegate());
        // Together with the put above, each of the three Amazon keys gets its own delegate
        // instance rather than one shared object.
        exitPointDelegatesForTypes.put(strings[2], new AmazonExitPointDelegate());
        exitPointDelegatesForTypes.put(strings[3], new AmazonExitPointDelegate());
        exitPointDelegatesForTypes.put(strings[1], new MongoDBExitPointDelegate());

        // Runs after the fixed keys, so an annotated constant equal to one of them is put again
        // into the same map.
        registerExitPointAnnotations(exitPointDelegatesForTypes);
        if (bb)
            AgentFlags.passCount++;
    }

    /**
     * Instantiates and registers the delegate class named by the {@link ExitPointAnnotation}
     * of each annotated field of {@link ExitPointConstants}, keyed by the field's value.
     */
    private void registerExitPointAnnotations(BoundedMap<String, TransactionMonitorComponent> exitPointDelegatesForTypes)
    {
        boolean bb = AgentFlags.flagged;
        // Fields must be static, since each is read with get(null) and no instance.
        for(Field field : FieldUtils.getFields(ExitPointConstants.class))
        {
            ExitPointAnnotation epa = field.getAnnotation(ExitPointAnnotation.class);
            try
            {
                // The value is read even for fields without the annotation; fields lacking one, or
                // holding null, are then skipped.
                Object value = field.get(null);
                if(epa != null && value != null)
                {
                    // The named class is loaded by name and built through its no-argument
                    // constructor; the result is cast to AbstractLifecycleService, so a class of
                    // another type fails with a ClassCastException not caught here.
                    Class<?> clazz = Class.forName(epa.className());
                    Object monitor = clazz.newInstance();
                    exitPointDelegatesForTypes.put(value.toString(), (AbstractLifecycleService) monitor);
                }
            }
            catch (IllegalAccessException e)
            {
                // Each checked reflection failure is rethrown unchecked with the field or class
                // name appended, ending the loop and leaving entries already put in the map; epa
                // is never null in the last two handlers, because only the annotated branch
                // reaches forName.
                throw new RuntimeException(strings[8] + field.getName(), e);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(strings[6] + epa.className(), e);
            }
            catch (InstantiationException e)
            {
                throw new RuntimeException(strings[7] + epa.className(), e);
            }
            if (bb)
                return;
        }

    }

    @Override
    public BusinessTransactionType getBusinessTransactionType()
    {
        // Both the transaction type and the entry point type are POJO for this kernel.
        return BusinessTransactionType.POJO;
    }

    @Override
    public TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
    }
    
    @Override
    public void configureFileSender(File[] agentJarFiles, ZipArchiver zipArchiver, File agentLogDir, FileFilter backupFileFilter)
    {
        // Only the agent jar files are written, in one section named by strings[5]; agentLogDir
        // and backupFileFilter are not used.
        zipArchiver.writeSection(agentJarFiles, 131072000, strings[5]);
    }

    @Override
    public BciEngineService createBciEngine(String appServerVersion, String vmVersion)
    {
        // A new engine on each call; the version arguments are ignored.
        return new BciEngineImpl();
    }

    @Override
    public void registerPerformanceCounters(Map<BTPerformanceCounterType, String> performanceCountersMap)
    {
        // The parent's counters go in first, so any of these four types it already mapped is
        // replaced by java.util.Map.put; each value is the name of the matching MetricScope
        // constant.
        super.registerPerformanceCounters(performanceCountersMap);
        performanceCountersMap.put(BTPerformanceCounterType.HOTSPOT_CALLCOUNT, MetricScope.HOTSPOT_CALLCOUNT.name());
        performanceCountersMap.put(BTPerformanceCounterType.HOTSPOT_SNAP_COUNT, MetricScope.HOTSPOT_SNAP_COUNT.name());
        performanceCountersMap.put(BTPerformanceCounterType.HOTSPOT_SNAP_SENT_COUNT, MetricScope.HOTSPOT_SNAP_SENT_COUNT.name());
        performanceCountersMap.put(BTPerformanceCounterType.HOTSPOT_SNAP_DROP_COUNT, MetricScope.HOTSPOT_SNAP_DROP_COUNT.name());
    }

    @Override
    public Thread createThread(TransactionContext4 threadContext)
    {
        // The thread comes from the transaction context itself.
        return threadContext.newThread();
    }

    @Override
    public String getAgentName()
    {
        return strings[0];
    }
}
