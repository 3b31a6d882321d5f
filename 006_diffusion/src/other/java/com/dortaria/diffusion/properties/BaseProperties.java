package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.logs.InternalLogs;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class implements default handling of configuration properties files.
  * The required file is searched for in the properties directory, if one is
  * set, then on the class path. If loaded from a file and created as dynamic,
  * changes to the file are applied.
  *
  * The additional method needed is getPropertiesName() that returns the
  * base file name of the properties file, without file type.
  */
public abstract class BaseProperties extends PropertyHandlerImpl
{
    /** Create a logger.*/
    private static final Logger LOG = LoggerFactory.getLogger(BaseProperties.class);

    // it must be long to be compatible with File.lastModified().
    // isDynamic and lastTimeModified not synchronized.
    private boolean isDynamic = false;
    /**
     * Stays 0 until a dynamic load records File.lastModified(). getProperty compares against it to
     * decide whether to reload.
     */
    private long theLastTimeModified = 0;
    private File thePropertiesFile;
    /**
     * Shared by all subclasses. Set it before an instance is constructed, because each instance
     * locates its file only once.
     */
    private static File thePropertiesDirectory = null;
    /**
     * Guarded by the class lock in setLoadedPropertyFile. Insertion order records load order, and
     * loading the same name again replaces the file but keeps its first position.
     */
    private static LinkedHashMap<String, File> theLoadedPropertyFiles
        = new LinkedHashMap<String, File>();

    /** Constructor.
      * @param dynamic is true if the property loader should look for changes
      * to the configuration file and reload.
      */
    protected BaseProperties(boolean dynamic)
    {
        // False when no file could be read or the properties came from an embedded resource. In
        // that case reload checks are off for the life of the instance.
        isDynamic = loadProperties(dynamic);
    }

    /**Set the optional properties directory.
     *
     * @param dirName is the properties directory name that we will use.
     */
    public static void setPropertiesDirectory(String dirName)
    {
        File directory = new File(dirName);
        // A path that is not an existing directory is ignored, and any earlier setting stays in
        // place.
        if (directory.isDirectory()) {
            thePropertiesDirectory = directory;
        }
    }

    /** Get the optional properties directory.
     *
     * @return the properties directory File object.
     */
    private static File getPropertiesDirectory()
    {
        return thePropertiesDirectory;
    }

    /**Get the full properties filename.
     *
     * @return the properties file name.
     */
    protected String getPropertiesFileName()
    {
        // For example, a name of "server" gives "server.properties".
        return getPropertiesName() + ".properties";
    }

    /** Get the properties name part, from which the file name is derived. This
      * is provided by the classes that extend this class.
      *
      * @return the properties name.
      */
    public abstract String getPropertiesName();

    /** Override Property access methods to support dynamic
      * properties.
      */
    @Override
    public final String getProperty(String key)
    {
        // This will load only if created with dynamic properties
        if (isDynamic && theLastTimeModified != thePropertiesFile.lastModified())
        {
            // Reloads when the modification time differs in either direction, not only when it is
            // newer. If the reload fails, isDynamic becomes false and later calls stop checking.
            isDynamic = loadProperties(isDynamic);
        }
        return super.getProperty(key);
    }

    /** Get a port number from the property key, throwing property exceptions if invalid.
     * @param key     the properties key
     * @throws PropertyException on invalid value
     * @return        the port number
     */
    protected final int getPort(String key) throws PropertyException
    {
        int port = getIntegerProperty(key);
        // 0 is accepted, as well as 1 to 65535.
        if (port < 0 || port > 65535) {
            throw new PropertyException("Invalid port number specified in property " + key);
        }
        return port;
    }

    /** Search for the properties file. The file must be in the properties
      * directory, on the class path, or embedded as a resource. Only a
      * properties file can be dynamic.
      *
      * @param dynamic is true if the properties handler is to support dynamic properties.
      * @return true if the properties are dynamic.
      */
    private boolean loadProperties(boolean dynamic)
    {
        boolean reload = false;
        InputStream in = null;
        // The file is located only on the first load. Reloads reuse the same File even if the
        // properties directory has since changed.
        if (thePropertiesFile == null) {
            thePropertiesFile = getPropertiesFile();
            if (thePropertiesFile == null) {
                // Look for a properties file embedded as a resource
                ClassLoader loader = DiffusionVM.INSTANCE.getClassLoader();
                // The loader is stored in DiffusionVM so later lookups use the same one.
                if (loader == null) {
                    loader = this.getClass().getClassLoader();
                    DiffusionVM.INSTANCE.setClassLoader(loader);
                }
                in = loader.getResourceAsStream(getPropertiesFileName());
                if (in != null) {
                    try {
                        Properties properties = new Properties();
                        properties.load(in);
                        // Embedded resources cannot be watched for changes, so this path always
                        // reports non-dynamic.
                        setProperties(properties);
                                  // this is a non-dynamic and embedded properties
                                  // so return false.
                        return false;
                    }
                    catch (IOException ex) {
                        LOG.warn("Unable to read properties " + getPropertiesFileName(), ex);
                    }
                    finally {
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        }
        else {
            // Only a second or later load is a reload, which selects the reload log message.
            reload = true;
        }
        if (thePropertiesFile != null) {
            InputStream propsIn = null;
            try {
                Properties properties = new Properties();
                propsIn = new FileInputStream(thePropertiesFile);
                properties.load(propsIn);
                setProperties(properties);
                if (dynamic) {
                    // Recorded only after a successful read. A failed read keeps the old time, and
                    // the method then returns false.
                    theLastTimeModified = thePropertiesFile.lastModified();
                }
                logLoadedMessage(reload);
                return dynamic;
            }
            catch (IOException ex) {
                LOG.warn("Unable to read properties file " + thePropertiesFile, ex);
            }
            finally {
                IOUtils.closeQuietly(propsIn);
            }
        }
        // Reached when neither a resource nor a file could be read. Properties set earlier are
        // left unchanged.
        return false;
    }

    /**Get the configuration file definition.
      * @return the File for the configuration file, or null if it is not found.
      */
    private File getPropertiesFile()
    {
        // If a Properties directory exists then that is searched first
        // which may be an absolute or relative path.
        File file = null;
        String fileName = getPropertiesFileName();
        File dir = getPropertiesDirectory();
        if (dir != null)
        {
            file = new File(dir, fileName);
            if (file.canRead()) {
                return file;
            }
        }
        // Try to find it on the resource path
        try
        {
            // Uses the system class loader, not the DiffusionVM loader, which is only used for
            // embedded resources.
            URL url = ClassLoader.getSystemResource(fileName);
            // A resource inside an archive has a non-file URI, so new File throws and the catch
            // returns null. The caller then tries the embedded resource. Without a URL, the name
            // is resolved against the working directory.
            if (url != null) file = new File(url.toURI());
            else file = new File(getPropertiesFileName());

            if (!file.canRead()) return null;
        }
        catch (Exception ex) { return null; }
        return file;
    }

    /**Simple query for whether the properties file exists.
     * @param fileName is the properties file name ending in .properties.
     * @return true if the file was found on the Properties directory or on a
     * class path.
     */
    public static boolean hasProperties(String fileName)
    {
        // If a Properties directory exists then that is searched first
        // which may be an absolute or relative path.
        File file;
        File dir = getPropertiesDirectory();
        if (dir != null)
        {
            file = new File(dir, fileName);
            if (file.canRead()) {
                return true;
            }
        }
        // Try to find it on the resource path
        try
        {
            URL url = ClassLoader.getSystemResource(fileName);
            if (url != null) file = new File(url.toURI());
            else file = new File(fileName);

            // True only for a readable file. A resource inside an archive gives false here, even
            // though loadProperties could still load it as embedded.
            if (!file.canRead()) return false;
        }
        catch (Exception ex) { return false; }
        return true;
    }

    /**Log the message about the successful load.
      * @param reload is true if the properties were successfully reloaded.
      */
    protected void logLoadedMessage(boolean reload)
    {
        if (reload) {
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("PROPERTIES_RELOADED"), thePropertiesFile);
            }
        }
        else {
            // Disable load logging until libraries loaded.
            if (InternalLogs.isAvailable() && LOG.isDebugEnabled()) {
                LOG.debug(I18nUtils.getText("PROPERTIES_LOADED"), thePropertiesFile);
            }
            // Only first loads are recorded; reloads leave the map untouched.
            setLoadedPropertyFile(getPropertiesName(), thePropertiesFile);
        }
    }


    /**Store the property files that have been loaded.
     *
     * @param name is the properties name.
     * @param file is the properties file object.
     */
    private static synchronized void setLoadedPropertyFile(String name, File file)
    {
        // Keep load order
        theLoadedPropertyFiles.put(name, file);
    }
}
