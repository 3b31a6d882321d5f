/*
 * Builds an ordered list of HTTP aliases for one virtual host from XML alias files, and finds the
 * first alias that matches a request path. The constructor loads the host's own alias file, then a
 * second file if a system property names one, so the host's entries come first. Entries with a bad
 * pattern or a missing destination are logged and skipped. The add and remove methods change the
 * same list later.
 */
package com.dortaria.diffusion.webserver.services.fileservice.aliases;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.aliases.Alias;
import com.dortaria.diffusion.xmlproperties.aliases.Aliases;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Processor for HTTP aliases.
 */
public final class HTTPAliasProcessor {
    
    private static final Logger LOG = I18nLogger.getLogger(HTTPAliasProcessor.class);
    
    private final VirtualHost theVirtualHost;
    /**
     * getAlias returns the first entry whose pattern is found in the request, so earlier entries
     * shadow later ones.
     */
    private final List<HTTPAlias> theAliasEntries = new ArrayList<>();
    
    private static final String ECLIPSE_PROPERTY_KEY = "diffusion.aliases";
    
    /**
     * Configure the HTTP aliases.
     *  
     * @param loader file loader.
     * @param virtualHost virtual host application context.
     */
    public HTTPAliasProcessor(XmlConfigurationLoader loader, VirtualHost virtualHost) {
        theVirtualHost = virtualHost;
        
        // theVirtualHost must already be set, because load reads its document root and name.
        load(loader, virtualHost.getAliasFile());
        
        // Additional aliases file named by a system property
        final String eclipseProperty = ConfigurationUtils.getSystemProperty(ECLIPSE_PROPERTY_KEY);
        if (eclipseProperty != null) {
            load(loader, eclipseProperty);
        }
    }
    
    /**
     * Load the provided XML properties file.
     * 
     * @param loader file loader.
     * @param fileName aliases XML file.
     */
    private void load(XmlConfigurationLoader loader, String fileName) {
        if (fileName == null) {
            // A host with no alias file, or an unset property, adds no entries.
            return;
        }
        
        final File aliasesFile = new File(fileName);
        
        final Aliases aliases; 
        try {
            aliases = loader.create(
                Aliases.class, 
                KnownConfigurationTypes.ALIASES, 
                aliasesFile);
        } catch (MissingResourceException e) {
            // A missing file is logged only at debug level, and any other configuration failure as
            // a warning. In both cases this file adds nothing and the processor still works.
            LOG.debug("WEBSERVER_ALIASES_UNABLE_TO_READ", aliasesFile);
            return;
        } catch (ConfigException e) {
            LOG.warn("WEBSERVER_ALIASES_UNABLE_TO_READ", aliasesFile, e);
            return;
        }
        
        // HTTPAlias resolves destinations that begin with "." against this root.
        final String virtualDirectory = theVirtualHost.getDocumentRoot();
        for (final Alias alias : aliases.getAlias()) {
            try {
                final HTTPAlias entry = new HTTPAlias(alias.getSource(),
                                                      alias.getDestination(),
                                                      virtualDirectory);
                theAliasEntries.add(entry);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("VirtualHost: [{}] Added alias {} : {} to the alias map",
                              new Object[] {theVirtualHost.getName(), alias.getSource(), alias.getDestination()});
                }
            } catch (DiffusionException ex) {
                // One bad entry does not stop the loop, so the rest of the file still loads.
                if (LOG.isWarnEnabled()) {
                    LOG.warn("WEBSERVER_ALIASES_UNABLE_TO_PROCESS_ENTRY", aliasesFile, ex.getMessage());
                }
            }
        }
    }

    /**
     * @param request HTTP request
     * @return Alias entry that matches the request, or null
     */
    public HTTPAlias getAlias(String request) {
        // Example: with "^/docs" before "^/docs/api", the request "/docs/api/x" gets the first
        // alias.
        for (final HTTPAlias entry: theAliasEntries) {
            if (entry.matches(request)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Add a new alias entry.
     *
     * @param alias to add
     */
    public void addAlias(HTTPAlias alias) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Adding alias {}", alias);
        }

        // It is appended, so it applies only to requests that no earlier alias matches.
        theAliasEntries.add(alias);
    }

    /**
     * Remove an alias.
     *
     * @param alias to remove
     */
    public void removeAlias(HTTPAlias alias) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Removing alias {}", alias);
        }

        // HTTPAlias does not override equals, so only this instance is removed. A new alias with
        // the same pattern removes nothing.
        theAliasEntries.remove(alias);
    }
}
