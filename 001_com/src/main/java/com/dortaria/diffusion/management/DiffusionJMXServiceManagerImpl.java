/*
 * Starts a password-checked JMX connector server over a new MBean server for the master domain,
 * then cascades the MBean servers of other named domains into it so they can be reached through
 * that one connector. The constructor sets up all shared state, and mount, unMount and close rely
 * on it. mount and unMount keep theMounts in step with the cascading service, and close unmounts
 * every recorded domain before it stops the connector and releases the MBean server.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.sun.jdmk.remote.cascading.CascadingService;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Runs the Diffusion JMX connector server and cascades (mounts) the MBean
 * servers of other domains into it
 */
public final class DiffusionJMXServiceManagerImpl extends UnicastRemoteObject implements DiffusionJMXServiceManager {

    private static final String MASTER_DOMAIN = "Diffusion";
    /**
     * Maps each domain name to the id the cascading service returned for it. An entry is added
     * only after a mount succeeds and is removed only when its unmount does not throw.
     */
    private HashMap<String, String> theMounts = new HashMap<String, String>();

    /**
     * Serialisation ID
     */
    private static final long serialVersionUID = 1L;

    private CascadingService theCascadingService;
    private JMXConnectorServer theJMXConnectorServer;
    private MBeanServer theMBeanServer;
    private LogWriter theLogger;

    /**
     * Constructor - starts the JMX connector server
     * 
     * @param theLogger
     * @throws DiffusionException
     * @throws RemoteException
     */
    DiffusionJMXServiceManagerImpl(LogWriter theLogger) throws DiffusionException, RemoteException {
        super();
        this.theLogger = theLogger;
        // Assigned inside the try, but the catch always throws, so url is set whenever the log
        // line after it runs.
        final JMXServiceURL url;

        try {
            theMBeanServer = MBeanServerFactory.createMBeanServer();
            theCascadingService = new CascadingService(theMBeanServer);

            // Start Diffusion Connector Server
            url = ManagementUtils.getJMXServiceURL(MASTER_DOMAIN);
            final HashMap<String, Object> env = new HashMap<String, Object>();

            final JMXAuthenticator auth = new PasswordAuthenticator();
            env.put(JMXConnectorServer.AUTHENTICATOR, auth);

            theJMXConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, theMBeanServer);
            // Every remote request passes through the access controller's read and write checks
            // before it reaches the MBean server.
            theJMXConnectorServer.setMBeanServerForwarder(new DiffusionMBeanServerAccessController());
            theJMXConnectorServer.start();
        }
        catch (final Throwable ex) {
            // Any failure, Errors included, first undoes the RMI export done by super() and the
            // factory registration. theMBeanServer may still be null here, and releaseServer
            // checks for that.
            releaseServer();
            throw new DiffusionException("Unable to start JMX Server Connector", ex);
        }
        theLogger.info("Started Management Server on " + url);
    }

    /**
     * Unexports this remote object and releases the MBean server from the factory
     */
    private void releaseServer() {
        try {
            // force is true, so the object is removed even while calls are in progress. A failure
            // here is ignored so that the MBean server is still released.
            UnicastRemoteObject.unexportObject(this, true);
        }
        catch (final Throwable ex) {
            // SWALLOW
        }
        try {
            if (theMBeanServer != null) {
                MBeanServerFactory.releaseMBeanServer(theMBeanServer);
            }
        }
        catch (final Throwable ex) {
            // SWALLOW
        }
    }

    /**
     * @param theDomainName
     * @param theCredentials
     * @throws DiffusionException - if error occurs
     */
    @Override
    public void mount(String theDomainName, String theCredentials[]) throws DiffusionException {

        String mountId = theMounts.get(theDomainName);
        // A domain that is already mounted is unmounted first, so remounting never leaves its old
        // mount id in place.
        if (mountId != null) {
            unMount(theDomainName);
        }

        HashMap<String, Object> env = new HashMap<String, Object>();
        env.put("jmx.remote.credentials", theCredentials);

        try {
            mountId = theCascadingService.mount(ManagementUtils.getJMXServiceURL(theDomainName), env, null,
                    theDomainName);
            theMounts.put(theDomainName, mountId);
        }
        catch (Throwable ex) {
            // On failure no map entry is added, and any earlier mount of this domain has already
            // been dropped.
            throw new DiffusionException("Unable to mount " + theDomainName, ex);
        }

        theLogger.fine("Mounted " + theDomainName);
    }

    /**
     * @param theDomainName
     */
    @Override
    public void unMount(String theDomainName) {

        // For a domain that was never mounted, mountId is null and is passed on unchanged.
        String mountId = theMounts.get(theDomainName);

        try {
            theCascadingService.unmount(mountId);
            theMounts.remove(theDomainName);
            theLogger.fine("Unmounted " + theDomainName);
        }
        catch (Throwable ex) {
            // A failed unmount is only logged at fine level, and the map entry stays.
            theLogger.fine("Failed to unmount " + theDomainName);
        }
    }

    /**
     * @throws RemoteException - if error occurs
     */
    @Override
    public void close() throws RemoteException {

        // Iterate over a copy as unMount removes entries from the map
        for (String mountDomain : theMounts.keySet().toArray(new String[0])) {
            unMount(mountDomain);
        }

        try {
            // A failure to stop is ignored so that the release step still runs.
            theJMXConnectorServer.stop();
        }
        catch (final Throwable ex) {
            // SWALLOW
        }
        releaseServer();

        theLogger.info("Closed Management Server");
    }
}
