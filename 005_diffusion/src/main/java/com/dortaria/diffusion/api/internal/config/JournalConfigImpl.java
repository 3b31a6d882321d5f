package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.JournalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Configuration of the action journal.
 */
public final class JournalConfigImpl extends ConfigImpl implements JournalConfig {

    private boolean thisIsEnabled;
    private String theConfigDirectory = DEFAULT_CONFIG_DIRECTORY;
    private String theConfigFile = DEFAULT_CONFIG_FILE;
    /**
     * As for the journal's own configuration, "$none" means that no session
     * properties are journalled.
     */
    private List<String> theSessionProperties = Collections.singletonList("$none");

    @Override
    public void setEnabled(boolean enabled) throws ConfigException {
        failIfLocked();
        thisIsEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return thisIsEnabled;
    }

    @Override
    public void setConfigDirectory(String configDirectory) throws ConfigException {
        failIfLocked();
        theConfigDirectory = ConfigImpl.checkAndTrim("Config directory", configDirectory);
    }

    @Override
    public String getConfigDirectory() {
        return theConfigDirectory;
    }

    @Override
    public void setConfigFile(String configFile) throws ConfigException {
        failIfLocked();
        theConfigFile = ConfigImpl.checkAndTrim("Config file", configFile);
    }

    @Override
    public String getConfigFile() {
        return theConfigFile;
    }

    @Override
    public void setSessionProperties(List<String> sessionProperties) throws ConfigException {
        failIfLocked();
        theSessionProperties = Collections.unmodifiableList(new ArrayList<>(sessionProperties));
    }

    /**
     * Sets the session properties from a comma separated list.
     *
     * @param sessionProperties the session properties, such as "$Principal,$Country"
     * @throws ConfigException if the configuration is locked
     */
    public void setSessionProperties(String sessionProperties) throws ConfigException {
        setSessionProperties(Arrays.asList(sessionProperties.split(",")));
    }

    @Override
    public List<String> getSessionProperties() {
        return theSessionProperties;
    }
}
