/*
 * Loads the MIME XML and registers each extension-to-type pair on the server's MIME configuration
 * in document order. When the loader reports the resource as missing, the message is logged at
 * debug level and no mapping is added; an empty list likewise adds nothing.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.mime.Mime;
import com.dortaria.diffusion.xmlproperties.mime.Mimes;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configurator for mime configuration
 */
@Immutable
final class ApplyMimeConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = LoggerFactory.getLogger(ApplyMimeConfiguration.class);

    /** {@inheritDoc} */
    @Override
    public void configure(
            XmlConfigurationLoader loader,
            ServerConfigImpl server,
            BootstrapConfig bootstrapConfig
            ) throws ConfigException {
        final Mimes xmlMimes;
        try {
            xmlMimes = loader.create(
                    Mimes.class,
                    KnownConfigurationTypes.MIME,
                    "Mime.xml");
        } catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }
        
        final MimesConfig mimes = server.getMimes();
        
        for (final Mime xmlMime : xmlMimes.getMimes()) {
            // Entries are passed to addMime unchanged, with no check here for repeated extensions
            // or empty values.
            mimes.addMime(xmlMime.getExtension(), xmlMime.getType());
        }
    }
}
