package com.dortaria.diffusion.management;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.logs.ServerLogProvider;
import com.dortaria.diffusion.properties.ManagementProperties;

import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Central class for starting the management system
 */
public class ManagementServer {
    /**
     * Full name this VM is known by: mounted on the service manager and used as the JMX service
     * URL path.
     */
    private String theVMName;                               // The name of the VM
    /**
     * Set only when this VM created the registry, so close() unexports only a registry it owns.
     */
    private Registry theRegistry;                           // The local RMI registry
    private DiffusionJMXServiceManager theJMXServiceManager;  // The master JMX Agent
    /**
     * Only the no-argument constructor sets this. A management VM hosts no MBean server and no
     * connector server.
     */
    private boolean thisIsManagementVM = false;      // true if this is management vm i.e., with agent
    /**
     * True when this VM bound the service manager into the registry. close() then closes and
     * unbinds it.
     */
    private boolean thisIsServiceManager = false;    // true if this vm is the JMX Service Manager
    /**
     * True when this VM bound the time service. close() then unbinds it.
     */
    private boolean thisIsTimeService = false;       // true if this vm is the central time service
    private DiffusionCentralTimeService theTimeService;     // The central time service proxy
    private MBeanServer theMBeanServer = null;              // The local MBean server
    private JMXConnectorServer theJMXConnectorServer;       // The JMX Connector Server

    private static final String DOMAIN_PREFIX = "Diffusion:";

    private static final String REGISTERED_PREFIX = "JMX : Registered ";
    private static final String UNREGISTERED_PREFIX = "JMX : Deregistered ";

    private LogWriter theLogger = Logs.createLogger(getClass());

    /**
     * Create Management Server using local server name
     */
    public ManagementServer() {
        // Example: a server VM gives "<vmname>/Server" and a management VM gives
        // "<vmname>/Management".
        StringBuilder sb = new StringBuilder(DiffusionVM.getVMName());
        sb.append("/");
        if (DiffusionVM.isManagementVM()) {
            sb.append("Management");
            thisIsManagementVM = true;
        }
        else if (DiffusionVM.isServerVM()) {
            sb.append("Server");
        }
        else {
            sb.append("Unknown");
        }

        theVMName = sb.toString();
    }

    /**
     * Create Management Server using specified server name
     */
    public ManagementServer(String serverName) {
        // The management flag stays false here, so start() always creates an MBean server and a
        // connector server for this name.
        theVMName = serverName;
    }

    /**
     * Start the management system
     *
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    public void start() throws DiffusionException {
        // register() and the connector server rely on this MBean server. It is created only here,
        // so start() must run before register().
        if (!thisIsManagementVM) {
            theMBeanServer = MBeanServerFactory.createMBeanServer();
        }

        // The registry must exist before the Naming lookups and binds that follow. The connector
        // server comes last because it mounts this VM on the service manager found here.
        locateRegistry();
        locateServiceManager();
        locateTimeService();

        if (!thisIsManagementVM) {
            createJMXConnectorServer();
        }
    }

    /**
     * Locate the RMI registry, creating a local one if none is found
     *
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    private void locateRegistry() throws DiffusionException {
        try {
            // getRegistry only builds a stub without contacting anything. list() forces a remote
            // call, so a missing registry shows up as an exception.
            Registry registry = LocateRegistry.getRegistry(
                ManagementUtils.getRegistryHost(),
                ManagementUtils.getRegistryPort());
            registry.list();
            theLogger.fine("JMX : Located RMI Registry");
        } catch (Throwable ex) {
            // Any failure, not just a refused connection, falls back to creating a registry on the
            // configured port.
            createRegistry();
        }
    }

    /**
     * Create the local RMI registry
     *
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    private void createRegistry() throws DiffusionException {
        try {
            // The port comes from configuration. The listening address is chosen by
            // RegistrySocketFactory. The null client factory leaves callers on default sockets.
            theRegistry =
                LocateRegistry.createRegistry(
                    ManagementUtils.getRegistryPort(),
                    null,
                    RegistrySocketFactory.getInstance());
            theLogger.fine("JMX : Created RMI Registry");
        } catch (Throwable ex) {
            throw new DiffusionException("Unable to create registry");
        }
    }

    /**
     * Locate or create the RMI service manager
     *
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    private void locateServiceManager() throws DiffusionException {
        String url = ManagementUtils.getServiceManagerURL();
        try {
            // If the name is already bound, another VM runs the service manager and this VM
            // becomes a client of it.
            theJMXServiceManager = (DiffusionJMXServiceManager)Naming.lookup(url);
            if (thisIsManagementVM) {
                // A management VM must be the one that creates the service manager. Finding one
                // already bound means another management VM is running, so start fails.
                throw new DiffusionException("Management Service already running");
            }
            theLogger.fine("JMX : Located Service Manager");
        } catch (DiffusionException ex) {
            // Rethrown as is, so the following Throwable handler does not wrap it.
            throw ex;
        } catch (NotBoundException ex) {
            try {
                // Nothing is bound yet, so this VM creates the service manager and hosts it.
                theJMXServiceManager = new DiffusionJMXServiceManagerImpl(theLogger);
                Naming.bind(url, theJMXServiceManager);
            } catch (Throwable ex2) {
                throw new DiffusionException(
                    "Unable to bind " + url + " to rmi registry",
                    ex2);
            }

            thisIsServiceManager = true;
        } catch (Throwable ex) {
            throw new DiffusionException(
                "Error in lookup of " + ManagementUtils.getServiceManagerURL(),
                ex);
        }
    }

    /**
     * Locate or create the central time service proxy
     *
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    private void locateTimeService() throws DiffusionException {
        String url = ManagementUtils.getTimeServiceURL();
        try {
            // As with the service manager, the first VM to find the name unbound hosts the time
            // service.
            theTimeService = (DiffusionCentralTimeService)Naming.lookup(url);
            theLogger.fine("JMX : Located Time Service");
        } catch (NotBoundException ex) {
            try {
                theTimeService = new DiffusionCentralTimeServiceImpl();
                Naming.bind(url, theTimeService);
                theLogger.fine("JMX : Created Time Service");
            } catch (Throwable ex2) {
                throw new DiffusionException(
                    "Unable to bind " + url + " to rmi registry",
                    ex2);
            }

            thisIsTimeService = true;
        } catch (Throwable ex) {
            throw new DiffusionException(
                "Error in lookup of " + ManagementUtils.getTimeServiceURL(),
                ex);
        }
    }

    /**
     * Get the local MBean server
     *
     * @return The MBean server
     */
    private MBeanServer getMBeanServer() {
        return theMBeanServer;
    }

    /**
     * Create the remote JMX connector server
     *
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    private void createJMXConnectorServer() throws DiffusionException {
        JMXServiceURL url = ManagementUtils.getJMXServiceURL(getVMName());

        HashMap<String, Object> env = new HashMap<String, Object>();
        JMXAuthenticator auth = new PasswordAuthenticator();
        // Every connection must pass PasswordAuthenticator before reaching the MBean server.
        env.put(JMXConnectorServer.AUTHENTICATOR, auth);

        // Create an RMI connector server and start it
        try {
            theJMXConnectorServer =
                JMXConnectorServerFactory.newJMXConnectorServer(
                    url,
                    env,
                    getMBeanServer());
            // The forwarder is installed before start(), so every request from the first
            // connection onward passes through the access controller.
            theJMXConnectorServer.setMBeanServerForwarder(
                new DiffusionMBeanServerAccessController());
            theJMXConnectorServer.start();
        } catch (Throwable ex) {
            throw new DiffusionException(
                "Unable to start JMX Server Connector",
                ex);
        }

        // The controller is registered only in server VMs. The log provider is registered in every
        // VM that reaches this point.
        if (DiffusionVM.isServerVM()) {
            register(DiffusionController.instance());
        }
        register(ServerLogProvider.instance());

        // Mount this VM on the service manager using the admin credentials
        try {
            // Mounting happens after local MBeans are registered, so they are visible once the VM
            // is mounted.
            theJMXServiceManager.mount(getVMName(), getCredentials());
        } catch (Throwable ex) {
            throw new DiffusionException(
                "Unable to mount " + getVMName() + " on master JMS server",
                ex);
        }
    }

    /**
     * Get the default credentials for this management server
     *
     * @return The credentials
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    private String[] getCredentials() throws DiffusionException {
        String user = ManagementProperties.getAdminUser();
        // Returns a two-element array: admin user first, then that user's password.
        String[] credentials = {user, ManagementProperties.getPassword(user)};
        return credentials;
    }

    /**
     * Get the local VM Name
     *
     * @return The VM's name
     */
    private String getVMName() {
        return theVMName;
    }

    /**
     * Register this MBean
     *
     * @param manageable The MBean to register
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    public void register(Manageable manageable) throws DiffusionException {
        // A management VM has no MBean server, so registration is refused outright.
        if (thisIsManagementVM) {
            throw new DiffusionException(
                "Can not register MBeans in a management VM");
        }

        String managementName = getManagementName(manageable);

        try {
            theMBeanServer.registerMBean(
                manageable,
                new ObjectName(managementName));
        } catch (Throwable ex) {
            theLogger.warning("JMX: Unable to register MBean " + managementName, ex);
            throw new DiffusionException(
                "Unable to register MBean " + managementName,
                ex);
        }

        theLogger.fine(
            REGISTERED_PREFIX + getManageableDisplayName(manageable));
    }

    /**
     * Unregister this MBean
     *
     * @param manageable The MBean to unregister
     * @throws com.dortaria.diffusion.exceptions.DiffusionException
     */
    public void unregister(Manageable manageable) throws DiffusionException {
        String managementName = getManagementName(manageable);

        try {
            theMBeanServer.unregisterMBean(new ObjectName(managementName));
        } catch (Throwable ex) {
            theLogger.warning("JMX: Can't unregister MBean " + managementName, ex);
            throw new DiffusionException(
                "Can't unregister MBean " + ex.getMessage());
        }

        theLogger.fine(
            UNREGISTERED_PREFIX + getManageableDisplayName(manageable));
    }

    /**
     * Get the object name of this MBean
     *
     * @param manageable The MBean
     * @return The name of this MBean based on it's Manageable implementation
     */
    private String getManagementName(Manageable manageable) {
        String type = manageable.getManagementType();
        String name = manageable.getManagementName();

        StringBuilder managementName = new StringBuilder(DOMAIN_PREFIX);

        if (type != null) {
            managementName.append("type=");
            managementName.append(type);
            managementName.append(",");
        }

        managementName.append("name=");
        managementName.append(name);

        return managementName.toString();
    }

    /**
     * Get the display name of this Manageable object
     *
     * @param manageable The Manageable object
     * @return The display name (using it's management type and name)
     */
    private String getManageableDisplayName(Manageable manageable) {
        String type = manageable.getManagementType();
        String name = manageable.getManagementName();

        StringBuilder displayName = new StringBuilder();
        if (type != null) {
            displayName.append(type);
            displayName.append(" ");
        }

        displayName.append("'");
        displayName.append(name);
        displayName.append("'");

        return displayName.toString();
    }

    /**
     * Shut down the management system and release its resources
     */
    public synchronized void close() {

        // Unregister the local MBeans and unmount this VM from the service manager
        if (!thisIsManagementVM && theJMXServiceManager != null) {
            // MBeans are unregistered and the VM unmounted while the connector and service manager
            // are still up.
            try {
                if (DiffusionVM.isServerVM()) {
                    unregister(DiffusionController.instance());
                }
                unregister(ServerLogProvider.instance());
                
                theJMXServiceManager.unMount(getVMName());
            } catch (Throwable ex) {
                theLogger.finest("Unable to unmount " + getVMName() + " " + ex);
            }
        }
        // Always try to clean up any structures we might have created
        if (theJMXConnectorServer != null) {
            try {
                theJMXConnectorServer.stop();
            } catch (Throwable ex) {
                theLogger.finest("Unable to stop JMX Connector server " + ex);
            }

            theJMXConnectorServer = null;
        }

        // But only tear down services we are running
        if (thisIsServiceManager) {
            // The service manager is closed before its name is unbound.
            if (theJMXServiceManager != null) {
                try {
                    theJMXServiceManager.close();
                } catch (Throwable ex) {
                    theLogger.finest("Unable to close JMX service manager " + ex);
                }
            }

            try {
                Naming.unbind(ManagementUtils.getServiceManagerURL());
            } catch (Throwable ex) {
                theLogger.finest("Unable to unbind JMX service manager " + ex);
            }
            thisIsServiceManager = false;
        }
        // Cleared even when this VM is only a client, so a second close() skips unmounting.
        theJMXServiceManager = null;

        if (thisIsTimeService) {
            try {
                Naming.unbind(ManagementUtils.getTimeServiceURL());
                // Cleared only when the unbind succeeds. The flag is reset either way.
                theTimeService = null;
            } catch (Throwable ex) {
                theLogger.finest("Unable to unbind time service " + ex);
            }
            thisIsTimeService = false;
        }

        // Runs last, because the Naming unbinds above need the registry still exported.
        if (theRegistry != null) {
            try {
                UnicastRemoteObject.unexportObject(theRegistry, true);
            } catch (Throwable ex) {
                theLogger.finest("Unable to unexport registry " + ex);
            }
            theRegistry = null;
        }
    }

    /**
     * Close the management server when it is garbage collected
     *
     * @throws java.lang.Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // Covers a server that was never closed explicitly. Flags reset by an earlier close() stop
        // the teardown from repeating.
        close();
    }
}
