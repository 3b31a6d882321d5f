/*
 * Describes one virtual host: four identity values fixed at construction, changeable page, serving
 * and debug settings, an owned cache configuration and realms keyed by name. Setters and realm
 * changes call failIfLocked first. setLocked pushes the same lock state down to the cache and to
 * each realm, so the whole subtree locks and unlocks together. Realms are created only in
 * addRealm, which is why setLocked can cast each map value to VirtualHostRealmConfigImpl.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of a virtual host.
 *
 */
public final class VirtualHostConfigImpl extends ConfigImpl implements
    VirtualHostConfig {

    private final String theName;
    private final String theHost;
    private final String theDocumentRoot;
    private final String theHomePage;
    private String theErrorPage;
    private boolean thisIsStatic;
    private boolean thisMinifies;
    private int theCompressionThreshold;
    private String theAliasFile;
    /**
     * The cache is created by this object and never replaced, so getCache always returns the same
     * instance, whose lock state follows this host's.
     */
    private final VirtualHostCacheConfigImpl theCache;
    private boolean thisIsDebug;
    /**
     * The LinkedHashMap keeps realms in the order they were added, and getRealms returns them in
     * that order.
     */
    private final Map<String, VirtualHostRealmConfig> theRealms;

    /**
     * Constructor.
     *
     * @param name the name of the virtual host
     * @param host the host name
     * @param documentRoot the path for the document root
     * @param homePage the path of the home page
     * @throws ConfigException if the virtual host is not valid
     */
    public VirtualHostConfigImpl(
        String name,
        String host,
        String documentRoot,
        String homePage) throws ConfigException {

        // Optional settings start unset or off, and the compression threshold starts at 512.
        theErrorPage = null;

        thisIsStatic = false;
        thisMinifies = false;
        theCompressionThreshold = 512;

        theAliasFile = null;

        theCache = new VirtualHostCacheConfigImpl();

        thisIsDebug = false;

        theRealms = new LinkedHashMap<>();

        // The four required values are checked last. If any checkAndTrim call throws, construction
        // fails and no object is returned.
        theName = checkAndTrim("Virtual Host name", name);
        theHost = checkAndTrim("Virtual Host host", host);
        theDocumentRoot = checkAndTrim("Virtual Host document root", documentRoot);
        theHomePage = checkAndTrim("Virtual Host home page", homePage);
    }

    @Override
    public void setLocked(boolean locked) {
        // The host's own lock flag is set first, then the cache and every realm receive the same
        // value.
        super.setLocked(locked);

        // Propagate lock status
        theCache.setLocked(locked);

        for (VirtualHostRealmConfig realm : theRealms.values()) {
            ((VirtualHostRealmConfigImpl) realm).setLocked(locked);
        }
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getHost() {
        return theHost;
    }

    @Override
    public String getDocumentRoot() {
        return theDocumentRoot;
    }

    @Override
    public String getHomePage() {
        return theHomePage;
    }

    @Override
    public void setErrorPage(String errorPage) throws ConfigException {
        failIfLocked();
        theErrorPage = errorPage;
    }

    @Override
    public String getErrorPage() {
        return theErrorPage;
    }

    @Override
    public void setStatic(boolean isStatic) throws ConfigException {
        failIfLocked();
        thisIsStatic = isStatic;
    }

    @Override
    public boolean isStatic() {
        return thisIsStatic;
    }

    @Override
    public void setMinify(boolean minify) throws ConfigException {
        failIfLocked();
        thisMinifies = minify;
    }

    @Override
    public boolean isMinify() {
        return thisMinifies;
    }

    @Override
    public void setCompressionThreshold(int threshold) throws ConfigException {
        failIfLocked();

        // Unlike the cache limits, the lower bound here is 1, so a threshold of 0 is out of range.
        theCompressionThreshold = checkRange(
            "Virtual Host compression threshold",
            threshold,
            1,
            Integer.MAX_VALUE);
    }

    @Override
    public int getCompressionThreshold() {
        return theCompressionThreshold;
    }

    @Override
    public void setAliasFile(String aliasFile) throws ConfigException {
        failIfLocked();
        theAliasFile = aliasFile;
    }

    @Override
    public String getAliasFile() {
        return theAliasFile;
    }

    @Override
    public VirtualHostCacheConfig getCache() {
        return theCache;
    }

    @Override
    public List<VirtualHostRealmConfig> getRealms() {
        return new ArrayList<>(theRealms.values());
    }

    @Override
    public VirtualHostRealmConfig getRealm(String name) {
        // Looks up by the exact key and returns null when no realm is stored under it.
        return theRealms.get(name);
    }

    @Override
    public VirtualHostRealmConfig addRealm(String name, String path)
        throws ConfigException {

        failIfLocked();

        // The duplicate check and the map key both use the value returned by checkAndTrim, not the
        // raw name, while the error message quotes the name as passed.
        String realmName = checkAndTrim("Virtual Host Realm name", name);

        if (theRealms.containsKey(realmName)) {
            throw new ConfigException(
                "Virtual Host Realm " + name + " is already defined");
        }

        // The realm constructor checks the name and path itself. If it throws, nothing is put in
        // the map.
        VirtualHostRealmConfig realm =
            new VirtualHostRealmConfigImpl(realmName, path);

        theRealms.put(realmName, realm);

        return realm;
    }

    @Override
    public VirtualHostRealmConfig removeRealm(String name)
        throws ConfigException {

        failIfLocked();

        // Returns the removed realm, or null if none was stored under that exact name.
        return theRealms.remove(name);
    }

    @Override
    public void setDebug(boolean debug) throws ConfigException {
        failIfLocked();
        thisIsDebug = debug;
    }

    @Override
    public boolean isDebug() {
        return thisIsDebug;
    }
}
