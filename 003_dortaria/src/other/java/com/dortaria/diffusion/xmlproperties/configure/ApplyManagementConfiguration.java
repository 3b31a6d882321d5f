/*
 * Loads the management XML and copies its settings onto the server's existing management
 * configuration: enabled flag, host, registry and connection ports, and whether topics are
 * registered, each only when present so omitted values keep their current setting. Every JMX user
 * element is then added as a named user with an optional password and read-only flag. When the
 * loader reports the resource as missing, the message is logged at debug level and the management
 * configuration is left untouched.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.ManagementUserConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.management.JmxUser;
import com.dortaria.diffusion.xmlproperties.management.Management;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configurator for management configuration
 */
@Immutable
final class ApplyManagementConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = LoggerFactory.getLogger(ApplyManagementConfiguration.class);

    /** {@inheritDoc} */
    @Override
    public void configure(
            XmlConfigurationLoader loader,
            ServerConfigImpl server,
            BootstrapConfig bootstrapConfig
            ) throws ConfigException {
        final Management managementElement;
        try {
            managementElement = loader.create(
                    Management.class,
                KnownConfigurationTypes.MANAGEMENT,
                    "Management.xml");
        } catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }
        
        // The management config is taken from the server rather than created, so values set here
        // are written over whatever it already holds.
        final ManagementConfig config = server.getManagement();
        
        // Values
        final Boolean isEnabled = managementElement.isEnabled();
        if (isEnabled != null) {
            config.setEnabled(isEnabled);
        }
        
        final String host = managementElement.getHost();
        if (host != null) {
            config.setHost(host);
        }
        
        final Integer regsitryPort = managementElement.getRegistryPort();
        if (regsitryPort != null) {
            config.setRegistryPort(regsitryPort);
        }
        
        final Integer connectionPort = managementElement.getConnectionPort();
        if (connectionPort != null) {
            config.setConnectionPort(connectionPort);
        }

        final Boolean isRegisterTopics =
            managementElement.isRegisterTopics();
        if (isRegisterTopics != null) {
            config.setRegisterTopics(isRegisterTopics);
        }
        
        // Repeating elements
        for (final JmxUser user : managementElement.getUsers().getUsers()) {
            // Users are added in document order after the scalar values; a ConfigException from
            // any user ends configuration and propagates, while users added before it stay in
            // place.
            configureUser(config, user);
        }
    }
    
    /**
     * Creates the user by name first, then sets password and read-only only when given, so a user
     * element with neither keeps the defaults of the new user config.
     */
    private void configureUser(
            final ManagementConfig config,
            final JmxUser user
            ) throws ConfigException {
        final ManagementUserConfig userConfig = config.addUser(user.getName());
        
        final String password = user.getPassword();
        if (password != null) {
            userConfig.setPassword(password);
        }
        
        final Boolean readOnly = user.isReadOnly();
        if (readOnly != null) {
            userConfig.setReadOnly(readOnly);
        }
    }
}
