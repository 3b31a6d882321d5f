/*
 * Serves a topic and all its subtopics as an XML document over HTTP. The topic name is the URL
 * after its first six characters. walkTopics recursively turns each branch topic into a nested
 * element and each leaf into an element holding its data text. A topic that is missing, or that
 * has neither data nor subtopics, and any failure while building or writing, end in closing the
 * request without a reply.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.XMLUtils;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.logs.I18nUtils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This service produces an XML representation of a Diffusion topic
 */
public class RESTService implements HTTPServiceHandler
{
  private static final Logger LOG = LoggerFactory.getLogger(RESTService.class);

  /**
   * Create the service
   */
  public RESTService()
  {
  }

  /* (non-Javadoc)
   * @see com.dortaria.diffusion.api.webserver.HTTPServiceHandler#setServiceDetails(com.dortaria.diffusion.api.webserver.HTTPServiceDetails)
   */
  @Override
  public void setServiceDetails(HTTPServiceDetails serviceDetails)
  {
  }

  /* (non-Javadoc)
   * @see com.dortaria.diffusion.api.webserver.HTTPServiceHandler#handleHTTPRequest(com.dortaria.diffusion.api.webserver.HTTPRequest)
   */
  @Override
  public void handleHTTPRequest(HTTPRequest request)
  {
    String url = request.getURL();
    // Skips the six-character /REST/ prefix, so /REST/a/b/c looks up the topic a/b/c.
    String topicName = url.substring(6); //e.g. /REST/a/b/c
    Topic topic = Publishers.getTopicTree().getTopic(topicName);
    if (topic == null || (!topic.hasData() && !topic.hasTopics()))
    {
      request.close();
      return;
    }

    try
    {
      Document doc = XMLUtils.createDocument();
      // The root element is named after the requested topic's own node name; its subtopics are
      // added beneath it before it is attached to the document.
      Element root = XMLUtils.createElement(doc, topic.getNodeName(), null);
      walkTopics(doc, topic, root);
      doc.appendChild(root);
      HTTPResponse response = new HTTPResponse();
      response.setMimeType("application/xml");
      response.setNoCache();
      response.setServer();
      response.setConnectionKeepAlive();

      String content =
        XMLUtils.serialize(doc, true);
      // Compression is switched on only when the serialized text exceeds 1024 characters; this
      // counts characters, not encoded bytes.
      if (content.length() > 1024)
      {
        response.setCompressionEnabled(true);
      }
      response.setBody(ByteBuffer.wrap(content.getBytes("UTF-8")));

      request.writeResponse(response.generateResponseBuffer());
    }
    catch (Throwable t)
    {
      // Any Throwable, including encoding or serialization errors, is logged at info level, and
      // the connection is closed without sending anything.
      if (LOG.isInfoEnabled())
      {
        LOG.info(I18nUtils.getText("SERVICE_REST_CANNOT_PROCESS_REQUEST"), t);
      }
      request.close();
    }
  }

  /**
   * Process all of the topics under topic and add them to the doc.
   * 
   * @param doc document
   * @param topic topic
   * @param parent parent xml element
   */
  private void walkTopics(Document doc, Topic topic, Element parent)
  {
    for (Topic subTopic : topic.getTopics())
    {
      Element subElement = null;
      // A subtopic with children becomes an element whose own children come from the recursive
      // walk; the later appendChild adds the same node again, which leaves it in place under the
      // parent.
      if (subTopic.hasTopics())
      {
        subElement = XMLUtils.createElement(doc, subTopic.getNodeName(), null);
        parent.appendChild(subElement);
        walkTopics(doc, subTopic, subElement);
      }
      else
      {
        // A leaf's element text is its data's toString form, and its reference, when set, becomes
        // a reference attribute.
        subElement =
          XMLUtils.createElement(doc, subTopic.getNodeName(), subTopic.getData().toString());
        if (subTopic.getReference() != null)
        {
          subElement.setAttribute("reference", subTopic.getReference());
        }
      }
      parent.appendChild(subElement);
    }
  }
}
