package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link VirtualHostConfig} represents a virtual host entry that is configured within diffusion. It is used to associate the details of a virtual host with a diffusion server deployment.
 */
public interface VirtualHostConfig extends Config {
    
    /**
     * Returns the file service the virtual host belongs to.
     * 
     * @return the file service
     */
    @Deprecated
    public FileServiceConfig getFileService();
    
    /**
     * Gets the virtual host name which is used by clients to identify the virtual host to selecting the virtual host rules.
     * 
     * @return the virtual host name
     */
    public String getName();
    
    /**
     * Gets the host name for the virtual host which is used by clients to identify the virtual host.
     * 
     * @return the virtual host name
     */
    public String getHost();
    
    /**
     * Gets the base location where the contents of the virtual host are to be stored within the deployment area. Any supplied paths are treated as absolute file paths unless the path
     * begins with a forward &quot;/&quot;, in which case the path will be relative to the diffusion server installation directory.
     * 
     * @return the document root
     */
    public String getDocumentRoot();
    
    /**
     * Gets the home page to be served for the virtual host. All home page URI(s) must be relative to the document root supplied in this file.
     * 
     * @return the home page
     */
    public String getHomePage();
    
    /**
     * Sets the error page to be served for the virtual host. All error page URI(s) must be relative to the document root supplied in this file.
     * 
     * @param errorPage the error page
     * 
     * @throws ConfigException
     */
    public void setErrorPage(String errorPage) throws ConfigException;
    
    /**
     * Returns the error page to be served for the virtual host. All error page URI(s) must be relative to the document root supplied in this file.
     * 
     * @return the error page
     */
    public String getErrorPage();
    
    /**
     * Sets whether all content in this virtual host is static. If set, this virtual host does not restrict the virtual host files to those overridden or added to the replicated files.
     * In particular, if the content is classified as static content then the replicated virtual hosting files are ignored. This tells Diffusion to ignore any changes that may be received
     * at this virtual host, preserving the possibility of cacheing.
     * <p>
     * In a server which is replicating its data from another server, any data deployed locally to this virtual host will be preserved if this option is set.
     * 
     * @param isStatic true if all content in this virtual host is static
     * 
     * @throws ConfigException
     */
    public void setStatic(boolean isStatic) throws ConfigException;
    
    /**
     * @return true if all content in this virtual host is static
     */
    public boolean isStatic();
    
    /**
     * Sets whether the minification processor is active. If set, a compressed version of each javascript and css file is generated when a file is requested.
     * 
     * @param minify true if minification is active
     * 
     * @throws ConfigException
     */
    public void setMinify(boolean minify) throws ConfigException;
    
    /**
     * Returns whether the minification processor is active. If set, a compressed version of each javascript and css file is generated when a file is requested.
     * 
     * @return true if minification is active
     */
    public boolean isMinify();
    
    /**
     * Sets the maximum file size (in bytes) that the gzip compression processor will encode. Files above this size will not be sent compressed. Use of compression is determined through content negotiation.
     * 
     * @param compressionThreshold the compression threshold
     * 
     * @throws ConfigException
     */
    public void setCompressionThreshold(int compressionThreshold) throws ConfigException;
    
    /**
     * Returns the maximum file size (in bytes) that the gzip compression processor will encode. Files above this size will not be sent compressed. Use of compression is determined through content negotiation.
     * 
     * @return the compression threshold
     */
    public int getCompressionThreshold();
    
    /**
     * Sets the location of the alias file specified for the virtual host. This file contains a set of aliases that map requests made with a particular source URI to a target URI. Anything supplied as a target URI is assumed to be relative the virtual host or the virtual hosting document root.
     * Any supplied paths are treated as absolute file paths unless the path begins with a forward &quot;/&quot;, in which case the path will be relative to the diffusion server installation directory.  
     * 
     * @param aliasFile the alias file
     * 
     * @throws ConfigException
     */
    public void setAliasFile(String aliasFile) throws ConfigException;
    
    /**
     * Returns the location of the alias file specified for the virtual host.
     * 
     * @return the alias file
     */
    public String getAliasFile();
    
    /**
     * Returns the virtual host cache configuration tree.
     * 
     * @return the cache configuration tree
     */
    public VirtualHostCacheConfig getCache();
    
    /**
     * Returns a list of virtual host realm entries.
     * 
     * @return the list of realm entries
     */
    public List<VirtualHostRealmConfig> getRealms();
    
    /**
     * Returns a virtual host realm entry.
     * 
     * @param name the realm name
     * 
     * @return the realm entry
     */
    public VirtualHostRealmConfig getRealm(String name);
    
    /**
     * Returns a virtual host realm entry with the path used by the realm to hold protected resources.
     * 
     * @param name the realm name
     * @param path the realm path
     * 
     * @return the realm entry
     * 
     * @throws ConfigException
     */
    public VirtualHostRealmConfig addRealm(String name, String path) throws ConfigException;
    
    /**
     * Removes a virtual host realm entry.
     * 
     * @param name the realm name
     * 
     * @return the removed realm entry
     * 
     * @throws ConfigException
     */
    public VirtualHostRealmConfig removeRealm(String name) throws ConfigException;
    
    /**
     * Sets the diagnostic debugging of the virtual host.
     * 
     * @param debug the diagnostic debugging enabled
     * 
     * @throws ConfigException
     */
    public void setDebug(boolean debug) throws ConfigException;
    
    /**
     * Returns the diagnostic debugging of the virtual host.
     * 
     * @return the diagnostic debugging enabled
     */
    public boolean isDebug();
    
}
