package com.dortaria.diffusion.licence;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * This class is the Diffusion bootstrap config.
 * It locates the Diffusion installation, the configuration folder, the
 * licence file and the public keystore.
 * 
 * Each location may be given by a system property:
 * <UL>
 * <LI><code>diffusion.home</code> - this is the location of the Diffusion install.
 *     If not set, it is derived from the location of this class</LI>
 * <LI><code>diffusion.config.dir</code> - this is the location of the Diffusion
 * 	configuration files. Defaults to <code>diffusion.home/etc</code></LI>
 * <LI><code>diffusion.license.file</code> - the licence file. Defaults to
 *  <code>licence.lic</code> in the configuration folder</LI>
 * <LI><code>diffusion.keystore.file</code> - the public keystore. Defaults to
 *  <code>publicKeys.store</code> in the configuration folder</LI>
 * </UL>
 */
public class BootstrapConfig
{

    /**
     * The default config folder is 'etc'.
     */
    public static final String DEFAULT_CONFIG_LOCATION = "etc";

    /**
     * The default library folder is 'ext'.
     */
    public static final String DEFAULT_LIBRARY_LOCATION = "ext";

    /**
     * The default licence name is 'licence.lic'.
     */
    public static final String DEFAULT_LICENSE_NAME = "licence.lic";

    /**
     * The default keystore name is 'publicKeys.store'.
     */
    public static final String DEFAULT_KEYSTORE_NAME = "publicKeys.store";


    /**
     * The system property key indicating the location
     * of the Diffusion installation folder.
     */
    public static final String DIFFUSION_HOME_PROP =
            "diffusion.home"; 

    /**
     * The system property key indicating location
     * of the Diffusion licence file.
     */
    public static final String DIFFUSION_LICENSE_PROP =
        "diffusion.license.file"; 

    /**
     * The system property key indicating location
     * of the Diffusion configuration file folder.
     */
    public static final String DIFFUSION_CONFIG_PROP =
        "diffusion.config.dir"; 

    /**
     * The system property key indicating the location
     * of the Diffusion public keystore file.
     */
    public static final String DIFFUSION_KEYSTORE_PROP =
        "diffusion.keystore.file"; 


	/**
	 * The root of the Diffusion installation.
	 */
	private String diffusionInstallLocation;
	
	
	/**
	 * The full path to the licence file.
	 */
	private String licenseLocation;
	
	
	/**
	 * The location of the etc folder.
	 */
	private String configLocation;

	
	/**
	 * The full path to the public keystore.
	 */
	private String publicKeystore;
	
	
	/**
	 * Holder of the shared default config, created from the system properties.
	 */
	static final class DefaultHolder
    {
	    /**
	     * Private constructor to prevent accidental instantiation.
	     */
	    private DefaultHolder()
	    {
	        // No action
	    }

        /**
	     * The singleton static instance that is initialised
	     * by the class loader.
	     */
	    private static final BootstrapConfig INSTANCE =
	        new BootstrapConfig(System.getProperties());
    }

	/**
	 * This is the constructor that looks up Diffusion specific
	 * properties, and the runtime operating process environment.
	 * A BootstrapConfig may be instantiated individually for unit testing.
	 *
	 * @param properties -
	 *            the properties to read the Diffusion locations from
	 */
	public BootstrapConfig(final Properties properties)
	{

        // Find diffusion.home, if we don't have an explicit setting, work it out
        // by finding the location of this code otherwise assume that the location
        // that we were injected with is correct.
        diffusionInstallLocation =
            properties.getProperty(DIFFUSION_HOME_PROP);

        // An explicit property wins for each location; the missing ones are derived below, each
        // from the one resolved before it.
        configLocation = properties.getProperty(DIFFUSION_CONFIG_PROP);
        licenseLocation = properties.getProperty(DIFFUSION_LICENSE_PROP);
        publicKeystore = properties.getProperty(DIFFUSION_KEYSTORE_PROP);
        
        // Without an explicit setting, work out the Diffusion home from
        // where this class was loaded.
        if (diffusionInstallLocation == null)
        {
        	// Resolves this class's own file, which is either an entry inside a jar or a loose
        	// class file.
        	final URL home = getClass().getResource(getClass().getSimpleName() + ".class");
        	
        	final String examineMoreClearly =
        			"Could not determine Diffusion home directory from " + home.toString() + ". "
        			+ "Please either set the system property '" + DIFFUSION_HOME_PROP + "' " +
        			"or the environment variable 'DIFFUSION_HOME'";
        	try
        	{
        		// The folder holding the jar or class file; the home is its parent.
                File sharedLibraries;
        		
        		// The connection type tells the two cases apart: a jar URL yields a
        		// JarURLConnection.
        		final URLConnection connection = home.openConnection();
        		if (connection instanceof JarURLConnection)
        		{
        			final JarURLConnection jarConnection = (JarURLConnection)connection;
        			// Loaded from a jar: use the folder containing the jar.
        			final String filename = jarConnection.getJarFile().getName();
        			sharedLibraries = new File(filename).getParentFile();
        		}
        		else
        		{
        			// Loaded from a class file: use the folder containing it.
        			sharedLibraries = new File(home.toURI()).getParentFile();
        		}
        		// The home is the parent of the folder holding the code. For example, a jar at
        		// /opt/diffusion/lib/diffusion.jar gives /opt/diffusion. For a loose class file
        		// that folder is the package directory.
        		diffusionInstallLocation = new File(sharedLibraries, "..").getCanonicalPath();
        	}
        	catch (URISyntaxException urie)
        	{
        		// Every failure to locate the home is reported as IllegalArgumentException with
        		// the same hint, keeping the original cause.
        		throw new IllegalArgumentException(examineMoreClearly, urie);        		
        	}
        	catch (IllegalArgumentException iae)
        	{
        		throw new IllegalArgumentException(examineMoreClearly, iae);
        	}
        	catch (IOException ioe)
            {
                throw new IllegalArgumentException(examineMoreClearly, ioe);
            }
        }
        else
        {
        	try
            {
                // Canonical form makes the stored home absolute, with '..' and symbolic links
                // resolved.
                diffusionInstallLocation = new File(diffusionInstallLocation).getCanonicalPath();
            }
            catch (IOException ioe)
            {
                throw new IllegalArgumentException("Could not normalize "
                    + diffusionInstallLocation + ". "
                    + "Please either set the system property '"
                    + DIFFUSION_HOME_PROP + "' "
                    + "or the environment variable 'DIFFUSION_HOME'", ioe);
            }
        }

        // Default the config folder to the install location.
        if (configLocation == null)
        {
            // Derived only after the home is final, so a relative home setting has already been
            // made absolute.
            configLocation = new File(diffusionInstallLocation, DEFAULT_CONFIG_LOCATION).getAbsolutePath();
        }
        
        // Checks whether the configLocation exists; the result is not used.
        new File(configLocation).exists();
        
		// Can we find the licence?
        if (licenseLocation == null)
        {
            // The licence file must exist at construction; a missing file fails here, not later
            // when the licence is read.
            licenseLocation = new File(configLocation, DEFAULT_LICENSE_NAME).getAbsolutePath();
        }
           
        if (! new File(licenseLocation).exists())
        {
		    throw new IllegalArgumentException("Could not find Diffusion license file in '"
		        + licenseLocation + "', please set the system property '"
		        + DIFFUSION_LICENSE_PROP + "'.");
        }
        
        
        // And the public keystore
        if (publicKeystore == null)
        {
            // The keystore default is relative to the config folder, not the home.
            publicKeystore = new File(configLocation, DEFAULT_KEYSTORE_NAME).getAbsolutePath();
        }
        

        // Checked after the licence, so when both files are missing only the licence is reported.
        if (! new File(publicKeystore).exists())
        {
            throw new IllegalArgumentException("Could not find Diffusion public keystore in '"
                + publicKeystore + "', please set the system property '"
                + DIFFUSION_KEYSTORE_PROP + "'.");
        }
        
	}

	/**
	 * This is for subclassing.
	 */
	protected BootstrapConfig()
	{
		
	}
	
	/**
	 * Gets the Diffusion installation directory.
	 *
	 * @return the root diffusion installation directory.
	 */
	public String getDiffusionHome()
	{
		// The canonical path unless replaced by the setter, or null after the subclass
		// constructor.
		return diffusionInstallLocation;
	}
	
	/**
	 * This setter is to support manual call of the bootstrap method (for example,
	 * from unit tests).
	 *
	 * @param home -
	 *            the path to the Diffusion installation.
	 */
	public void setDiffusionHome(final String home)
	{
		// Setters change only the stored value; paths derived from it at construction, such as the
		// config folder, are not recomputed.
		diffusionInstallLocation = home;
	}
	
    /**
     * Gets the shared default config, created from the current
     * JVM system properties.
     *
     * @return the default instance
     */
     public static BootstrapConfig getDefault()
     {
         // The holder class is loaded on the first call, so system properties are read once at
         // that point and later changes are not seen. A constructor failure surfaces as
         // ExceptionInInitializerError.
         return DefaultHolder.INSTANCE;
     }

	/**
	 * Gets the location of the license file. By default, this is
	 * <code>licence.lic</code> in the configuration folder.
	 *
	 * @return the license file location
	 */
	public String getLicenseLocation()
	{
		return licenseLocation;
	}
	
	/**
	 * This sets the location of the licence file. The system property
	 * <code>diffusion.license.file</code> sets it at construction.
	 *
	 * @param licenseLocation the path to the licence
	 */
	public void setLicenseLocation(final String licenseLocation)
	{
		this.licenseLocation = licenseLocation;
	}
	
	/**
	 * Gets the location of the Diffusion configuration files. The default
	 * is <code>DIFFUSION_HOME/etc</code>.
	 *
	 * @return the config file location
	 */
	public String getConfigLocation()
	{
		return configLocation;
	}
	
	/**
	 * Permits manual adjustment of the configuration file location for a single JVM.
	 * Test invocations can typically use this to point elsewhere.
	 *
	 * @param configLocation the path to the configuration file dir
	 */
	public void setConfigLocation(final String configLocation)
	{
		this.configLocation = configLocation;
	}
	
	/**
	 * Resolves a file by name, as given, then in the config folder, then in
	 * the install folder.
	 *
	 * @param name
	 *            - filename of required file
	 * @return return file object based on name passed in
	 */
	public File resolveResource(final String name)
	{
		// Order: the name as given, relative to the working directory, then the config folder,
		// then the home. An absolute name is never searched elsewhere.
		File result = new File(name);
		
		if (!result.exists() && !result.isAbsolute())
		{
			// Look in the config dir
			result = new File(this.getConfigLocation(), name);
			
			if (!result.exists())
			{
				// Look in the install dir
				result = new File(this.getDiffusionHome(), name);
			}
		}
		
        // The message always names both fallback locations.
        if (!result.exists())
        {
        	throw new IllegalArgumentException("The resource '" + name + "' could not be found, "
        			+ "tried '" + new File(this.getConfigLocation(), name).getPath() + "' "
        			+ "and '" + new File(this.getDiffusionHome(), name).getPath() + "'"); 
        }

		return result;
	}
	
	/**
	 * Gets the location of the Diffusion public key keystore. The default
	 * is <code>publicKeys.store</code> in the configuration folder.
	 *
	 * @return the keystore file  location
	 */
	public String getPublicKeystore()
	{
		return publicKeystore;
	}

	/**
	 * Set the location of the Diffusion license keystore file. The system
	 * property <code>diffusion.keystore.file</code> sets it at construction.
	 *
	 * @param publicKeystore the path to the keystore
	 */
	public void setPublicKeystore(final String publicKeystore)
	{
		this.publicKeystore = publicKeystore;
	}

}
