/*
 * Holds the per-VM environment as an enum singleton: VM type and name, build date, root
 * configuration, thread pool manager, message sizing and an optional connection validator.
 * Configuration, VM name and thread pool manager are created on first use with double-checked
 * locking over volatile fields, unless a setter has installed them first. setVMType records the
 * type and then reads the build date from the jar manifest. The message length size is fixed by
 * the first successful setMessageLengthSize call; until then the size getters report the values
 * held by ConfigManager's configuration.
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.config.ClientConfigImpl;
import com.dortaria.diffusion.api.internal.config.RootConfigImpl;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypes;
import com.dortaria.diffusion.clients.ConnectionValidator;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.properties.InternalProperties;
import com.dortaria.diffusion.threads.APIThreadPoolManager;
import com.dortaria.diffusion.threads.ThreadPoolManager;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * DiffusionVM is the global 'environment' for Diffusion functionality for a VM.
 * One instance per VM.
 *
 *
 */
public enum DiffusionVM {
    /**
     * The only constant, so every caller in this class loader shares this one instance.
     */
    INSTANCE;

    public static final int UNKNOWN_VM = 0;
    public static final String SERVER_VM_TYPE_NAME = "Server";
    public static final int SERVER_VM = 1;
    public static final String SERVER_MANAGEMENT_NAME = "Server";
    /**
     * Stays UNKNOWN_VM until setVMType is called, which makes getVMTypeName report "API".
     */
    private int theVMType = UNKNOWN_VM;
    private volatile String theVMName = null;
    private String theVMTypeName = null;
    private String theBuildDate = null;
    private ClassLoader theClassLoader = null;
    private volatile ThreadPoolManager theThreadPoolManager = null;
    private boolean thisIsStopping = false;
    private boolean thisIsIntrospector = false;

    /**
     * Volatile so that a thread passing the unlocked null check in getConfig sees a fully
     * constructed configuration.
     */
    private volatile RootConfigImpl theConfig = null;
    private ConnectionValidator theConnectionValidator = null;
    /**
     * Zero means no size has been fixed yet; once set it is 1, 2 or 4 and cannot change to another
     * value.
     */
    private int theMessageLengthSize = 0;
    private int theMaximumMessageSize = 0;

    /**
     * Constructor.
     */
    DiffusionVM() {
    }

    // Client/server configuration
    public RootConfigImpl getConfig() {
        // The first check avoids taking the lock once a configuration exists; the second, under
        // the lock, stops two racing threads from each creating a default.
        if (this.theConfig == null) {
            synchronized(this) {
                if (this.theConfig == null) {
                    // A server VM is expected to have its root config set with setConfig first.
                    if (isServerVM()) {
                        // The server's own configuration (ServerConfigImpl) is not a root
                        // configuration, so a server VM without one set gets the defaults too.
                        System.err.println("Server configuration not set");
                    }
                    // Example: a client that never calls setConfig gets a ClientConfigImpl here; a
                    // later setConfig call still replaces it, because setConfig takes no lock and
                    // does no check.
                    this.theConfig = new ClientConfigImpl();
                }
            }
        }

        return this.theConfig;
    }


    public void setConfig(RootConfigImpl config) {
        // A null argument is ignored, so the configuration cannot be cleared back to the lazily
        // created default.
        if (config != null) {
            this.theConfig = config;
        }
    }


    //
    // VM Type/Name
    //

    /**
     * Sets the type of this VM and reads the build date from the jar manifest.
     * 
     * @param vmType of the DiffusionVM.
     */
    public void setVMType(int vmType) {
        this.theVMType = vmType;

        // Only UNKNOWN_VM and SERVER_VM are accepted; any other value throws, and the build date
        // is then not read.
        switch (vmType) {
            case UNKNOWN_VM:
                this.theVMTypeName = null;
                break;
            case SERVER_VM:
                this.theVMTypeName = SERVER_MANAGEMENT_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown VM type: " + vmType);
        }
        
        getBuildDateFromJar();
    }

    private void getBuildDateFromJar() {
        try {
            // Any failure here is swallowed by the catch below and leaves theBuildDate as it was.
            // Failures include a loader that is not a URLClassLoader, a missing manifest (null
            // URL) or a read error.
            URLClassLoader cl = (URLClassLoader)getClass().getClassLoader();

            URL url = cl.findResource("META-INF/MANIFEST.MF");

            try (InputStream in = url.openStream()) {
                Manifest manifest = new Manifest(in);

                Attributes attrs = manifest.getMainAttributes();

                // Null when the manifest has no "Built-On" main attribute.
                this.theBuildDate = attrs.getValue("Built-On");
            }
        } catch (Throwable t) {
            // NOOP
        }
    }

    /**
     * @return VM Type.
     */
    public int getVMType() {
        return this.theVMType;
    }

    /**
     * @return true if is a serverVM.
     */
    public boolean isServerVM() {
        return getVMType() == SERVER_VM;
    }

    public boolean isUnknownVM() {
        return getVMType() == UNKNOWN_VM;
    }

    public String getVMName() {
        if (this.theVMName == null) {
            synchronized(this) {
                if (theVMName == null) {
                    // Decided once from ConfigManager: the configured server name for a server
                    // configuration, otherwise "Client". The value is then cached for all later
                    // calls.
                    if (ConfigManager.getConfig().isServer()) {
                        this.theVMName = ConfigManager.getServerConfig().getServerName();
                    }
                    else {
                        this.theVMName = "Client";
                    }
                }
            }
        }

        return this.theVMName;
    }


    public String getVMTypeName() {
        // Reached when setVMType has not been called or was given UNKNOWN_VM; "API" is stored so
        // later calls return it directly.
        if (this.theVMTypeName == null) {
            this.theVMTypeName = "API";
        }

        return this.theVMTypeName;
    }

    public void setClassLoader(ClassLoader loader) {
        this.theClassLoader = loader;
    }

    public ClassLoader getClassLoader() {
        return this.theClassLoader;
    }

    public String getBuildDate() {
        return theBuildDate;
    }

    public void setStopping(boolean stopping) {
        this.thisIsStopping = stopping;
    }

    public boolean isStopping() {
        return this.thisIsStopping;
    }

    public ConnectionTypes getConnectionTypes() {
        // Casts ConfigManager's configuration, so a configuration that is not a RootConfigImpl
        // raises ClassCastException.
        return ((RootConfigImpl)ConfigManager.getConfig()).getConnectionTypes();
    }

    public static String getProductVersion() {
        return InternalProperties.getReleaseString();
    }

    public static int getProtocolVersion() {
        return 4;
    }

    /**
     * Sets the client message length size for this VM.
     * 
     * @param size of the message length - one of 1, 2, 4.
     * @throws APIException if size is invalid or if incompatible with size
     * set previously
     */
    public void setMessageLengthSize(int size) throws APIException {
        // Example: 3 is rejected here. A first call with 2 succeeds; a later call with 4 then
        // throws, while another call with 2 does nothing.
        if (size != 1 && size != 2 && size != 4) {
            throw new APIException("Invalid Message length size " + size + " - must be 1, 2 or 4");
        }

        if (this.theMessageLengthSize != 0) {
            if (size != this.theMessageLengthSize) {
                throw new APIException("Supplied message length size " + size + " incompatible with local size " + this.theMessageLengthSize);
            }
        }
        else {
            // Initialise message length bit
            MessageUtils.setMessageLengthSize(size);

            // Adjust max message size appropriate to new message length size
            if (this.theMaximumMessageSize > (MessageUtils.getMaximumMaximumMessageSize())) {
                // Clamps the stored maximum to the largest size MessageUtils reports as valid for
                // the newly set length size.
                this.theMaximumMessageSize = MessageUtils.getMaximumMaximumMessageSize();
            }

            // Recorded last, so if an earlier step throws, the size stays unset and a later call
            // may try again.
            this.theMessageLengthSize = size;
        }
    }

    public int getMessageLengthSize() {
        // While no size is fixed, the configuration's value is reported without fixing it.
        if (this.theMessageLengthSize == 0) {
            return ConfigManager.getConfig().getMessageLengthSize();
        }
        else {
            return this.theMessageLengthSize;
        }
    }

    public int getMaximumMessageSize() {
        if (this.theMaximumMessageSize == 0) {
            return ConfigManager.getConfig().getMaximumMessageSize();
        }
        else {
            return this.theMaximumMessageSize;
        }
    }

    public void setThreadPoolManager(ThreadPoolManager threadPoolManager) {
        this.theThreadPoolManager = threadPoolManager;
    }
    
    public ThreadPoolManager getThreadPoolManager() {
        // Creates an APIThreadPoolManager only if setThreadPoolManager has not installed one; a
        // later set still replaces the created instance.
        if (this.theThreadPoolManager == null) {
            synchronized(this) {
                if (this.theThreadPoolManager == null) {
                    this.theThreadPoolManager = new APIThreadPoolManager();
                }
            }
        }
        
        return this.theThreadPoolManager;
    }

    /**
     * Is this VM running as an introspector?
     *
     * @return true if this VM has been set as an introspector
     */
    public boolean isIntrospector() {
        return this.thisIsIntrospector;
    }

    public void setAsIntrospector(boolean introspector) {
        this.thisIsIntrospector = introspector;
    }

    public boolean isConnectionAllowed(ConnectorConfig connector, InetSocketAddress remoteAddress) {
        // With no validator installed, every connection is allowed.
        boolean result = true;

        if (this.theConnectionValidator != null) {
            result = this.theConnectionValidator.isConnectionAllowed(connector, remoteAddress);
        }

        return result;
    }

    public void setConnectionValidator(ConnectionValidator connectionValidator) {
        this.theConnectionValidator = connectionValidator;
    }

    //
    // Allow injecting external data
    //

    public static final boolean USE_EXTERNAL_DATA_HACK = System.getProperty("diffusion.use.external.data", "false").equals("true");

}
