/*
 * Loads "Mime.xml" and registers each extension-to-type mapping it lists on the server's MIME
 * config. If the file cannot be found, the message is logged at debug level and the MIME config is
 * left unchanged.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.mime.Mime;
import com.dortaria.diffusion.xmlproperties.mime.Mimes;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * "Mime.xml"-based configuration.
 *
 */
@Immutable
final class ApplyMimeConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = I18nLogger.getLogger(ApplyMimeConfiguration.class);

    @Override
    public void configure(final XmlConfigurationLoader loader, final ServerConfigImpl server) throws ConfigException {
        final Mimes xmlMimes;
        try {
            // A MissingResourceException here means the file is absent, so the method returns
            // without adding anything.
            xmlMimes = loader.create(Mimes.class, KnownConfigurationTypes.MIME, "Mime.xml");
        } catch (final MissingResourceException e) {
            this.log.debug(e.getMessage());
            return;
        }

        final MimesConfig mimes = server.getMimes();
        // Mappings are added in document order; what happens when an extension repeats is decided
        // by addMime.
        for (final Mime xmlMime : xmlMimes.getMimes()) {
            mimes.addMime(xmlMime.getExtension(), xmlMime.getType());
        }
    }
}
