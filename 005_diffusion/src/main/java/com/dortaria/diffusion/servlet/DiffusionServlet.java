/*
 * Runs a DiffusionServer for as long as the container keeps this servlet in service. init builds
 * the server from the JVM system properties, installs a JVM-wide uncaught exception logger, and
 * starts the server. destroy stops it. Both lifecycle methods synchronize on the servlet, so the
 * guarded server field is written and read under the same lock. GET and POST requests are not
 * served.
 */
package com.dortaria.diffusion.servlet;

import com.dortaria.diffusion.api.server.DiffusionServer;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * A servlet that runs a Diffusion server for the lifetime of the servlet.
 */
public class DiffusionServlet extends HttpServlet {
    private static final Logger LOG = I18nLogger.getLogger(DiffusionServlet.class);

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Assigned in init and used in destroy, both synchronized on this; transient so it is not part
     * of the servlet's serialized state.
     */
    @GuardedBy("this")
    private transient DiffusionServer server;

    @Override
    public synchronized void init(ServletConfig config) throws ServletException {
        super.init(config);

        try {
            // Settings come from the whole set of JVM system properties, such as -D options, not
            // from the servlet's init parameters.
            server = new DiffusionServer(System.getProperties(), true);

            // this handler is JVM-wide
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger());

            // Logging before and after start means a hang or failure inside start shows as
            // "starting" with no matching "started".
            LOG.info("SERVLET_STATUS", "starting");
            server.start();
            LOG.info("SERVLET_STATUS", "started");
        } catch (DiffusionException ex) {
            // Wrapping the failure in ServletException tells the container that initialization
            // failed.
            throw new ServletException("Unable to start Diffusion Servlet", ex);
        }

    }

    @Override
    public synchronized void destroy() {
        // The server is stopped before the container's own teardown in super.destroy runs.
        server.stop();
        super.destroy();
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet
     * (javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException,
               IOException {
        // The request is only logged; no content is written to the response.
        LOG.warn("SERVLET_NOT_PROCESSING", "doGet");
    }


    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost
     * (javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException,
               IOException {
        LOG.warn("SERVLET_NOT_PROCESSING", "doPost");
    }
}
