/*
 * Runs PHP files under a configured document root through a Quercus context and returns their
 * output as an HTML response. setServiceDetails must run first: it records the root and builds and
 * starts the shared context that every request parses pages with. handleHTTPRequest resolves the
 * URL against the root and answers 404 when the file is missing or lies outside the root.
 * Otherwise it runs the page into an in-memory stream and sends the captured bytes. Any failure
 * while parsing, running or writing gives a 500 reply, and the request is closed on every path.
 */
package com.dortaria.diffusion.service;

import com.caucho.quercus.QuercusContext;
import com.caucho.quercus.QuercusDieException;
import com.caucho.quercus.env.Env;
import com.caucho.quercus.page.QuercusPage;
import com.caucho.vfs.FilePath;
import com.caucho.vfs.Path;
import com.caucho.vfs.Vfs;
import com.caucho.vfs.WriteStream;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.utils.UTF8Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a means for a web server to process PHP files, sending the output
 * if successful.
 */
public final class PHPService implements HTTPServiceHandler
{
  private static final Logger LOG = LoggerFactory.getLogger(PHPService.class);

  /** Document root for the service */
  private File theDocumentRoot = null;

  /** Runtime context */
  private QuercusContext theContext = null;

  /**
   * Constructor
   */
  public PHPService()
  {
  }

  /**
   * This is used to notify the handler of the service / binding
   * it is registered with.
   * 
   * @param serviceDetails meta data about this instance of the service
   */
  @Override
  public void setServiceDetails(HTTPServiceDetails serviceDetails)
  {
    //we need to map webServerURL to document root.
    if (serviceDetails.getProperty("document-root") != null)
    {
      theDocumentRoot = new File(serviceDetails.getProperty("document-root"));
    }

    // The context is initialised before DOCUMENT_ROOT and the optional ini file are applied, and
    // started only after both.
    theContext = new QuercusContext();
    theContext.init();
    theContext.setServerEnv("DOCUMENT_ROOT", theDocumentRoot.getAbsolutePath());


    if (serviceDetails.getProperty("ini-file") != null)
    {
      File iniFile = new File(serviceDetails.getProperty("ini-file"));
      Path iniPath = Vfs.lookupNative("file://" + iniFile.getAbsolutePath());
      if (iniPath != null)
      {
        theContext.setIniFile(iniPath);
      }
    }

    theContext.start();
  }

  /**
   * Handle the given HTTP request
   * 
   * @param request incoming request
   */
  @Override
  public void handleHTTPRequest(HTTPRequest request)
  {
    //ensure the PHP file really exists and if not, send a 404
    File file = new File(theDocumentRoot, request.getURL());
    if (!file.exists() || !isWithinDocumentRoot(file))
    {
      try
      {
        //send a 404 not found
        HTTPResponse response = new HTTPResponse();
        response.setResponseCode(404);
        // The URL is echoed back escaped, so markup in a requested path is shown as text rather
        // than interpreted.
        String message =
          "<html><body>Unable to find resource " + escapeHTML(request.getURL()) + "</body></html>";
        response.setBody(ByteBuffer.wrap(UTF8Utils.stringToBytesUTF8(message)));
        response.setConnectionClose();
        request.writeResponse(response.generateResponseBuffer());
      }
      catch (Exception ex)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(I18nUtils.getText("SERVICE_PHP_CANNOT_SEND_404"), ex);
        }
      }
      finally
      {
        request.close();
      }
      return;
    }

    Env env = null;
    WriteStream ws = null;
    try
    {
      Path p = new FilePath(file.getAbsolutePath());
      QuercusPage page = theContext.parse(p);

      // The page writes into this in-memory buffer, so the whole body is known before any response
      // is sent.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
      ws = Vfs.openWrite(bos);

      env = theContext.createEnv(page, ws, null, null);
      env.start();

      // A die or exit in the PHP script ends it early; the output produced until then is still
      // sent as a normal page.
      try
      {
        env.executeTop();
      }
      catch (QuercusDieException ignore)
      {
      }

      // Flushing moves buffered output into bos; without it, toByteArray could miss the last bytes
      // the script wrote.
      ws.flush();

      HTTPResponse response = new HTTPResponse();
      response.setMimeType("text/html");
      response.setBody(ByteBuffer.wrap(bos.toByteArray()));

      request.writeResponse(response.generateResponseBuffer());
    }
    catch (Exception ex)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(I18nUtils.getText("SERVICE_PHP_FILE_CANNOT_PROCESS"), ex);
      }
      try
      {
        HTTPResponse response = new HTTPResponse();
        response.setResponseCode(500);
        response.setConnectionClose();
        request.writeResponse(response.generateResponseBuffer());
      }
      catch (Exception ex2)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(I18nUtils.getText("SERVICE_PHP_FILE_CANNOT_PROCESS"), ex2);
        }
      }
    }
    finally
    {
      // The environment and stream are closed whether or not the page ran, and the request is
      // closed afterwards on this path too.
      if (env != null)
      {
        env.close();
      }
      if (ws != null)
      {
        try
        {
          ws.close();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
    request.close();
  }

  private boolean isWithinDocumentRoot(File file)
  {
    return file.toPath().toAbsolutePath().normalize()
      .startsWith(theDocumentRoot.toPath().toAbsolutePath().normalize());
  }

  /**
   * The ampersand is replaced first so the entities added later are not escaped again. Example:
   * <a&b> becomes &lt;a&amp;b&gt;.
   */
  private static String escapeHTML(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&#39;");
  }
}
