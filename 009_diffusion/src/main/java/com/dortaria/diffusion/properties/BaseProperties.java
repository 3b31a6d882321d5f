package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.logs.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Wrapper for a properties file or resource. Dynamic properties are
 * reloaded when the properties file is changed.
 */
public abstract class BaseProperties  extends PropertyHandlerImpl
{
	// ************************************************************
	// Fields
	// ************************************************************

	/**
	 * Time the properties file was last changed
	 */
	private long theLastTimeModified = 0;

	/**
	 * Properties file
	 */
	private File thePropertiesFile;

	/**
	 * Show whether the properties are dynamic
	 */
	private boolean isDynamic;

	/**
	 * Current directory for properties files
	 */
	private static File thePropertiesDirectory = null;

	/**
	 * Loaded Property Files
	 */
	private static LinkedHashMap<String, File> theLoadedPropertyFiles =
		new LinkedHashMap<String, File>();

	// ************************************************************
	// Constructors
	// ************************************************************

	/**
	 * Constructor
	 * @param dynamic boolean set true to reload properties when updated
	 */
	protected BaseProperties (boolean dynamic)
	{
		// setup Properties with any subclassing done
		super();

		// Load the properties
		isDynamic = loadProperties(dynamic);
	}

	// ************************************************************
	// Static Methods
	// ************************************************************

	/**
	 * Set the directory location for the properties files
	 * @param dirName String directory to set
	 */
	public static void setPropertiesDirectory(String dirName)
	{
		// Any failure, including a null name, falls through to the error message and keeps the
		// previously set directory.
		try
		{
			File directory = new File(dirName);
			if (directory.isDirectory())
			{
				// Only consulted when a properties file is first located, so setting it after an
				// instance has loaded has no effect on that instance.
				thePropertiesDirectory = directory;
				return;
			}
		}
		catch (Throwable ex) {}
		System.err.println("Invalid properties directory " + dirName);
	}

	/**
	 * @return the current Properties directory
	 */
	private static File getPropertiesDirectory()
	{
		return thePropertiesDirectory;
	}

	/**
	 * @return the properties file name
	 */
	protected String getPropertiesFileName()
	{
		// For example, the name "diffusion" gives "diffusion.properties".
		return getPropertiesName() + ".properties";
	}

	// ************************************************************
	// Abstract Methods
	// ************************************************************

	/**
	 * @return the properties name e.g. diffusion.
	 */
	abstract String getPropertiesName();

	//************************************************************
	// Override Methods
	//************************************************************

	/**
	 * Override to ensure reload dynamic properties if changed
	 * @see java.util.Properties#getProperty(java.lang.String)
	 */
	@Override
    public final String getProperty(String key)
	{
		//
		// Check for changes in properties file
		//
		if ((isDynamic) &&
			(theLastTimeModified != thePropertiesFile.lastModified()))
		{
			// Only reached when a file was loaded with dynamic on, so thePropertiesFile is never
			// null here. A failed reload returns false and switches reloading off for good.
			isDynamic = loadProperties(isDynamic);
		}
		return super.getProperty(key);
	}

	/**
	 * Get specified integer port property - must be in the range
	 * @param key String property key
	 * @return port value
	 * @throws PropertyException if invalid Exception
	 */
	protected final int getPort(String key) throws PropertyException
	{
		// Zero is accepted; only values outside 0 to 65535 are rejected.
		int port = getIntegerProperty(key);
		if ((port < 0) || (port > 65535))
		{
			throw new PropertyException("Invalid port number specified in "
				+ "property " + key);
		}
		return port;
	}

	// ************************************************************
	// Private Methods
	// ************************************************************

	/**
	 * Load properties file or resource
	 * @param dynamic boolean set true to reload properties when updated
	 * @return boolean set true if dynamically reloaded
	 */
    private boolean loadProperties(boolean dynamic)
    {
    	// Create InputStream - try to load dynamically if so configured
    	boolean reload = false;
    	InputStream in = null;
    	// A null file means no file has been found yet, or the values came from a class loader
    	// resource, so the search runs again.
    	if (thePropertiesFile == null)
    	{
    		//
    		// Try to find file
    		//
    		thePropertiesFile = getPropertiesFile();
    		if (thePropertiesFile == null)
    		{
    			//
    			// Try to find resource
    			//
				ClassLoader loader = DiffusionVM.INSTANCE.getClassLoader();
				if (loader == null)
				{
					// This uses the loader of the concrete subclass when DiffusionVM has none.
					loader = getClass().getClassLoader();
					DiffusionVM.INSTANCE.setClassLoader(loader);
				}
    			in = null;
    			in = loader.getResourceAsStream(getPropertiesFileName());

    			// Load the resource properties
    	    	if (in != null)
    	    	{
		    		try (InputStream resourceIn = in)
		    		{
	    	    		// Create Properties
	    	    		Properties properties = new Properties();
	
	    	    		// Load Properties
			    		properties.load(in);
			    		in.close();
			    		setProperties(properties);
			    		// A resource has no file to watch, so it is never dynamic.
			    		return false;
		    		}
		    		catch (Throwable ex)
		    		{
		    			Logs.getLogger().warning("Unable to read properties " + getPropertiesFileName(), ex);
		    		}
    	    	}
    		}
    	}
    	else
    	{
    		// The file is already known, so this is a reload and is logged as one.
    		reload = true;
    	}
    	
    	if (thePropertiesFile != null)
    	{
			try
			{
	    		// Create Properties
	    		Properties properties = new Properties();

	    		// Load Properties
				try (InputStream fileIn = new FileInputStream(thePropertiesFile))
				{
					properties.load(fileIn);
				}
				setProperties(properties);
	    		if (dynamic)
				{
	    			// The timestamp is recorded only when dynamic. Otherwise getProperty never
	    			// compares it.
	    			theLastTimeModified = thePropertiesFile.lastModified();
				}
	    		logLoadedMessage(reload);
				return dynamic;
			}
			catch (Throwable ex)
			{
				// Any read or parse failure keeps the earlier values and turns reloading off.
				Logs.getLogger().warning("Unable to read properties file " + thePropertiesFile, ex);
				return false;
			}
    	}
    	else
    	{
    		return false;
    	}
    }

	/**
	 * Find the properties file
	 * @return File set to null if failed
	 */
    private File getPropertiesFile()
    {
    	File file = null;
    	String fileName = getPropertiesFileName();

		// Try the properties directory
        File dir = getPropertiesDirectory();
    	if (dir != null)
    	{
		    try
		    {
		    	file = new File(dir, fileName);
		    	if (file.canRead())
		    	{
		    		return file;
		    	}
		    }
		    catch (Throwable ex)
		    {}
    	}

    	// Try to find the file as a resource on the system classpath
    	try
    	{
    		URL url = ClassLoader.getSystemResource(fileName);
    		if (url != null)
    		{
    			// File(URI) rejects a URI that is not a plain file, such as one inside a jar. The
    			// exception makes this method return null, and the class loader resource is tried
    			// instead.
    			file = new File(url.toURI());
    		}
    		else
    		{
    			// A name with no directory resolves against the working directory.
    			file = new File(getPropertiesFileName());
    		}
    		if (!file.canRead())
    		{
    			file = null;
    		}
    	}
    	catch (Exception ex)
    	{
    		return null;
    	}

    	return file;
    }

    /**
     * Log that properties are loaded
     * @param reload boolean true if reloaded
     */
    protected void logLoadedMessage(boolean reload)
    {
        if (reload)
        {
        	Logs.getLogger().info("Reloaded " + thePropertiesFile);
        }
        else
    	{
        	if (Logs.isAvailable())
        	{
	    		Logs.getLogger().info("Loaded " + thePropertiesFile);
        	}
    		// Only first loads are recorded. Keyed by name, so a second instance with the same
    		// name replaces the file but keeps its position.
    		setLoadedPropertyFile(getPropertiesName(), thePropertiesFile);
    	}
    }

    /**
     * Set Loaded File properties
     * @param name String name
     * @param file File loaded
     */
    private static synchronized void setLoadedPropertyFile(String name, File file)
    {
    	theLoadedPropertyFiles.put(name, file);
    }

    /**
     * Show loaded property files
     */
    public static void logLoadedPropertyFiles()
    {
    	// Files are logged in the order each name was first loaded.
    	for (File file: theLoadedPropertyFiles.values())
    	{
	    	Logs.getLogger().info("Loaded " + file);
    	}
    }

}
