package com.dortaria.diffusion.webserver.services.fileservice.aliases;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;
import com.dortaria.diffusion.xmlproperties.aliases.Alias;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTPAliasProcessor is responsible for processing aliases for a VirtualHost.
 * If the VirtualHost's alias file can be read then aliases contained in that
 * file will be used for that VirtualHost.
 */
public final class HTTPAliasProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(HTTPAliasProcessor.class);
    /** The VirtualHost instance that this alias processor services.*/
    private final VirtualHost theVirtualHost;
    /** The list of aliases, HTTPAlias instances.*/
    private Vector<HTTPAlias> theAliasEntries;
    /** System property naming an additional aliases file to load.*/
    private static final String ECLIPSE_PROPERTY_KEY = "diffusion.aliases";

    /**
     * Constructor.
     *
     * @param virtualHost
     *            the VirtualHost instance that this alias processor services.
     */
    public HTTPAliasProcessor(VirtualHost virtualHost) {
        // Insertion order is the order in which getAlias tries the entries.
        theAliasEntries = new Vector<HTTPAlias>();
        theVirtualHost = virtualHost;
        // The virtual host's own file is loaded first, so its entries are tried before those from
        // the file named by the system property.
        load(virtualHost.getAliasFile());
        if (System.getProperty(ECLIPSE_PROPERTY_KEY) != null) {
            load(System.getProperty(ECLIPSE_PROPERTY_KEY));
        }
    }

    /**
     * Load the specified file into the HTTPAliasProcessor, loading is ignored
     * if the file cannot be read.
     *
     * @param fileName
     *            the fully qualified path and the aliases file.
     */
    private void load(String fileName) {
        // With no file name, or a file that cannot be read, nothing is added and no error is
        // raised.
        if (fileName == null) {
            return;
        }
        final File aliasesFile = new File(fileName);
        final String virtualDirectory = theVirtualHost.getDocumentRoot();
        if (aliasesFile.canRead()) {
            final HTTPAliases httpAliases = new HTTPAliases(aliasesFile);
            final List<Alias> aliases = httpAliases.getAliases();
            for (Alias alias : aliases) {
                try {
                    // A bad pattern or a missing destination fails only this entry. It is logged
                    // below and the remaining entries still load.
                    final HTTPAlias entry = new HTTPAlias(alias.getSource(), alias.getDestination(), virtualDirectory);
                    theAliasEntries.add(entry);
                    if (LOG.isDebugEnabled()) {
                        StringBuilder builder = new StringBuilder("VirtualHost: [");
                        builder.append(theVirtualHost.getName());
                        builder.append("] Added alias ");
                        builder.append(alias.getSource());
                        builder.append(" : ");
                        builder.append(alias.getDestination());
                        builder.append(" to the alias map");
                        LOG.debug(builder.toString());
                    }
                } catch (DiffusionException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("WEBSERVER_ALIASES_UNABLE_TO_PROCESS_ENTRY"), aliasesFile, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Given the incomming request perform pattern matching on the loaded aliases.
     *
     * @param path
     *          the input path/request.
     * @return HTTPAlias if there is a match otherwise null.
     */
    public HTTPAlias getAlias(String path) {
        // The first match in list order wins, so a broad pattern listed early hides later,
        // narrower ones.
        for (HTTPAlias entry : theAliasEntries) {
            if (entry.matches(path)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Add an alias to the existing set of aliases.
     * This will not be persisted to disk.
     *
     * @param alias the alias to add.
     */
    public void addAlias(HTTPAlias alias) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Adding alias {}", alias);
        }
        // Appended at the end, so it is tried after all aliases loaded from files.
        theAliasEntries.add(alias);
    }

    /**
     * Remove an alias from the existing set of aliases.
     *
     * This will not be persisted to disk.
     * @param alias the alias to remove.
     */
    public void removeAlias(HTTPAlias alias) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Removing alias {}", alias);
        }
        // HTTPAlias does not override equals, so only the very same instance is removed.
        theAliasEntries.remove(alias);
    }

}
