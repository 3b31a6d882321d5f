/*
 * Serves publisher deployment over HTTP. POST passes the request body to PublisherManager.deploy,
 * and DELETE takes a publisher name from the URL and undeploys it. PUT replies with fixed text,
 * and any other method gets "Unknown command". Each branch writes plain text into one buffer,
 * which is flipped, written and followed by request.close. When POST or PUT fails the content-type
 * check, sendUnsupportedResponse replies and closes the request itself, so the handler returns
 * without writing again.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.utils.UTF8Utils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service allows publishers to be deployed (POST) and undeployed
 * (DELETE) over HTTP.
 */
public class DeploymentService implements HTTPServiceHandler
{
  private static final Logger LOG = LoggerFactory.getLogger(DeploymentService.class);

  /**
   * Create a new instance
   */
  public DeploymentService()
  {
  }

  /*
   * (non-Javadoc)
   * @see com.dortaria.diffusion.api.webserver.HTTPServiceHandler#setServiceDetails
   * (com.dortaria.diffusion.api.webserver.HTTPServiceDetails)
   */
  @Override
  public void setServiceDetails(HTTPServiceDetails serviceDetails)
  {
  }
  
  
  private boolean isSupportedContentType(HTTPRequest request)
  {
    Map<String, String> headers = request.getHeaders();
    String type = headers.get("content-type");
    // A missing content-type header is accepted, as is any value that starts with the form type,
    // so a suffix such as "; charset=UTF-8" still passes.
    if (type == null || type.startsWith("application/x-www-form-urlencoded"))
    {
      return true;
    }
    
    return false;
    
  }
  
  private void sendUnsupportedResponse(HTTPRequest request)
  {
    // The 39-byte status line with its blank-line terminator fits in 50 bytes, and flip limits the
    // write to those 39 bytes.
    ByteBuffer buf = ByteBuffer.allocate(50);
    buf.put(UTF8Utils.stringToBytesUTF8("HTTP/1.1 415 Unsupported Media Type\r\n\r\n"));
    buf.flip();
    try
    {
      request.writeResponse(buf);
    }
    catch (Exception ex)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(I18nUtils.getText("SERVICE_DEPLOYMENT_HTTP_ERROR"), ex);
      }
    }
    request.close();
  }

  /**
   * Returns a buffer holding the old contents plus the new bytes; callers must keep the returned
   * reference because it may be a new buffer. Example: capacity 1024, position 1020 and 10 new
   * bytes gives max(2048, 1030) = 2048, copies the 1020 bytes, then appends the 10.
   */
  private static ByteBuffer putGrowing(ByteBuffer buf, byte[] bytes)
  {
    if (buf.remaining() < bytes.length)
    {
      ByteBuffer bigger = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + bytes.length));
      // Flip limits the old buffer to the bytes already written, so only those are copied into the
      // larger one.
      buf.flip();
      bigger.put(buf);
      buf = bigger;
    }
    buf.put(bytes);
    return buf;
  }

  /*
   * (non-Javadoc)
   * @see com.dortaria.diffusion.api.webserver.HTTPServiceHandler#handleHTTPRequest
   * (com.dortaria.diffusion.api.webserver.HTTPRequest)
   */
  @Override
  public void handleHTTPRequest(HTTPRequest request)
  {
    boolean handled = false;
    ByteBuffer buf = ByteBuffer.allocate(1024);
    if (request.getMethodName().equals("POST"))
    {
      if (!isSupportedContentType(request))
      {
        sendUnsupportedResponse(request);
        return;
      }
      handled = true;
      byte[] dar = request.getContent();
      List<String> deployedPublishers = PublisherManager.deploy(dar);
      // A null list marks a failed deploy; otherwise each deployed name goes on its own
      // CRLF-terminated line, growing the buffer as needed.
      if (deployedPublishers == null)
      {
        buf.put(UTF8Utils.stringToBytesUTF8("deploy failed"));
      }
      else
      {
        buf.put(UTF8Utils.stringToBytesUTF8("deployed:\r\n"));
        for (String name : deployedPublishers)
        {
          buf = putGrowing(buf, UTF8Utils.stringToBytesUTF8(name + "\r\n"));
        }
      }
    }
    if (request.getMethodName().equals("PUT"))
    {
      if (!isSupportedContentType(request))
      {
        sendUnsupportedResponse(request);
        return;
      }
      
      buf.put(UTF8Utils.stringToBytesUTF8("redeploy"));
      handled = true;
    }
    if (request.getMethodName().equals("DELETE"))
    {
      // The lazy first group stops at the second slash, so /deploy/MyPub gives MyPub and
      // /deploy/a/b gives a/b; /deploy alone does not match.
      Pattern p = Pattern.compile("/(.*?)/(.*)");
      Matcher m = p.matcher(request.getURL());
      String message = null;
      String publisherName = "Not defined";
      
      if (m.matches())
      {
        publisherName = m.group(2);
        
        // Only a name PublisherManager already knows is undeployed; an unknown name only produces
        // a message.
        if (PublisherManager.getPublisherByName(publisherName) != null)
        {
          PublisherManager.undeploy(publisherName);
          message = "Undeployed " + publisherName;
        }
        else
        {
          message = "Attempt to undeploy unknown publisher " + publisherName;
        }
      }
      else
      {
        message = "Poorly formed request when attempting to undeploy publisher (" + request.getURL() +
          ")";
      }
      handled = true;
      buf = putGrowing(buf, UTF8Utils.stringToBytesUTF8(message));
    }
    if (!handled)
    {
      buf.put(UTF8Utils.stringToBytesUTF8("Unknown command"));
    }
    // Flip sets the limit to the reply length; a write failure is only logged, and the request is
    // closed either way.
    buf.flip();
    try
    {
      request.writeResponse(buf);
    }
    catch (Exception ex)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(I18nUtils.getText("SERVICE_DEPLOYMENT_HTTP_ERROR"), ex);
      }
    }
    request.close();
  }
}
