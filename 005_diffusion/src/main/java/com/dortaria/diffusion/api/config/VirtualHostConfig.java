package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Virtual host configuration.
 * 
 */
public interface VirtualHostConfig extends Config
{
    /**
     * @return the name of the virtual host.
     */
    public String getName();

    /**
     * @return the host name.
     */
    public String getHost();

    /**
     * @return the document root.
     */
    public String getDocumentRoot();

    /**
     * @return the home page.
     */
    public String getHomePage();

    /**
     * @param page
     *            the error page to use.
     * @throws ConfigException If invalid
     */
    public void setErrorPage(String page) throws ConfigException;

    /**
     * @return the error page to use.
     */
    public String getErrorPage();

    /**
     * @param staticEnabled
     *            indicates whether or not static resources should be served from
     *            an internal cache, it false files will be read directly from
     *            disk.
     * @throws ConfigException
     *             If invalid
     */
    public void setStatic(boolean staticEnabled) throws ConfigException;

    /**
     * @return indicates whether or not static resources should be served from
     *         an internal cache, it false files will be read directly from
     *         disk.
     */
    public boolean isStatic();

    /**
     * @param minify
     *            whether to minify static resources (remove whitespace and
     *            comments).
     * @throws ConfigException
     *             If invalid
     */
    public void setMinify(boolean minify) throws ConfigException;

    /**
     * @return {@code true} iff static resources should be minified (remove
     *         whitespace and comments).
     */
    public boolean isMinify();

    /**
     * @param threshold
     *            the threshold (in bytes) below which data should not be
     *            compressed. A negative value will disable compression.
     * @throws ConfigException
     *             If invalid
     */
    public void setCompressionThreshold(int threshold) throws ConfigException;

    /**
     * @return the threshold (in bytes) below which data should not be
     *         compressed. A negative value will disable compression.
     */
    public int getCompressionThreshold();

    /**
     * @param file
     *            the alias file to use.
     * @throws ConfigException
     *             If invalid
     */
    public void setAliasFile(String file) throws ConfigException;

    /**
     * @return the alias file to use.
     */
    public String getAliasFile();

    /**
     * @return the cache configuration.
     */
    public VirtualHostCacheConfig getCache();

    /**
     * @return realm configurations.
     */
    public List<VirtualHostRealmConfig> getRealms();

    /**
     * @param name
     *            the name of the realm to retrieve.
     * @return the realm configuration of the specified name.
     */
    public VirtualHostRealmConfig getRealm(String name);

    /**
     * @param name
     *            Add a new realm
     * @param file
     *            with the specified name and file
     * @return the realm configuration that has been added
     * @throws ConfigException If supplied element or file name is invalid.
     */
    public VirtualHostRealmConfig addRealm(String name, String file) throws ConfigException;

    /**
     * @param name
     *            of the realm to remove
     * @return the realm configuration.
     * @throws ConfigException
     *             If invalid
     */
    public VirtualHostRealmConfig removeRealm(String name) throws ConfigException;

    /**
     * Enables/Disables Virtual Host Debug.
     * 
     * @param debug
     *            Enable Virtual Host Debugging
     * @throws ConfigException
     *             if invalid
     */
    public void setDebug(boolean debug) throws ConfigException;

    /**
     * @return enabled status of Virtual Host Debugging.
     */
    public boolean isDebug();
}
