/*
 * Polls an RSS feed on a background schedule and publishes new items to the news topic. The
 * constructor reads the feed address and the interval in seconds from properties. It also does a
 * first fetch that fills NewsData without publishing anything. start schedules run, which
 * refetches and adds each item with a new GUID to both NewsData and a delta. The delta is
 * published only if it has content, and close cancels the schedule.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.adapter.rss.Channel;
import com.dortaria.diffusion.adapter.rss.Item;
import com.dortaria.diffusion.adapter.rss.RSSDocument;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.PropertyHandler;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;

import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A rather hacky implementation of a news feed
 *
 */
class TraderNewsFeed implements RunnableTask
{
    private final   TraderPublisher  thePublisher;
    private         NewsData         theNewsData;
    private         int              theUpdateFrequency;
    private         ScheduledFuture<?>  theFuture=null;
    private         RSSDocument      theRSSDocument;
    
    /**
     * Any failure is rethrown as APIException, including a missing or non-numeric frequency or a
     * failed first fetch. TraderPublisher logs it and carries on without news.
     */
    TraderNewsFeed(TraderPublisher publisher, PropertyHandler properties, NewsData data) throws APIException
    {
        thePublisher=publisher;
        theNewsData=data;
        String        feed=properties.getProperty("news.feed.rss");
        
        try
        {
            theRSSDocument=new RSSDocument(feed);
            theUpdateFrequency=properties.getIntegerProperty("news.feed.frequency");
            loadNewsItems();
        } catch (Exception ex)
        {
            throw new APIException("Unable to create news data", ex);
        }
    }
    
    /**
     * Items loaded here reach subscribers only through the load message; no delta is sent for
     * them.
     */
    private void loadNewsItems() throws APIException
    {
        try
        {
            theRSSDocument.fetch();
            Channel   c=theRSSDocument.getChannel();
            Iterator<Item>     items = c.getItems().iterator();
            Item               i;
            
            while (items.hasNext())
            {
                i=items.next();
                theNewsData.addItem(i);
            }
        } catch (Exception ex)
        {
            throw new APIException(ex.getLocalizedMessage());
        }
    }
    
    void start() throws APIException
    {
        // The first run comes after one interval, then one run follows every interval after that.
        theFuture=ThreadService.scheduleBackgroundTask(this, theUpdateFrequency, theUpdateFrequency, TimeUnit.SECONDS, true);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        try
        {
            // The delta is created before fetching so every new item found in this pass lands in
            // the same message.
            TopicMessage       msg=theNewsData.createDeltaMessage();
            theRSSDocument.fetch();
            
            Channel       channel=theRSSDocument.getChannel();
            Iterator<Item>   iter=channel.getItems().iterator();
            Item             item;
            while (iter.hasNext())
            {
                item=iter.next();
                if (!theNewsData.hasGuid(item))
                {
                    theNewsData.addItem(item, msg); // This adds it to the delta too
                }
            }
            
            // Only publish if we have something in the message
            if (msg.length()>0)
            {
                thePublisher.publishMessage(msg);
            }
        } catch (Exception ex)
        {
            // Errors are logged here and are not thrown out of run.
            thePublisher.getLogger().severe("Error in News Feed", ex);
        }
        
    }

    void close()
    {
        // The future is null if the feed was never started
        if (theFuture!=null)
        {
            // cancel(true) also interrupts a run that is already in progress.
            theFuture.cancel(true);
        }
    }
}
