package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.Impact;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAliasProcessor;

/**
 * Interface to an Web Server Virtual host
 *
 * @see HTTPVirtualHost in the config package.
 */
public interface HTTPVirtualHost
{
    /**
     * Returns the name of the host.
     *
     * Strictly this is a virtual host name as the web server may use the same
     * name for two "hosts" (depending on header information) and as such
     * the host name is actually "name@host".
     *
     * @return the name of the host.
     */
    @Description("the virtual host name")
    String getName();

    /**
     * Returns the name of the web server associated with this virtual host.
     *
     * @return the name of the web server associated with this virtual host.
     */
    @Description("the web server name")
    String getWebServerName();

    /**
     * Returns the name of the file service associated with this virtual host.
     *
     * @return the name of the file service associated with this virtual host.
     */
    @Description("the file service name")
    String getFileServiceName();

    /**
     * Returns the host that this virtual host represents.
     *
     * Note that if the returns <code>null</code> or <i>*</i> then this host belongs to
     * all hosts.
     *
     * @return the host that this virtual host represents.
     */
    @Description("the host name")
    String getHost();

    /**
     * Returns the document root for the host. If the root is not an absolute path name it is resolved relative
     * to the home directory for the web server this host is associated with.
     *
     * @return the document root for the host.
     */
    @Description("the document root directory")
    String getDocumentRoot();

    /**
     * Returns the home page file name for the host.
     *
     * @return the home page file name for the host.
     */
    @Description("the home-page file name")
    String getHomePage();

    /**
     * Returns the error page file name for the host.
     *
     * @return the error page file name for the host.
     */
    @Description("the error-page file name")
    String getErrorPage();

    /**
     * Returns the alias file name for the host.
     *
     * @return the alias file name for the host.
     */
    @Description("the alias file name")
    String getAliasFile();

    /**
     * Returns the alias processor object for the host.
     *
     * @return the alias processor object for the host.
     */
    @Description("the alias processor object")
    HTTPAliasProcessor getAliasProcessor();

    /**
     * Returns <code>true</code> if debugging is set for the host.
     *
     * @return <code>true</code> if debugging is set for the host.
     */
    @Description("true if debug is set")
    boolean isDebug();

    /**
     * Returns true if the minify property is set for the host.
     *
     * @return true if the minify property is set.
     */
    @Description("true if the minify property is set")
    boolean isMinify();

    /**
     * Returns true if the file cache is static.
     *
     * Files will only be updated into the cache if the file on the server is newer than the file in
     * the cache and the document root isn't playback style.
     *
     * @return true if the cache is static.
     */
    @Description("true if static")
    boolean isStatic();

    /**
     * Returns the compression threshold that is used to decide to cache a file.
     *
     * If set the compression threshold is bytes of the uncompressed file size if it should be compressed in the
     * cache.
     *
     * @return the compression threshold that is used to decide to cache a file.
     */
    @Description("the compression threshold")
    int getCompressionThreshold();

    /**
     * Returns the HTTP cache.
     *
     * If no cache has been set up for this service the method will return null.
     *
     * @return the HTTP cache.
     */
    @Description("the HTTP cache")
    HTTPCache getCache();

    /**
     * Stops the virtual host from processing any HTTP requests.
     */
    @Description("Stops the virtual host from processing requests")
    @Impact(1)
    void stopService(); 
    
    /**
     * Restart a previously stopped virtual host
     */
    @Description("Restart a previously stopped virtual host")
    @Impact(1)
    void startService(); 
    
    /** Returns the number of HTTP requests actioned by this VirtualHost since the service was started  */
    @Description("number of requests actioned since service was started")
    int getNumberOfRequests();
}
