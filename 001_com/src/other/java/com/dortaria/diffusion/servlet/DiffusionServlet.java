/*
 * Runs a Diffusion server inside a servlet container and ties its lifetime to the servlet's. init
 * sets the VM settings, logging and a default uncaught exception handler, then starts the
 * controller, and destroy shuts the controller down. HTTP GET and POST requests are not served;
 * each only logs a warning.
 */
package com.dortaria.diffusion.servlet;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.logs.ServerLogProvider;
import com.dortaria.diffusion.threads.UncaughtExceptionLogger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This represents an embedded 'Diffusion Server'. This runs within a servlet 
 * container and will be started up / shut down with it.
 * 
 * 
 */
public class DiffusionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Created in init, so doGet and doPost depend on init having run first.
     */
    private LogWriter theLogger;

    /* (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        DiffusionVM.setVMType(1);
        DiffusionVM.setClassLoader(Thread.currentThread().getContextClassLoader());
        // setLogProvider is called before createLogger, so this class's logger is obtained after
        // the server log provider is in place.
        Logs.setLogProvider(ServerLogProvider.instance());
        theLogger = Logs.createLogger(getClass());
        // The default handler applies to every thread in the VM that has no handler of its own,
        // not only to threads this servlet starts.
        Thread.setDefaultUncaughtExceptionHandler(
            new UncaughtExceptionLogger());
        
        theLogger.info("Starting Diffusion Servlet");
        
        try {
            // If start fails, the failure is logged as severe and not rethrown, so init still
            // returns normally and the container treats the servlet as started.
            DiffusionController.startController(true);
            theLogger.info("Started Diffusion Servlet");
        } catch (DiffusionException ex) {
            theLogger.severe("Unable to start Diffusion Servlet - " + ex.getLocalizedMessage());
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy() {
        // The controller is shut down before the container's own destroy steps run.
        DiffusionController.shutdown();        
        super.destroy();
    }

    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Nothing is written to the response; the request is only logged.
        theLogger.warning("doGet from Diffusion Servlet called, not being processed");
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // As with doGet, no response body is produced.
        theLogger.warning("doPost from Diffusion Servlet called, not being processed");
    }
}
