package com.dortaria.diffusion;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.internal.config.ClientConfigImpl;
import com.dortaria.diffusion.api.internal.config.RootConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.properties.InternalProperties;

/**
 * This class holds information about the virtual machine.
 *
 */
public enum DiffusionVM
{
    // Instance of singleton
    INSTANCE;


    /** VM Unkown */
    public static final int UNKNOWN_VM = 0;
    /** VM Message Queue Server type name */
    public static final String SERVER_VM_TYPE_NAME = "Server";
    /** VM Message Queue Server */
    public static final int SERVER_VM = 1;

    /** Server type of VM */
    private int theVMType = UNKNOWN_VM;
    /** Server name */
    private volatile String theVMName = null;
    /** Description of server type */
    private String theVMTypeName = null;
    /** Build date of the VM */
    private String theBuildDate = null;
    /** Saved reference to the class loader used to load the classes */
    private ClassLoader theClassLoader = null;
    /** Is the VM in the process of stopping? */
    private boolean thisIsStopping = false;
    /** Is this run as the introscope client */
    private boolean thisIsIntrospector = false;


    /**
     * Volatile so that the double-checked lazy creation in getConfig publishes a fully constructed
     * config to other threads.
     */
    private volatile RootConfigImpl theConfig = null;
    /** Number of bytes to be used to specify length of messages */
    private int theMessageLengthSize = 0;
    /** Maximum size of message */
    private int theMaximumMessageSize = 0;

    /**
     * @return RootConfigImpl
     * @deprecated
     */
    @Deprecated
    public RootConfigImpl getConfig()
    {
        if ( theConfig == null )
        {
            // The second null check under the lock stops two threads that both passed the first
            // check from each creating a config.
            synchronized( this )
            {
                if ( theConfig == null )
                {
                    // The config type is fixed by the VM type at the first call. A later setVMType
                    // does not replace a config that already exists.
                    if ( isServerVM() )
                    {
                        theConfig = new ServerConfigImpl();
                    }
                    else
                    {
                        theConfig = new ClientConfigImpl();
                    }
                }
            }
        }
        return theConfig;
    }

    /**
     * @param aConfig RootConfigImpl
     */
    public void setConfig( RootConfigImpl aConfig )
    {
        // Null is ignored, so once a config exists it can be replaced but never cleared back to
        // lazy creation.
        if ( aConfig != null )
        {
            theConfig = aConfig;
        }
    }

    /**
     * Set virtual machine type of the virtual machine.
     *
     * @param aType int
     */
    public void setVMType( int aType )
    {

        theVMType = aType;

        switch( aType )
        {
            case UNKNOWN_VM :
                theVMTypeName = null;
                break;

            case SERVER_VM :
                theVMTypeName = SERVER_VM_TYPE_NAME;
                break;

            // Only UNKNOWN_VM (0) and SERVER_VM (1) are accepted.
            default :
            {
                throw new IllegalArgumentException( "Unknown VM type: " + aType );
            }
        }
    }


    /**
     * @return boolean
     * @deprecated
     */
    @Deprecated
	public boolean isServerVM()
    {
        return ( theVMType == SERVER_VM );
    }

    /**
     * @return boolean
     * @deprecated
     */
    @Deprecated
    public boolean isUnknownVM()
    {
        return ( theVMType == UNKNOWN_VM );
    }


    /**
     * Get name specific to the virtual machine.
     * @return String
     * @deprecated
     */
    @Deprecated
    public String getVMName()
    {
        // Computed once and cached, so a server name changed after the first call is not picked
        // up.
        if( theVMName == null )
        {
            synchronized( this )
            {
                if( theVMName == null )
                {
                    if( ConfigManager.getConfig().isServer() )
                    {
                        theVMName = ConfigManager.getServerConfig().getServerName();
                    }
                    else
                    {
                        theVMName = "Client";
                    }
                }
            }
        }
        return theVMName;
    }

    /**
     * Return description of the virtual machine type.
     *
     * @return String
     * @deprecated
     */
    @Deprecated
    public String getVMTypeName()
    {
        // An unknown VM reports "API". The value is cached here until setVMType resets it.
        if( theVMTypeName == null )
        {
            theVMTypeName = "API";  // Client VMs are of generic type
        }
        return theVMTypeName;
    }

    /**
     * Set classLoader for this VM.
     *
     * @param aClassLoader ClassLoader
     */
    public void setClassLoader( ClassLoader aClassLoader )
    {
        theClassLoader = aClassLoader;
    }

    /**
     * Return classloader used to create this VM.
     *
     * @return ClassLoader
     * @deprecated
     */
    @Deprecated
    public ClassLoader getClassLoader()
    {
        return theClassLoader;
    }

    /**
     * Return build date.
     *
     * @return String
     * @deprecated
     */
    @Deprecated
    public String getBuildDate()
    {
        return theBuildDate;
    }

    /**
     * Set build date
     *
     * @param aBuildDate String
     */
    public void setBuildDate( String aBuildDate )
    {
        theBuildDate = aBuildDate;
    }


    /**
     * Indicate that this VM is in the process of stopping
     *
     * @param isStopping boolean
     */
    public void setStopping( boolean isStopping )
    {
        thisIsStopping = isStopping;
    }

    /**
     * Return whether the VM is in the process of stopping.
     *
     * @return boolean true if closing, false otherwise
     * @deprecated
     */
    @Deprecated
    public boolean isStopping()
    {
        return thisIsStopping;
    }

    /** Proxy for InternalProperties.getReleaseString
     * @return displayable version identifier
     */
    @Deprecated
    public static String getProductVersion()
    {
        return InternalProperties.getReleaseString();
    }


    /** Set the number of bytes used for message sizes
     * @param theNewSize 1, 2 or 4
     * @throws APIException if invalid or incompatible size
     */
    public void setMessageLengthSize( int theNewSize )
        throws APIException
    {
        // The length prefix may only be 1, 2 or 4 bytes.
        if( ( theNewSize != 1 ) && ( theNewSize != 2 ) && ( theNewSize != 4 ) )
        {
            throw new APIException( "Invalid Message length size " + theNewSize
                        + " - must be 1, 2 or 4" );
        }

        // Zero means no size has been set yet. Once set, only the same size is accepted, and
        // repeating it does nothing.
        if( theMessageLengthSize != 0 )
        {
            if( theNewSize != theMessageLengthSize )
            {
                throw new APIException( "Supplied message length size " + theNewSize
                                        + " incompatible with local " + "size " + theMessageLengthSize );
            }
            else
            {
                return;
            }
        }

        // MessageUtils is updated first, so the cap below reads its limit after the change.
        MessageUtils.setMessageLengthSize( theNewSize );

        // Cap maximum message size at the maximum permitted for the new length size
        if( theMaximumMessageSize > MessageUtils.getMaximumMaximumMessageSize() )
        {
            theMaximumMessageSize = MessageUtils.getMaximumMaximumMessageSize();
        }
        // Recorded last, so if anything above throws, the size stays unset and a later call may
        // try again.
        theMessageLengthSize = theNewSize;
    }


    /**
     * Get the current number of bytes used for definining message sizes
     * @return Size
     * @deprecated
     */
    @Deprecated
    public int getMessageLengthSize()
    {
         // While no size has been set locally, the configured value is returned instead.
         if( theMessageLengthSize == 0 )
         {
             return ConfigManager.getConfig().getMessageLengthSize();
         }
         return theMessageLengthSize;
    }

    /** Get maximum message size for this VM
     * @return Size
     * @deprecated
     */
    @Deprecated
    public int getMaximumMessageSize()
    {
        // Zero means no local maximum, so the configured value is returned.
        if( theMaximumMessageSize == 0 )
        {
            return ConfigManager.getConfig().getMaximumMessageSize();
        }
        return theMaximumMessageSize;
    }

    /**
     * Method isIntrospector.
     * @return boolean
     * @deprecated
     */
    @Deprecated
    public boolean isIntrospector()
    {
        return thisIsIntrospector;
    }

    /**
     * Method setAsIntrospector.
     * @param aValue boolean
     */
    public void setAsIntrospector( boolean aValue )
    {
        thisIsIntrospector = aValue;
    }
}
