package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MimeConfig;
import com.dortaria.diffusion.api.config.MimesConfig;

/**
 * Implementation of {@link MimeConfig}.
 * 
 */
public final class MimeConfigImpl extends ConfigImpl implements MimeConfig {

    /** The parent mime configuration. */
    private final MimesConfigImpl theMimeTypes;

    /** The MIME type extension. */
    private final String theExtension;

    /** The MIME type. */
    private String theType = "unknown/unknown";

    /**
     * Construct a new mime type configuration.
     * 
     * @param mimeTypes the parent configuration
     * @param extension the MIME type extension
     * @param type the MIME type (may be <code>null</code>)
     */
    public MimeConfigImpl(MimesConfigImpl mimeTypes, String extension, String type) {
        // There is no lock check or validation here. addMime rejects a null extension and a null
        // type before constructing.
        theMimeTypes = mimeTypes;
        theExtension = extension;

        // A null type leaves the "unknown/unknown" default in place.
        if (type != null) {
            theType = type;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.MimeConfig#getMimes()
     */
    /** {@inheritDoc} */
    public MimesConfig getMimes() {
        return theMimeTypes;
    }

    /**
     * @see com.dortaria.diffusion.api.config.MimeConfig#getExtension()
     */
    /** {@inheritDoc} */
    @Override
    public String getExtension() {
        return theExtension;
    }

    /**
     * @see com.dortaria.diffusion.api.config.MimeConfig#setType(java.lang.String)
     */
    /** {@inheritDoc} */
    @Override
    public void setType(String type) throws ConfigException {
        failIfLocked();
        // Null is ignored rather than rejected. Together with the constructor, this means the type
        // is never null.
        if (type != null) {
            theType = type;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.MimeConfig#getType()
     */
    /** {@inheritDoc} */
    @Override
    public String getType() {
        return theType;
    }
}
