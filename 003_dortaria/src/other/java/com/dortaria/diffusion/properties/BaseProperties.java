package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.logs.InternalLogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for properties managed by the Diffusion Properties API, used to read properties for
 * Diffusion and the publishing framework API.
 *
 */
public abstract class BaseProperties extends PropertyHandlerImpl
{
    /**
     * Shared by every subclass's instances.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BaseProperties.class);

    /**
     * File modification time at the last successful load. It is only updated for dynamic
     * instances, and getProperty compares it with the file's current time.
     */
    private long theLastTimeModified = 0;
    private File thePropertiesFile;
    private boolean isDynamic;

    /**
     * Static and shared by all subclasses. It stays null unless setPropertiesDirectory is given an
     * existing directory.
     */
    private static File thePropertiesDirectory = null;
    /** Records the properties file loaded for each distinct properties name */
    private static LinkedHashMap<String, File> theLoadedPropertyFiles = new LinkedHashMap<String, File>();

    /**
     * Construct the properties object, reading them immediately.
     *
     * @param  isDynamic  true if the properties should track changes to the file.
     */
    protected BaseProperties(boolean isDynamic)
    {
        // loadProperties decides whether tracking stays on. It returns false when the properties
        // came from a class loader stream or no file could be read, so a request for dynamic
        // properties can still end up static.
        this.isDynamic = loadProperties(isDynamic);
    }

    /**
     * Set the properties directory name (not a file name).
     *
     * @param  dirName  the properties directory name
     */
    public static void setPropertiesDirectory(String dirName)
    {
        File directory = new File(dirName);
        // A name that is not an existing directory is ignored without error, and any directory set
        // earlier stays in effect.
        if (directory.isDirectory())
        {
            thePropertiesDirectory = directory;
        }
    }

    /**
     * Returns the properties directory.
     *
     * @return  the properties directory
     */
    private static File getPropertiesDirectory()
    {
        return thePropertiesDirectory;
    }

    /**
     * Returns the properties file name. By default it is the value of {@link #getPropertiesName()}
     * with ".properties" added to end. May be overridden for custom file names.
     *
     * @return  the properties file name
     */
    protected String getPropertiesFileName()
    {
        return getPropertiesName() + ".properties";
    }

    /**
     * Returns the properties name.
     *
     * @return  Properties name
     */
    public abstract String getPropertiesName();
  
    @Override
    public final String getProperty(String key)
    {
        // isDynamic is only true after a file was read, so thePropertiesFile is non-null here.
        if (isDynamic)
        {
            // Any difference triggers a reload, not just a newer time. A deleted file reports 0,
            // the reload then fails, and tracking is switched off for good while the old values
            // remain.
            if (theLastTimeModified != thePropertiesFile.lastModified())
            {
                isDynamic = loadProperties(isDynamic);
            }
        }
        return super.getProperty(key);
    }

    /**
     * Return an integer property value with string property key defined by key, having a valid
     * port value, between 0 and 65535
     *
     * @param  key                   the key of the property to return
     *
     * @return                       integer value defined by key
     * @throws  PropertyException    if the key was not found or the port was outside the valid
     *                               range
     */
    protected final int getPort(String key) throws PropertyException
    {
        int port = getIntegerProperty(key);
        // Inclusive range, so 0 is accepted.
        if (port < 0 || port > 65535)
        {
            throw new PropertyException("Invalid port number specified in property " + key);
        }
        return port;
    }

    /**
     * Load or reload properties.
     */
    private boolean loadProperties(boolean isDynamic)
    {
        boolean reload = false;
        InputStream in = null;

        // Only the first load searches. Later loads reread the same file.
        if (thePropertiesFile == null)
        {
            // first time, try to find properties file
            thePropertiesFile = getPropertiesFile();
           
            if (thePropertiesFile == null)
            {
                // No file, best try and load from the classpath
                ClassLoader loader = DiffusionVM.INSTANCE.getClassLoader();
                // If DiffusionVM has no loader yet, this class's loader is used and stored there
                // for later callers.
                if (loader == null)
                {
                    loader = getClass().getClassLoader();
                    DiffusionVM.INSTANCE.setClassLoader(loader);
                }

                in = loader.getResourceAsStream(getPropertiesFileName());
                // If the stream fails to load, nothing is set and the method returns false,
                // because thePropertiesFile is still null.
                if (in != null)
                {
                    try
                    {
                        Properties properties = new Properties();
                        properties.load(in);
                        // Stream-loaded properties skip logLoadedMessage, so they are never
                        // recorded in theLoadedPropertyFiles.
                        setProperties(properties);
                        
                        // These properties are not dynamic
                        return false;
                    }
                    catch (IOException ex)
                    {
                        LOG.warn("Unable to read properties " + getPropertiesFileName(), ex);
                    }
                    finally
                    {
                        IOUtils.close(in);
                    }
                }
            }
        }
        else
        {
            // the file is already known, so this is a reload
            reload = true;
        }

        if (thePropertiesFile != null)
        {
            InputStream propsIn = null;
            try
            {
                Properties properties = new Properties();
                propsIn = new FileInputStream(thePropertiesFile);
                properties.load(propsIn);

                setProperties(properties);
                // The timestamp is kept only when changes are tracked.
                if (isDynamic)
                {
                    theLastTimeModified = thePropertiesFile.lastModified();
                }
                logLoadedMessage(reload);
                return isDynamic;
            }
            catch (IOException ex)
            {
                LOG.warn("Unable to read properties file " + thePropertiesFile, ex);
            }
            finally
            {
                IOUtils.close(propsIn);
            }
        }
        // Reached when no file was found or reading failed. Any previously set values are left
        // untouched.
        return false;
    }

    /**
     * Attempts to locate the properties file. If it is not available in either the properties
     * directory or the class path, null is returned.
     *
     * @return resolved properties file, or null if it could not be found
     */
    private File getPropertiesFile()
    {
        /* If not readable from the properties directory, try the system class path */
        File file = null;
        String fileName = getPropertiesFileName();

        // Search order: properties directory, then the system class path, then the bare name
        // relative to the working directory.
        File dir = getPropertiesDirectory();
        
        if (dir != null)
        {
            file = new File(dir, fileName);
            if (file.canRead())
            {
                return file;
            }
        }

        try
        {
            // A resource inside a jar has a non-file URI, so new File(URI) throws. The catch then
            // returns null, and loadProperties falls back to reading the stream.
            URL url = ClassLoader.getSystemResource(fileName);
            if (url != null)
            {
                file = new File(url.toURI());
            }
            else
            {
                file = new File(getPropertiesFileName());
            }

            if (file.canRead())
            {
                return file;
            }
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    /**
     * Returns true if a properties file of the specified fileName exists in the properties
     * directory or classpath
     *
     * @param  fileName  properties file name to search for
     * @return true if the properties file is found
     */
    public static boolean hasProperties(String fileName)
    {
        File file;

        File dir = getPropertiesDirectory();
        if (dir != null)
        {
            file = new File(dir, fileName);
            if (file.canRead())
            {
                return true;
            }
        }

        try
        {
            // Same lookup as getPropertiesFile, but it uses only the system class path. A resource
            // visible only to DiffusionVM's class loader is reported as absent.
            URL url = ClassLoader.getSystemResource(fileName);
            if (url != null)
            {
                file = new File(url.toURI());
            }
            else
            {
                file = new File(fileName);
            }
           
            if (file.canRead())
            {
                return true;
            }
        }
        catch (Exception ex)
        {
        }

        return false;
    }

    /**
     * Log a properties reload event, or the initial properties load event.
     *
     * @param  reload  true if this is reloaded properties event, otherwise properties were loaded
     */
    protected void logLoadedMessage(boolean reload)
    {
        if (reload)
        {
            if (LOG.isInfoEnabled())
            {

                LOG.info(I18nUtils.getText("PROPERTIES_RELOADED"), thePropertiesFile);
            }
        }
        else
        {
            // Debug output is only written once the internal logs are available.
            if (InternalLogs.isAvailable() && LOG.isDebugEnabled())
            {
                LOG.debug(I18nUtils.getText("PROPERTIES_LOADED"), thePropertiesFile);
            }

            // Only initial loads are recorded, keyed by properties name. A later load under the
            // same name replaces the file but keeps its original position in the map.
            setLoadedPropertyFile(getPropertiesName(), thePropertiesFile);
        }
    }

    /** Records the properties file loaded for the given key */
    private static synchronized void setLoadedPropertyFile(String key, File file)
    {
        theLoadedPropertyFiles.put(key, file);
    }
}
