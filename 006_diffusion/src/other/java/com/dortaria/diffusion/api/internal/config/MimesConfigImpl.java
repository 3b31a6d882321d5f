package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MimeConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link MimesConfig}.
 * 
 */
public class MimesConfigImpl extends ConfigImpl implements MimesConfig {

    /** Static class logger. */
    private static final Logger LOG = LoggerFactory.getLogger(MimesConfigImpl.class);

    /** The containing server configuration. */
    private final ServerConfigImpl theServer;

    /** The collection of mime definitions. */
    private final Map<String, MimeConfig> theMimes;

    /**
     * Construct a new container for the MIME type configuration.
     * 
     * @param server the containing server configuration
     */
    public MimesConfigImpl(ServerConfigImpl server) {
        theServer = server;
        // The map keeps insertion order. Re-adding an extension replaces its entry but keeps its
        // original position, as LinkedHashMap does on re-insertion.
        theMimes = new LinkedHashMap<String, MimeConfig>();
    }

    /**
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl
     *      #setLocked(boolean)
     */
    /** {@inheritDoc} */
    @Override
    public void setLocked(boolean locked) {
        // Locking cascades to current entries only. A MimeConfig replaced by addMime is no longer
        // in the map and is not locked with it.
        super.setLocked(locked);

        // Lock/unlock all of the mime types
        for (MimeConfig mime : theMimes.values()) {
            ((MimeConfigImpl) mime).setLocked(locked);
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.MimesConfig#getServer()
     */
    /** {@inheritDoc} */
    @Override
    public ServerConfig getServer() {
        return theServer;
    }

    /**
     * @see com.dortaria.diffusion.api.config.MimesConfig#getMimes()
     */
    /** {@inheritDoc} */
    @Override
    public List<MimeConfig> getMimes() {
        return new ArrayList<MimeConfig>(theMimes.values());
    }

    /**
     * @see com.dortaria.diffusion.api.config.MimesConfig#getMime(java.lang.String)
     */
    /** {@inheritDoc} */
    @Override
    public MimeConfig getMime(String extension) {
        return theMimes.get(extension);
    }

    /**
     * @see com.dortaria.diffusion.api.config.MimesConfig#addMime(java.lang.String, java.lang.String)
     */
    /** {@inheritDoc} */
    @Override
    public MimeConfig addMime(String extension, String type) throws ConfigException {
        failIfLocked();
        // Both arguments are required here, even though MimeConfigImpl itself would fall back to a
        // default type for null.
        if (extension == null) {
            throw new ConfigException("Null extension for mime");
        }

        if (type == null) {
            throw new ConfigException("Null type for mime");
        }

        // An existing extension is not an error. A warning is logged, and the mapping is replaced
        // below. Extensions are used as given, without trimming.
        MimeConfig mime = theMimes.get(extension);
        if (mime != null) {
            // This guard skips the I18nUtils message lookup when warnings are disabled.
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("API_CONFIG_MIME_EXTENSION_ALREADY_MAPPED"),
                    extension, mime.getType(), type);
            }
        }

        mime = new MimeConfigImpl(this, extension, type);
        theMimes.put(extension, mime);

        return mime;
    }

    /**
     * Clear the collection of configured mime types.
     */
    public void clear() {
        // Only the map is emptied. MimeConfig objects already handed out keep their parent
        // reference.
        theMimes.clear();
    }
}
