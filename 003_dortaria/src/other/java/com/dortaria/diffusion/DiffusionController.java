/*
 * Runs the server's startup and shutdown sequences through one eagerly created singleton, and
 * exposes runtime figures over JMX through DiffusionControllerMBean. start() makes a licence call
 * and then runs startImpl. startImpl fills in defaults for an incomplete server configuration,
 * checks the licence, brings services up in a fixed order, optionally schedules deployment
 * scanning and then locks the configuration. stopController does its work at most once, tearing
 * services down, and exits the JVM when setAsFreeStanding has registered a JVM shutdown hook. The
 * start time and the OS MBean name set during startup feed the uptime, start date and memory
 * getters.
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.AutoDeploymentConfig;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.WhoIsConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.TopicTreeImpl;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.publisher.ServerShutdownHook;
import com.dortaria.diffusion.api.publisher.ServerStartupHook;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.comms.connector.ConnectorManager;
import com.dortaria.diffusion.io.nio.WriteSelectorsManager;
import com.dortaria.diffusion.licence.LicenceUtils;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.logs.InternalLogs;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.management.ManagementServiceSupportImpl;
import com.dortaria.diffusion.multiplexer.MultiplexerGovernor;
import com.dortaria.diffusion.properties.InternalProperties;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.DeploymentMonitor;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.scheduling.Scheduler;
import com.dortaria.diffusion.statistics.StatisticsService;
import com.dortaria.diffusion.statistics.StatisticsServiceSupportImpl;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.whois.WhoIs;
import com.dortaria.diffusion.xmlproperties.XmlPropertiesManager;

import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a general controller for the Diffusion server
 * infrastructure. It is an MBean and exposes a few non-url-specific
 * statistics and management functions.
 *
 * <p>
 * This is the Diffusion server "Engine".
 * </p>
 *
 * <p>
 * It does the following startup tasks
 * </p>
 *
 * <ul>
 * <li>Reads and validates configuration</li>
 * <li>Loads and starts any publishers</li>
 * <li>Starts protocol handlers</li>
 * <li>Launches automatic publisher deployment monitoring</li>
 * </ul>
 *
 * <p>
 * The server can be stopped either by calling stopController or shutdown, or,
 * when set as free-standing, by the JVM shutting down (e.g. Control-C).
 * </p>
 *
 * @see ManagementService
 *
 *
 *
 */
public final class DiffusionController implements DiffusionControllerMBean, Manageable {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionController.class);

    /**
     * Created at class initialisation, so instance() never returns null and every static method
     * works on this same object; the private constructor keeps it the only one.
     */
    private static DiffusionController theInstance = new DiffusionController();

    /**
     * Only whether this system property is present matters: when it is set to any value, startImpl
     * skips scheduling deployment scanning.
     */
    private static final String NO_AUTO_DEPLOY_PROPNAME = "diffusion.noautodeploy";

    private static final String OS_BEAN_NAME = "java.lang:type=OperatingSystem";


    /**
     * Set at the start of startImpl; the swap and physical memory getters query the platform MBean
     * server through it, so they depend on start having run.
     */
    private ObjectName theOSBeanName;

    /**
     * Epoch millis recorded once the licence check passes, and reset to 0 by stopController; while
     * it is 0 the uptime is just the current time and the start date is the epoch.
     */
    private long theStartTime;

    /**
     * Guard that makes stopController one-shot: it is set before any teardown, so repeated or
     * re-entrant calls return at once.
     */
    private boolean thisIsStopping = false;


    //============================
    //= Hooks
    //============================
    /**
     * Shutdown Hook.
     */
    private ServerShutdownHook theShutdownHook;

    /**
     * Startup Hook.
     */
    private ServerStartupHook theStartupHook;
    //============================

    private static Thread jvmShutdownHook = null;

    private DiffusionController() {

    }

    /**
     * Returns a handle to the <i>only</i> instance of the
     * DiffusionController.
     *
     * @return instance of the Diffusion Controller
     */
    public static DiffusionController instance() {
        return theInstance;
    }

    @Override
    public String getManagementName() {
        return "Server";
    }

    @Override
    public String getManagementType() {
        return null;
    }


    /**
     * Starts the Diffusion server.
     *
     * @throws DiffusionException All sorts of reasons ..
     *    the details are in the message
     */
    public static void start() throws DiffusionException {
        // The licence call runs before any startup work; startImpl separately gates the main
        // startup on Licensor.checkLicense().
        LicenceUtils.stop("Not licensed for Diffusion");
        theInstance.startImpl();
    }


    private void startImpl() throws DiffusionException {
        try {
            // Resolved before anything else so that the swap and physical memory getters have a
            // name to query while the server runs.
            theOSBeanName = new ObjectName(OS_BEAN_NAME);
        }
        catch (Exception ex) {
            // if we fail to resolve this ObjectName, then
            // something is *seriously* wrong with the installation.
            throw new AssertionError(ex);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("DIFFUSION_SERVER_STARTING"),
                    DiffusionVM.INSTANCE.getVMName());
        }

        XmlPropertiesManager.logLoadedPropertyFiles();

        ServerConfig serverConfig = ConfigManager.getServerConfig();

        // Runs before anything reads connectors, multiplexers, queues or thread pools, filling
        // empty sections with defaults so that the later steps find at least one of each.
        validateConfig(serverConfig);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Message Length Size is set to {} bytes", serverConfig.getMessageLengthSize());
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("DIFFUSION_MAX_MESSAGE_SIZE"),
                serverConfig.getMaximumMessageSize());
        }

        // The class path is changed after the configuration is read because loadUserLib takes the
        // server config; both happen before the licence check and before any hook class is loaded
        // by name.
        ClassPathModifier modifier = new ClassPathModifier();
        modifier.modifyClassPath();
        modifier.loadUserLib(serverConfig);

        // Every step that starts a service is gated on the licence; a failed check logs a warning
        // and throws without starting anything below.
        if (Licensor.checkLicense()) {
            // Recorded as soon as the licence passes, so uptime counts from here even if a later
            // startup step throws.
            theStartTime = System.currentTimeMillis();
            // Support implementations are installed before any of the services below are started.
            ManagementService.setSupport(new ManagementServiceSupportImpl());
            StatisticsService.setSupport(new StatisticsServiceSupportImpl());

            DiffusionVM.INSTANCE.setThreadPoolManager(new ServerThreadPoolManager());

            try {
                // A failure to start authorisation ends startup with its DiffusionException, after
                // the start time has already been set.
                AuthorisationManager.start();
            }
            catch (DiffusionException ex) {
                throw ex;
            }

            WhoIsConfig whoIsConfig = serverConfig.getWhois();
            // WhoIs is started only when its config is enabled, although stopController closes it
            // either way.
            if (whoIsConfig.isEnabled()) {
                WhoIs.INSTANCE.start(whoIsConfig);
            }

            // Hooks are created after the class path change, so hook classes from user libraries
            // can be found; a hook that fails to load stays null and startup carries on without
            // it.
            loadHooks(serverConfig);
            // A veto from the startup hook aborts startup before any NIO threads, publishers or
            // connectors exist.
            if (theStartupHook != null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DIFFUSION_RUNNING_STARTUP_HOOK"),
                        theStartupHook.getClass().getName());
                }

                // startup fails if the hook does not agree ...
                if (!theStartupHook.serverStarting()) {
                    throw new DiffusionException("Startup Hook returns false");
                }
            }

            // start all the NIO polling threads ..
            WriteSelectorsManager.start();

            // Statistics start before publishers load, but the reporters start only once
            // connectors are up.
            StatisticsService.start();
            // Publishers are loaded before the multiplexers are kicked and the connectors are
            // opened.
            PublisherManager.loadPublishers();

            MultiplexerGovernor.kickstart();
            ConnectorManager.start();

            StatisticsService.startReporters();

            // At this point a non-zero client count is only traced; it is not treated as an error.
            if (ClientManager.INSTANCE.getNumberOfClients() != 0) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Unexpected number of clients: {}", ClientManager.INSTANCE.getNumberOfClients());
                }
            }

            // Scanning runs only when the no-autodeploy property is absent and a deployment
            // directory is configured. The monitor is scheduled with no initial delay and repeats
            // every scanFrequency milliseconds, so for example 5000 gives one scan every five
            // seconds.
            if (null == System.getProperty(NO_AUTO_DEPLOY_PROPNAME)) {
                AutoDeploymentConfig autoDeploymentConfig = serverConfig.getAutoDeployment();
                String directory = autoDeploymentConfig.getDirectory();
                if (directory != null) {
                    ThreadService.schedule(new DeploymentMonitor(directory),
                                        0L,
                                        autoDeploymentConfig.getScanFrequency(),
                                        TimeUnit.MILLISECONDS,
                                        false);
                }
            }

            // lock out all further changes to the server config ...
            ((ServerConfigImpl) serverConfig).setLocked(true);

            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("DIFFUSION_SERVER_STARTED"));
            }

            // Publishers hear of system start only after the configuration is locked and the
            // started message is logged.
            PublisherManager.notifyPublishersOfSystemStart();
        }
        else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIFFUSION_SERVER_NOT_STARTED"));
            }
            throw new DiffusionException("No valid licence");
        }
    }

    /**
     * Shuts down the Diffusion server.
     */
    public static void shutdown() {
        // Passes no reason or admin name, so the stop log shows unspecified and anonymous.
        theInstance.stopController();
    }


    @Override
    public void stopController() {
        stopController(null, null);
    }

    @Override
    public void stopController(String reason, String adminName) {
        if (thisIsStopping) {
            return;
        }

        thisIsStopping = true;

        // The VM-wide stopping flag is raised before the user shutdown hook runs.
        DiffusionVM.INSTANCE.setStopping(true);

        if (theShutdownHook != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("DIFFUSION_RUNNING_SHUTDOWN_HOOK"),
                    theShutdownHook.getClass().getName());
            }
            // The user shutdown hook runs first, while connectors, publishers and clients are all
            // still up.
            theShutdownHook.serverStopping();
        }

        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("DIFFUSION_STOPPING"),
                        reason == null ? "unspecified" : reason,
                        adminName == null ? "anonymous" : adminName);
        }

        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("DIFFUSION_STOPPING_CONNECTORS"));
        }
        // no new connections ..
        ConnectorManager.close();

        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("DIFFUSION_REMOVING_PUBLISHERS"));
        }
        // Server events are closed before the publishers are removed, and both happen after
        // connectors stop taking new connections.
        ServerEventManager.close();
        PublisherManager.removeAllPublishers();

        Scheduler.stop();

        WhoIs.INSTANCE.close();

        // Thread pools are closed only after publishers, the scheduler and WhoIs have stopped.
        DiffusionVM.INSTANCE.getThreadPoolManager().close();

        // From here on the uptime and start date getters report as if the server had never
        // started.
        theStartTime = 0L;

        ManagementService.close();

        // Clients are stopped after management is closed; only the logging thread outlives this
        // step.
        ClientManager.INSTANCE.stop();

        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("DIFFUSION_STOPPED"));
        }

        // this can be stopped as the very last step ...
        InternalLogs.stopLoggingThread();

        // Set only when setAsFreeStanding ran. From ordinary code the hook is removed first, so
        // exit(0) does not run it and log a second closedown message. From the hook thread the JVM
        // is already shutting down, so removeShutdownHook throws IllegalStateException, the hook's
        // own catch absorbs it, and exit is not reached.
        if (jvmShutdownHook != null) {
            Runtime runtime = Runtime.getRuntime();
            runtime.removeShutdownHook(jvmShutdownHook);
            runtime.exit(0);
        }
    }

    /**
     * Each hook is built with Class.forName and newInstance, so it needs an accessible no-argument
     * constructor; any failure, including a class of the wrong hook type, is only logged and
     * leaves that hook unset.
     */
    private void loadHooks(ServerConfig serverConfig) {
        HooksConfig hooks = serverConfig.getHooks();
        String startupHook = hooks.getStartupHook();
        if (startupHook != null) {
            try {
                theStartupHook =
                    (ServerStartupHook) Class.forName(startupHook).newInstance();
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DIFFUSION_CANNOT_LOAD_STARTUP_HOOK"),
                                startupHook, ex.getMessage());
                    // The stack trace is logged only when both warn and debug are enabled, since
                    // this check sits inside the warn block.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
            }
        }

        String shutdownHook = hooks.getShutdownHook();
        if (shutdownHook != null) {
            try {
                theShutdownHook =
                    (ServerShutdownHook) Class.forName(shutdownHook).newInstance();
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DIFFUSION_CANNOT_LOAD_SHUTDOWN_HOOK"),
                                shutdownHook, ex.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
            }
        }
    }


    @Override
    public String getUptime() {
        // Formats the same difference that getUptimeMillis returns.
        return Utils.formatElapsedTime(getUptimeMillis());
    }

    @Override
    public long getUptimeMillis() {
        // Example: started at 1,000,000 and now 1,060,000 gives 60,000. Before start or after stop
        // theStartTime is 0, so this returns the current epoch millis.
        return System.currentTimeMillis() - theStartTime;
    }

    @Override
    public Date getLicenseExpiryDate() {

        return Licensor.getProduct("Diffusion").getExpiry().getTime();
    }

    @Override
    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getMaxMemory() {
        // Runtime.maxMemory is the heap ceiling the JVM may grow to, whereas getTotalMemory
        // reports what it holds right now.
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    @Override
    public String getBuildDate() {
        return DiffusionVM.INSTANCE.getBuildDate();
    }

    @Override
    public String getRelease() {
        return InternalProperties.getReleaseString();
    }

    /**
     * Returns the start time in milliseconds since the epoch.
     */
    long getStartTimeMillis() {
        // Package-private raw value: 0 before start and after a stop.
        return theStartTime;
    }

    @Override
    public String getUserDirectory() {
        String result = System.getProperty("user.dir");

        // An absent property is reported as an empty string, so JMX clients never see null.
        return result == null ? "" : result;
    }

    @Override
    public String getUserName() {
        String result = System.getProperty("user.name");
        return result == null ? "" : result;
    }

    @Override
    public String getTimeZone() {
        // Uses the long display name of the default time zone in the default locale.
        return Calendar.getInstance().getTimeZone().getDisplayName();
    }

    @Override
    public Date getStartDate() {
        // Both start-date attributes delegate to the start time field, so they show the epoch
        // while the server is not running.
        return getStartTime();
    }

    @Override
    public long getStartDateMillis() {
        return getStartTimeMillis();
    }


    @Override
    public long getUsedSwapSpaceSize() {
        // Used swap is total minus free, for example 8,000 total and 3,000 free gives 5,000. A
        // JMException is logged and -1 is returned, so callers must read -1 as unknown.
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            long totalSwap = (Long) mbs.getAttribute(theOSBeanName,
                                                "TotalSwapSpaceSize");
            long freeSwapSpace = (Long) mbs.getAttribute(theOSBeanName,
                                                "FreeSwapSpaceSize");
            return totalSwap - freeSwapSpace;
        }
        catch (JMException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DIFFUSION_CANNOT_GET_MBEAN_ATTRIBUTE"), ex);
            }

            return -1;
        }
    }

    @Override
    public long getUsedPhysicalMemorySize() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        try {
            // Uses the same calculation for physical memory: total minus free, in bytes, or -1
            // after a JMException.
            long totalSwap = (Long) mbs.getAttribute(theOSBeanName,
                                                    "TotalPhysicalMemorySize");
            long freeSwapSpace = (Long) mbs.getAttribute(theOSBeanName,
                                                    "FreePhysicalMemorySize");
            return totalSwap - freeSwapSpace;
        }
        catch (JMException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DIFFUSION_CANNOT_GET_MBEAN_ATTRIBUTE"), ex);
            }

            return -1;
        }
    }

    /**
     * @return a java.util.Date representing the start time of
     * the server.
     */
    public static Date getStartTime() {
        // Returns a new Date on each call, built from the current start time.
        return theInstance.getStartTimeImpl();
    }


    private Date getStartTimeImpl() {
        return new Date(theStartTime);
    }

    /**
     * Registers a JVM shutdown hook which logs a message and calls
     * shutdown, so that the server is stopped in a controlled way
     * when the JVM goes down.
     */
    public static void setAsFreeStanding() {
        // Repeat calls register nothing more, so the JVM holds at most one such hook.
        if (jvmShutdownHook != null) {
            return;
        }

        jvmShutdownHook = new Thread() {
            @Override
            public void run() {
                try {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("DIFFUSION_CAUGHT_CLOSEDOWN"),
                                InternalProperties.getProductName());
                    }
                    // Goes through shutdown and stopController, so a server already stopped by
                    // other means does nothing more here; any exception is swallowed so that JVM
                    // exit proceeds.
                    shutdown();
                }
                catch (Exception ignore) {
                    // never mind ..
                }
            }
        };

        Runtime.getRuntime().addShutdownHook(jvmShutdownHook);
    }

    private void validateConfig(ServerConfig serverConfig)
        throws DiffusionException {
        // AT LEAST, we must have a valid connector
        List<ConnectorConfig> connectors = serverConfig.getConnectors();

        // An empty connector list gets one connector named Default Connector; the logged value is
        // the constant 8080.
        if (connectors.isEmpty()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIFFUSION_CREATING_DEFAULT_CONNECTOR"),
                        8080);
            }
            serverConfig.addConnector("Default Connector");
        }

        // we don't have any multiplexers, so let's create one ..
        List<MultiplexerConfig> muxes = serverConfig.getMultiplexers();
        if (muxes.isEmpty()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIFFUSION_CREATING_DEFAULT_MULTIPLEXER"));
            }

            // The default multiplexer is given size 2 and thread priority 9.
            MultiplexerConfig muxConfig = serverConfig.addMultiplexer("DefaultMultiplexer");
            muxConfig.setSize(2);
            muxConfig.setThreadPriority(9);
        }

        // we don't have any QueueDefinitions, so let's create some ..
        QueuesConfig queues = serverConfig.getQueues();
        List<QueueConfig> queueConfigs = queues.getQueues();
        if (queueConfigs.isEmpty()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIFFUSION_CREATING_DEFAULT_QUEUE_DEFINITION"));
            }

            // A single queue definition named DefaultQueue is added only when none are configured.
            queues.addQueue("DefaultQueue");
        }

        // we need some thread pools ..
        ThreadsConfig threadPools = serverConfig.getThreads();
        String poolName;

        List<ThreadPoolConfig> pools = threadPools.getPools();
        // When pools already exist none is added, and the first listed pool becomes the fallback;
        // for example, pools A and B with no inbound pool set make A the inbound pool.
        if (pools.isEmpty()) {
            poolName = "DefaultThreadPool";

            threadPools.addPool(poolName);
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIFFUSION_CREATING_DEFAULT_THREADPOOL"),
                            poolName);
            }
        }
        else {
            poolName = pools.get(0).getName();
        }

        String inboundPoolName = threadPools.getInboundPool();
        // An inbound pool that is already named is left unchanged; only a missing one is
        // defaulted.
        if (inboundPoolName == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIFFUSION_NO_INBOUND_THREADPOOL"),
                            poolName);
            }
            threadPools.setInboundPool(poolName);
        }
    }

    @Override
    public long getNumberOfTopics() {
        // Requires the topic tree from Publishers to be a TopicTreeImpl in order to read its size.
        return ((TopicTreeImpl) Publishers.getTopicTree()).size();
    }
}
