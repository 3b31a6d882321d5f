/*
 * Declares a view of one web-server virtual host: its names, host, document root, page and alias
 * files, flags, compression threshold and request count, plus two operations that stop and restart
 * its request handling. Every member carries a management @Description text, and only the two
 * operations also carry @Impact(1).
 */
package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.Impact;

/**
 * Represents a web-server's virtual host.
 */
public interface HTTPVirtualHost {
    @Description("the virtual host name")
    String getName();

    @Description("the web server name")
    String getWebServerName();

    @Description("the file service name")
    String getFileServiceName();

    @Description("the host name")
    String getHost();

    @Description("the document root directory")
    String getDocumentRoot();

    @Description("the home-page file name")
    String getHomePage();

    @Description("the error-page file name")
    String getErrorPage();

    @Description("the alias file name")
    String getAliasFile();

    @Description("true if debug is set")
    boolean isDebug();

    @Description("true if the minify property is set")
    boolean isMinify();

    @Description("true if static")
    boolean isStatic();

    @Description("the compression threshold")
    int getCompressionThreshold();

    @Description("Stops the virtual host from processing requests")
    @Impact(1)
    void stopService();

    @Description("Restart a previously stopped virtual host")
    @Impact(1)
    void startService();

    /**
     * The count is an int, so its range ends at Integer.MAX_VALUE.
     */
    @Description("number of requests actioned since service was started")
    int getNumberOfRequests();
}
