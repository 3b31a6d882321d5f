package com.dortaria.diffusion.servlet;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.server.DiffusionServer;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.threads.UncaughtExceptionLogger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts Diffusion within a servlet container; the servlet controls the
 * normal start-stop lifecycle.
 */
public class DiffusionServlet extends HttpServlet
{
  private static final Logger LOG =
    LoggerFactory.getLogger(DiffusionServlet.class);

  private static final long serialVersionUID = 1L;

  /**
   * Default constructor.
   * 
   * @see HttpServlet#HttpServlet()
   */
  public DiffusionServlet()
  {
    super();
  }

  /* (non-Javadoc)
   * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    DiffusionVM.INSTANCE.setClassLoader(Thread.currentThread()
      .getContextClassLoader());
    try
    {
      DiffusionServer server = new DiffusionServer();
      Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger());
      if (LOG.isInfoEnabled())
      {
        LOG.info(I18nUtils.getText("SERVLET_STATUS"), "starting");
      }
      server.start();
      if (LOG.isInfoEnabled())
      {
        LOG.info(I18nUtils.getText("SERVLET_STATUS"), "started");
      }
    }
    catch (DiffusionException ex)
    {
      throw new ServletException("Unable to start Diffusion Servlet", ex);
    }
  }

  /**
   * This will be called when the parent context stops. 
   * 
   * @see javax.servlet.GenericServlet#destroy()
   */
  @Override
  public void destroy()
  {
    DiffusionController.shutdown();
    super.destroy();
  }

  /**
   * This servlet does not respond to requests
   *  
   * @param request http request
   * @param response http response
   * @throws ServletException servlet exception
   * @throws IOException io exception
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    if (LOG.isWarnEnabled())
    {
      LOG.warn(I18nUtils.getText("SERVLET_NOT_PROCESSING"), "doGet");
    }
  }

  /**
   * This servlet does not respond to requests
   *  
   * @param request http request
   * @param response http response
   * @throws ServletException servlet exception
   * @throws IOException io exception
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    if (LOG.isWarnEnabled())
    {
      LOG.warn(I18nUtils.getText("SERVLET_NOT_PROCESSING"), "doPost");
    }
  }
}
