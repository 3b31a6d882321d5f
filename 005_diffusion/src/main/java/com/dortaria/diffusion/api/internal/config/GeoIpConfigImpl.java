/*
 * Holds whether GeoIP lookup is enabled and which database file it reads. Both setters call
 * failIfLocked first, and the file name is stored trimmed.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.GeoIpConfig;

/**
* Configuration items relating to GeoIP lookup.
*/
public final class GeoIpConfigImpl extends ConfigImpl implements GeoIpConfig {

    /**
     * Relative path, used until setFileName replaces it.
     */
    static final String DEFAULT_FILENAME = "data/GeoLite2-City.mmdb";

    private String theFileName = DEFAULT_FILENAME;
    /**
     * Enabled by default until setEnabled(false) is called.
     */
    private boolean thisIsEnabled = true;

    @Override
    public void setEnabled(boolean isEnabled) throws ConfigException {
        failIfLocked();
        this.thisIsEnabled = isEnabled;
    }

    @Override
    public boolean isEnabled() {
        return thisIsEnabled;
    }

    @Override
    public void setFileName(String fileName) throws ConfigException {
        failIfLocked();
        this.theFileName = ConfigImpl.checkAndTrim("File name", fileName);
    }

    @Override
    public String getFileName() {
        return theFileName;
    }
}
