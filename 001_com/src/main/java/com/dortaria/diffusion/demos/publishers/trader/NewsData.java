/*
 * Stores feed news items keyed by GUID and renders each one as an HTML anchor field on the news
 * topic. The feed calls hasGuid to skip items it already has. For a new item it calls
 * addItem(item, msg), which stores the item and appends its anchor to a delta from
 * createDeltaMessage. generateLoadMessage renders every stored item for a new subscriber. Both
 * message kinds use the large buffer pool and compressed encoding.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.adapter.rss.Item;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.HashMap;
import java.util.Iterator;

/**
 * News items keyed by GUID, published as HTML anchors
 */
final class NewsData extends TraderTopicDataImpl
{
    /**
     * An item whose GUID is already present replaces the stored one, so each GUID appears only
     * once in load messages.
     */
    private HashMap<String, Item> theNews;
    
    NewsData(String topicName)
    {
        super(topicName);
        
        theNews=new HashMap<String, Item>();

    }
    
    boolean hasGuid(Item item)
    {
        return theNews.containsKey(item.getGuid());
    }

    void addItem(Item item)
    {
        theNews.put(item.getGuid(), item);
    }
    
    /**
     * The item is stored before its field is written, so even if putFields throws, a later hasGuid
     * call reports the item as known.
     */
    void addItem(Item item, TopicMessage msg) throws MessageException
    {
        addItem(item);
        msg.putFields(buildAnchor(item));
    }
    
    /**
     * Link and title are escaped so quotes or angle brackets in feed text stay inside the
     * attribute or element, e.g. title "A<B" becomes "A&lt;B".
     */
    private String buildAnchor(Item item)
    {
        StringBuilder sb=new StringBuilder();
        sb.append("<a href=\"");
        sb.append(escapeHtml(item.getLink()));
        sb.append("\">");
        sb.append(escapeHtml(item.getTitle()));
        sb.append("</a>");
        return sb.toString();
    }
    
    /**
     * Replaces the five characters that are special in HTML text and quoted attributes with
     * entities; a null input is returned as null.
     */
    private static String escapeHtml(String text)
    {
        if (text==null)
        {
            return null;
        }
        StringBuilder sb=new StringBuilder(text.length());
        // Each character is handled once, so an existing entity such as "&lt;" in the input
        // becomes "&amp;lt;".
        for (int i=0;i<text.length();i++)
        {
            char c=text.charAt(i);
            switch (c)
            {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * This no-argument form does not override the base method. It fixes the pool to "large" and
     * sets compression, so the feed gets a ready-to-fill delta.
     */
    final TopicMessage createDeltaMessage() throws APIException
    {
       
        TopicMessage  msg=super.createDeltaMessage("large");
        msg.setEncoding(Encoding.COMPRESS);

        return msg;
    }
    
    @Override
    public void  update(TopicMessage message) throws APIException
    {
        
    }

    @Override
    public TopicMessage generateLoadMessage() throws APIException
    {
        TopicMessage msg=createLoadMessage("large");
        // Any failure while rendering is printed, and the message is still returned with whatever
        // fields were written before the failure.
        try
        {
            Iterator<Item> iter=theNews.values().iterator();
            Item  item;
            
            while (iter.hasNext())
            {
                item=iter.next();
                // One anchor field per stored item, in the HashMap's unspecified order.
                msg.putFields(buildAnchor(item));
            }
            
        } catch (Exception ex)
        {
            System.out.println("Error populating news load message - "+ex.getLocalizedMessage());
        }
        msg.setEncoding(Encoding.COMPRESS);
        return msg;
        
    }

}
