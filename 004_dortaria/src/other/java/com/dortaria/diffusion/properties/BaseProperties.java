package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * A base class for properties loaded from a properties file, or from a
 * resource of the same name when no readable file is found.
 *
 */
public abstract class BaseProperties extends PropertyHandlerImpl {

    private static final Logger LOG = I18nLogger.getLogger(BaseProperties.class);

    private long theLastTimeModified;

    private File thePropertiesFile;

    /** Are the properties dynamic */
    private boolean isDynamic;

    /**
     * Shared by every subclass. The file is located only once, during construction, so this must
     * be set before a subclass is created to have any effect.
     */
    private static File thePropertiesDirectory = null;

    private static Map<String, File> theLoadedPropertyFiles = new LinkedHashMap<String, File>();

    /**
     * Create the property source and load its properties.
     * @param dynamic if the properties are dynamic
     */
    protected BaseProperties(boolean dynamic) {
        // Zero until a dynamic file has been loaded. After that it holds the modification time
        // seen at the last load, and getProperty compares against it on every read.
        theLastTimeModified = 0L;
        // getPropertiesName is called from here, before the subclass constructor body runs, so it
        // must not depend on subclass instance fields.
        isDynamic = loadProperties(dynamic);
    }

    public static void setPropertiesDirectory(String dirName) {
        File directory = new File(dirName);
        // A name that is not an existing directory is ignored and the previously set directory is
        // kept.
        if (directory.isDirectory() == false) {
            return;
        } else {
            thePropertiesDirectory = directory;
        }
    }

    private static File getPropertiesDirectory() {
        return thePropertiesDirectory;
    }

    protected String getPropertiesFileName() {
        return getPropertiesName() + ".properties";
    }

    public abstract String getPropertiesName();

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getProperty(java.lang.String)
     */
    @Override
    public final String getProperty(String name) {
        if (isDynamic == true) {
            // isDynamic is only true after a successful file load, so thePropertiesFile is
            // non-null here. Any difference triggers a reload, including an older time or a
            // deleted file, for which lastModified gives 0.
            if (theLastTimeModified != thePropertiesFile.lastModified()) {
                // If the reload fails, the previous values stay in place and the file is no longer
                // watched.
                isDynamic = loadProperties(isDynamic);
            }
        }

        return super.getProperty(name);
    }

    /**
     * Return an integer property as a validated port number
     * @param key the property key
     */
    protected final int getPort(String key) throws PropertyException {
        int port = getIntegerProperty(key);
        // Zero is accepted. A missing or non-numeric key has already thrown in getIntegerProperty.
        if (port < 0 || port > 65535) {
            throw new PropertyException("Invalid port number specified in property " + key);
        }
        return port;
    }

    /**
     * Load the properties from the property file, or from a resource if no
     * readable file is found.
     * @param dynamic should the properties be dynamic
     * @return whether the properties remain dynamic
     */
    private boolean loadProperties(boolean dynamic) {
        boolean reload = false;
        // The file is searched for only on the first call. Every later call rereads that same file
        // and counts as a reload.
        if (thePropertiesFile == null) {
            thePropertiesFile = getPropertiesFile();
            if (thePropertiesFile == null) {
                InputStream in = null;
                try {
                    in = Utils.getResourceAsStream(getPropertiesFileName());
                    try {
                        Properties properties = new Properties();
                        properties.load(in);
                        setProperties(properties);
                        // Properties read from a resource are never watched for changes, whatever
                        // was requested.
                        return false;
                    } catch (IOException ioex) {
                        LOG.warn("Unable to read properties {}", getPropertiesFileName(), ioex);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                } catch (APIException apix) {
                    // ignored
                }
            }
        } else {
            reload = true;
        }

        if (thePropertiesFile != null) {
            InputStream propsIn = null;
            try {
                Properties properties = new Properties();
                propsIn = new FileInputStream(thePropertiesFile);
                properties.load(propsIn);
                // The whole set is replaced, so keys removed from the file disappear and values
                // set through setProperty are lost. Readers keep seeing the old set until this
                // assignment.
                setProperties(properties);
                if (dynamic == true) {
                    theLastTimeModified = thePropertiesFile.lastModified();
                }

                logLoadedMessage(reload);
                return dynamic;
            } catch (IOException ioex) {
                LOG.warn("Unable to read properties file {}", thePropertiesFile, ioex);
                return false;
            } finally {
                IOUtils.closeQuietly(propsIn);
            }
        }

        // Neither file nor resource could be read. The empty set created by the superclass
        // constructor remains, and nothing is watched.
        return false;
    }

    /**
     * Return the property file.
     *
     * @return The file, or <code>null</code> if no file, or if file can't be read.
     */
    private File getPropertiesFile() {
        File file = null;
        String fileName = getPropertiesFileName();
        File dir = getPropertiesDirectory();

        // Search order: the configured directory, then the system class path, then the working
        // directory. An unreadable file in the directory falls through to the other two.
        if (dir != null) {
            file = new File(dir, fileName);
            if (file.canRead()) {
                return file;
            }
        }

        try {
            URL url = ClassLoader.getSystemResource(fileName);
            if (url != null) {
                // This only yields a File for file: URLs. A resource inside a jar makes the File
                // constructor throw, and the method returns null.
                file = new File(url.toURI());
            } else {
                file = new File(getPropertiesFileName());
            }

            if (file.canRead() == false) {
                return null;
            }

            return file;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Applies the same search as getPropertiesFile, but takes the full file name including its
     * extension.
     */
    public static boolean hasProperties(String fileName) {
        File dir = getPropertiesDirectory();

        if (dir != null) {
            File file = new File(dir, fileName);
            if (file.canRead()) {
                return true;
            }
        }

        try {
            URL url = ClassLoader.getSystemResource(fileName);

            File file;
            if (url != null) {
                file = new File(url.toURI());
            } else {
                file = new File(fileName);
            }

            if (file.canRead() == false) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Log a reload of the properties, or record the file on an initial load.
     * Subclasses can override.
     * @param reload if this is a reload not an initial load
     */
    protected void logLoadedMessage(boolean reload) {
        // Reloads are only logged. An initial load records its file instead.
        if (reload == true) {
            LOG.info("PROPERTIES_RELOADED", thePropertiesFile);
        } else {
            setLoadedPropertyFile(getPropertiesName(), thePropertiesFile);
        }
    }

    /**
     * Synchronized because the map is static and shared by all instances. A second load under the
     * same name replaces the file but keeps its original position.
     */
    private static synchronized void setLoadedPropertyFile(String propertiesName, File file) {
        theLoadedPropertyFiles.put(propertiesName, file);
    }
}
