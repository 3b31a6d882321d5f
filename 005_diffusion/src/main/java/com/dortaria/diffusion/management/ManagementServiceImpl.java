/*
 * Registers and unregisters MBeans on the platform MBean server under an ObjectName prefix built
 * from the server name, and may also expose that server remotely. start() installs the static
 * ManagementService support under the same prefix and, when management is enabled, opens
 * RemoteJMXService, treating a port-bind failure as a warning. stop() clears the support, closes
 * the remote service and then removes every MBean matching the prefix. Every registration path
 * also keeps MBeanExports in step: PrometheusMBean instances are added on register and names are
 * removed on unregister.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.metrics.MBeanExports;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.tuple.Pair;
import org.picocontainer.Startable;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.server.ExportException;
import java.util.List;
import java.util.Objects;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Manages the management service.
 *
 * Registers/unregisters mbeans with the platform MBean server in the current
 * jvm. Also optionally enables the management service to be accessed remotely
 * through jmx.
 */
@ThreadSafe
public final class ManagementServiceImpl implements ManagementService, Startable {

    private static final Logger LOG = I18nLogger.getLogger(ManagementServiceImpl.class);

    private static final String JMX_DOMAIN = "com.dortaria.diffusion";

    private final ManagementConfig configuration;
    private final AuthenticationManager authenticationManager;
    private final Authorisation authorisation;
    private final BootstrapConfig bootstrapConfig;
    /**
     * Domain and quoted server key that start every ObjectName built here and the stop() wildcard.
     */
    private final String prefix;
    private final MBeanExports mBeanExports;
    /**
     * Written in start() and read in stop(), possibly on different threads; volatile makes the
     * write visible. It stays null when remote access is disabled or failed to bind.
     */
    private volatile Closeable remoteJMXService;

    public ManagementServiceImpl(
        ManagementConfig configuration,
        AuthenticationManager authenticationManager,
        Authorisation authorisation,
        ServerConfig serverConfig,
        BootstrapConfig bootstrapConfig,
        MBeanExports mBeanExports) {
        this.configuration = configuration;
        this.authenticationManager = authenticationManager;
        this.authorisation = authorisation;
        this.bootstrapConfig = bootstrapConfig;
        // The server name is quoted so characters such as ',', '=' or ':' are legal. For example,
        // name a,b gives com.dortaria.diffusion:server="a,b".
        this.prefix = JMX_DOMAIN + ":server=" + ObjectName.quote(serverConfig.getServerName());
        this.mBeanExports = mBeanExports;
    }

    @Override
    public void start() {
        // The classic components register through the static methods of ManagementService, under
        // the same prefix, whether or not remote JMX is enabled.
        ManagementService.setSupport(new ManagementServiceSupportImpl(prefix, configuration.isRegisteringTopics()));

        if (configuration.isEnabled()) {
            try {
                remoteJMXService =
                    new RemoteJMXService(
                        configuration,
                        authenticationManager,
                        authorisation,
                        bootstrapConfig);
            }
            catch (ExportException ee) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_BIND", "Management", configuration.getRegistryPort());
                }
            }
            catch (IOException ioe) {
                // Other bind failures are also only logged; any other I/O error aborts start.
                if (Exceptions.isBindException(ioe)) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_BIND", "Management", configuration.getRegistryPort());
                    }
                }
                else {
                    throw new IllegalStateException(ioe);
                }
            }
            catch (SecurityException | JMException e) {
                throw new IllegalStateException(e);
            }
        }
        else {
            remoteJMXService = null;
            LOG.info("MANAGEMENT_SERVICE_DISABLED");
        }
    }

    @Override
    public void stop() {
        // Closing the support first means static register calls made during shutdown do nothing.
        ManagementService.close();
        if (remoteJMXService != null) {
            try {
                remoteJMXService.close();
            }
            catch (IOException e) {
                LOG.error("Failed to close management service", e);
            }
        }

        /*
         * Unregister entire prefix.
         */
        for (ObjectInstance o : ManagementFactory.getPlatformMBeanServer().queryMBeans(allObjectsWildcard(), null)) {
            unregister(o.getObjectName());
        }
    }

    @Override
    public <T> void register(
        T mBeanImplementation,
        Class<T> mBeanInterface,
        String type,
        String name,
        List<Pair<String, String>> additionalProperties) {
        // A null type throws NullPointerException before anything is registered.
        final ObjectName objectName = objectName(Objects.requireNonNull(type), name, additionalProperties);
        LOG.debug("Registering {}", objectName);

        // The export entry is added before platform registration and is kept even when that
        // registration fails.
        if (mBeanImplementation instanceof PrometheusMBean) {
            mBeanExports.addMBean((PrometheusMBean) mBeanImplementation, objectName, name, additionalProperties);
        }
        try {
            ManagementFactory
                .getPlatformMBeanServer().registerMBean(
                    new AnnotatedStandardMBean(mBeanImplementation, mBeanInterface),
                    objectName);
        }
        catch (JMException e) {
            // Failures such as a name already registered are only logged, so callers never see a
            // registration exception.
            LOG.warn("JMX_REGISTRATION_FAILURE", mBeanImplementation, objectName, e);
        }
    }

    /**
     * For example, prefix com.dortaria.diffusion:server="s", type Session Tree, name x and
     * property (k,v) give com.dortaria.diffusion:server="s",type=Session Tree,name="x",k=v. Only
     * the name is quoted, so type and property keys and values must already be legal ObjectName
     * text; otherwise the AssertionError below is thrown.
     */
    private ObjectName objectName(
        String type,
        String name,
        List<Pair<String, String>> additionalProperties) {
        final StringBuilder sb = new StringBuilder(128);
        sb.append(prefix).append(",type=").append(type);
        if (name != null) {
            sb.append(",name=").append(ObjectName.quote(name));
        }
        additionalProperties.forEach(p -> sb.append(",").append(p.getFirst()).append("=").append(p.getSecond()));
        try {
            return new ObjectName(sb.toString());
        }
        catch (MalformedObjectNameException e) {
            // Should never happen
            throw new AssertionError(e);
        }
    }

    @Override
    public void unregister(
        String type,
        String name,
        List<Pair<String, String>> additionalProperties) {
        // Builds the same name as register, so the same type, name and properties must be passed;
        // property order does not matter for ObjectName equality.
        unregister(objectName(Objects.requireNonNull(type), name, additionalProperties));
    }

    private void unregister(ObjectName objectName) {
        LOG.debug("Unregistering {}", objectName);
        // Export removal happens even when the platform server holds no such MBean.
        mBeanExports.removeMBean(objectName);
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        }
        catch (MBeanRegistrationException | InstanceNotFoundException e) {
            LOG.debug("Unable to unregister MBean {}", objectName, e);
        }
    }

    /**
     * Appending ",*" makes a property-list pattern: it matches any name in this server's domain
     * and server key, whatever other keys it has.
     */
    ObjectName allObjectsWildcard() {
        try {
            return new ObjectName(prefix + ",*");
        }
        catch (MalformedObjectNameException e) {
            // Should never happen
            throw new AssertionError(e);
        }
    }
}
