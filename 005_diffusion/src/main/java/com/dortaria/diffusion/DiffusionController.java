package com.dortaria.diffusion;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.server.EmbeddedDiffusion.LifecycleListener;
import com.dortaria.diffusion.api.server.EmbeddedDiffusion.State;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoader;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.licence.agent.LicenceMonitor;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.sessionlocks.LockAllocation;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocks;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoaderImpl;
import com.dortaria.diffusion.xmlproperties.configure.ApplyConfiguration;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;
import org.picocontainer.lifecycle.CompositeLifecycleStrategy;
import org.picocontainer.lifecycle.JavaEE5LifecycleStrategy;
import org.picocontainer.lifecycle.StartableLifecycleStrategy;
import org.picocontainer.monitors.NullComponentMonitor;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;

/**
 * Controls the running of a Diffusion server: loads its configuration,
 * checks the licence, then creates the server's components in a container
 * and starts them. Also the server's management bean.
 */
public final class DiffusionController implements Shutdown, DiffusionControllerMXBean {

    private static final Logger LOG = I18nLogger.getLogger(DiffusionController.class);

    private static final String OS_BEAN_NAME = "java.lang:type=OperatingSystem";

    private static final String MBEAN_TYPE = "Server";

    private final BootstrapConfig theBootstrapConfig;
    private final ServerMode theMode;
    private final ExitManager theExitManager;
    private final Map<Class<?>, Class<?>> thePicoOverrides;
    private final ServerConfigImpl theServerConfig;
    private final ProductManifest theManifest = new ProductManifestImpl();
    private final List<LifecycleListener> theListeners = new CopyOnWriteArrayList<>();

    private volatile State theState = State.INITIAL;
    private volatile MutablePicoContainer theContainer;
    private volatile long theStartTime;

    /**
     * Constructor. Loads the server configuration from the configuration
     * directory; it can be changed until the server is started.
     *
     * @param bootstrapConfig the bootstrap configuration
     * @param mode whether the server is embedded or standalone
     * @param exitManager manages exits of a standalone server
     * @param picoOverrides component implementations to use in place of the
     *        standard ones
     * @throws ConfigException if the configuration is missing or invalid
     */
    public DiffusionController(
        BootstrapConfig bootstrapConfig,
        ServerMode mode,
        ExitManager exitManager,
        Map<Class<?>, Class<?>> picoOverrides) throws ConfigException {

        theBootstrapConfig = bootstrapConfig;
        theMode = mode;
        theExitManager = exitManager;
        thePicoOverrides = new HashMap<>(picoOverrides);

        theServerConfig = new ServerConfigImpl();
        new ApplyConfiguration(
            new XmlConfigurationLoaderImpl(bootstrapConfig, DiffusionController.class.getClassLoader()))
            .configureServer(theServerConfig, bootstrapConfig.getProperties());
    }

    /**
     * @return the server configuration
     */
    public ServerConfig getServerConfig() {
        return theServerConfig;
    }

    /**
     * @return true if the server has been started and not yet stopped
     */
    public boolean isStarted() {
        return theState == State.STARTED;
    }

    /**
     * @return true if the server has been stopped
     */
    public boolean isStopped() {
        return theState == State.STOPPED;
    }

    /**
     * @param listener to be told of state changes
     */
    public void addLifecycleListener(LifecycleListener listener) {
        theListeners.add(listener);
    }

    /**
     * @param listener no longer to be told of state changes
     */
    public void removeLifecycleListener(LifecycleListener listener) {
        theListeners.remove(listener);
    }

    /**
     * Starts the server. The licence is loaded and checked before any other
     * component is created; a failed check ends the start.
     *
     * @throws Exception if the server fails to start
     */
    public synchronized void start() throws Exception {
        if (theState != State.INITIAL) {
            throw new IllegalStateException("Server has already been started");
        }
        changeState(State.STARTING);
        theStartTime = System.currentTimeMillis();
        LOG.info("DIFFUSION_SERVER_STARTING", theManifest.getProductName(), theManifest.getReleaseString());

        final NullComponentMonitor monitor = new NullComponentMonitor();
        final MutablePicoContainer container = new OverriddenPicoContainer(
            new DefaultPicoContainer(
                new Caching(),
                new CompositeLifecycleStrategy(
                    new StartableLifecycleStrategy(monitor),
                    new JavaEE5LifecycleStrategy(monitor)),
                null),
            thePicoOverrides);
        theContainer = container;

        container
            .addComponent(this)
            .addComponent(theBootstrapConfig)
            .addComponent(theMode)
            .addComponent(theExitManager)
            .addComponent(theManifest)
            .addComponent(theServerConfig)
            .addComponent(theServerConfig.getThreads())
            .addComponent(theServerConfig.getManagement())
            .addComponent(theServerConfig.getStatistics())
            .addComponent(LicenceLoaderImpl.class);

        // The licence is loaded and verified here, before anything else is created
        container.getComponent(LicenceLoader.class);

        container
            .addComponent(BackgroundThreadPoolImpl.class)
            .addComponent(ExecutionPoolManager.class)
            .addComponent(ServerThreadPoolManager.class)
            .addComponent(LicenceMonitor.class);

        container.start();
        theExitManager.registerShutdownHandler(this);

        final ManagementService management = container.getComponent(ManagementService.class);
        if (management != null) {
            management.register(this, DiffusionControllerMXBean.class, MBEAN_TYPE);
        }

        changeState(State.STARTED);
        LOG.info("DIFFUSION_SERVER_STARTED");
    }

    @Override
    public synchronized void shutdown(String reason, String initiator) {
        if (theState == State.STOPPING || theState == State.STOPPED) {
            return;
        }
        changeState(State.STOPPING);
        LOG.warn("DIFFUSION_STOPPING", reason, initiator);

        final MutablePicoContainer container = theContainer;
        if (container != null) {
            final ManagementService management = container.getComponent(ManagementService.class);
            if (management != null) {
                management.unregister(MBEAN_TYPE);
            }
            try {
                if (container.getLifecycleState().isStarted()) {
                    container.stop();
                }
            }
            finally {
                container.dispose();
            }
        }

        changeState(State.STOPPED);
        LOG.warn("DIFFUSION_STOPPED");
    }

    private void changeState(State state) {
        theState = state;
        for (LifecycleListener listener : theListeners) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public void stopController() {
        stopController(null, null);
    }

    @Override
    public void stopController(String reason, String adminName) {
        shutdown(reason, adminName);
        theExitManager.exitIfStandalone(ExitStatus.CLEAN_SHUTDOWN);
    }

    @Override
    public String getUptime() {
        return Utils.formatElapsedTime(getUptimeMillis());
    }

    @Override
    public long getUptimeMillis() {
        return theStartTime == 0 ? 0 : System.currentTimeMillis() - theStartTime;
    }

    @Override
    public Date getLicenseExpiryDate() {
        final LicenceQuery licence = getLicence();
        return licence == null ? null : Date.from(licence.getExpires());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getLicenseProperties() {
        final LicenceQuery licence = getLicence();
        final Map<String, String> result = new HashMap<>();
        if (licence != null) {
            ((Map<Object, Object>) licence.getProperties()).forEach(
                (key, value) -> result.put(String.valueOf(key), String.valueOf(value)));
        }
        return result;
    }

    private LicenceQuery getLicence() {
        final LicenceLoader loader = component(LicenceLoader.class);
        return loader instanceof LicenceLoaderImpl ? ((LicenceLoaderImpl) loader).getLicence() : null;
    }

    @Override
    @Deprecated
    public void checkLicense() {
        // Has no effect: the licence is checked by the licence monitor
    }

    @Override
    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    @Override
    public String getRelease() {
        return theManifest.getReleaseString();
    }

    @Override
    public String getBuildDate() {
        return theManifest.getBuildDate();
    }

    @Override
    public String getUserDirectory() {
        final String result = System.getProperty("user.dir");
        return result == null ? "" : result;
    }

    @Override
    public String getUserName() {
        final String result = System.getProperty("user.name");
        return result == null ? "" : result;
    }

    @Override
    public String getTimeZone() {
        return TimeZone.getDefault().getDisplayName();
    }

    @Override
    public Date getStartDate() {
        return new Date(theStartTime);
    }

    @Override
    public long getStartDateMillis() {
        return theStartTime;
    }

    @Override
    public long getUsedSwapSpaceSize() {
        return usedSize("TotalSwapSpaceSize", "FreeSwapSpaceSize");
    }

    @Override
    public long getUsedPhysicalMemorySize() {
        return usedSize("TotalPhysicalMemorySize", "FreePhysicalMemorySize");
    }

    /**
     * @return total minus free, read from the operating system bean, or -1
     *         if either cannot be read
     */
    private static long usedSize(String totalAttribute, String freeAttribute) {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            final ObjectName os = new ObjectName(OS_BEAN_NAME);
            return (Long) server.getAttribute(os, totalAttribute) - (Long) server.getAttribute(os, freeAttribute);
        }
        catch (JMException ex) {
            LOG.error("DIFFUSION_CANNOT_GET_MBEAN_ATTRIBUTE", ex);
            return -1;
        }
    }

    @Override
    public long getNumberOfTopics() {
        final ServerTopicCount topics = component(ServerTopicCount.class);
        // A server without a topic tree hosts no topics
        return topics == null ? 0 : topics.getTopicCount();
    }

    @Override
    public Map<String, SessionLockBean> getSessionLocks() {
        final ServerSessionLocks locks = component(ServerSessionLocks.class);
        if (locks == null) {
            return Collections.emptyMap();
        }
        final Map<String, SessionLockBean> result = new HashMap<>();
        locks.getAllLockDetails().forEach(
            (name, details) -> result.put(
                name,
                new LockAllocation(String.valueOf(details.sessionId()), details.sequence())));
        return result;
    }

    private <T> T component(Class<T> type) {
        final MutablePicoContainer container = theContainer;
        return container == null ? null : container.getComponent(type);
    }

    @Override
    public SessionLockBean getSessionLock(String lockName) {
        return getSessionLocks().get(lockName);
    }
}
