/*
 * Reads the management XML definition and copies each value it sets onto the server's management
 * config, leaving every value absent from the XML as it was. If the resource cannot be found, the
 * loader's message is logged at debug level and no change is made. The keystore file and password
 * are only applied when a keystore element is present.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.management.KeyStoreDefinition;
import com.dortaria.diffusion.xmlproperties.management.Management;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * "Management.xml"-based configuration.
 *
 */
@Immutable
final class ApplyManagementConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = I18nLogger.getLogger(ApplyManagementConfiguration.class);

    @Override
    public void configure(final XmlConfigurationLoader loader, final ServerConfigImpl server) throws ConfigException {
        final Management xmlConfig;
        try {
            // The loader binds "Management.xml" to the Management type using the MANAGEMENT
            // schema; a MissingResourceException means the file is absent, which is treated as
            // "nothing to configure" rather than as an error.
            xmlConfig = loader.create(Management.class, KnownConfigurationTypes.MANAGEMENT, "Management.xml");
        } catch (final MissingResourceException e) {
            this.log.debug(e.getMessage());
            return;
        }

        final ManagementConfig config = server.getManagement();

        // Every XML field is a nullable wrapper or reference; null means the element was omitted,
        // so the current setting is kept instead of being overwritten.
        final Boolean isEnabled = xmlConfig.isEnabled();
        if (isEnabled != null) {
            config.setEnabled(isEnabled);
        }
        final String host = xmlConfig.getHost();
        if (host != null) {
            config.setHost(host);
        }
        final Integer registryPort = xmlConfig.getRegistryPort();
        if (registryPort != null) {
            config.setRegistryPort(registryPort);
        }
        final Integer connectionPort = xmlConfig.getConnectionPort();
        if (connectionPort != null) {
            config.setConnectionPort(connectionPort);
        }
        final KeyStoreDefinition keyStoreDefinition = xmlConfig.getKeyStore();
        if (keyStoreDefinition != null) {
            // The keystore config is taken from the existing management config, so the XML file
            // and password are written into it in place.
            final KeyStoreConfig keystoreConfig = config.getKeystoreConfig();

            final String file = keyStoreDefinition.getFile();
            if (file != null) {
                keystoreConfig.setFile(file);
            }
            final String password = keyStoreDefinition.getPassword();
            if (password != null) {
                keystoreConfig.setPassword(password);
            }
        }
    }
}
