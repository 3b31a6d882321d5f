package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.ClientConnection;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;

import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps per-day webstats keyed by the date string from Utils.formatDate, so each calendar day gets
 * its own entry and the key is recomputed on every event.
 */
final class DiffusionPublisherData extends DefaultClientListener {
    private static final Logger LOG = LoggerFactory.getLogger(DiffusionPublisherData.class);

    private HashMap<String, DailyWebstatsData> theHitCount = new HashMap<String, DailyWebstatsData>();

    private DiffusionPublisher thePublisher;

    DiffusionPublisherData(DiffusionPublisher publisher) {
        thePublisher = publisher;
        // initialise hitCount for today so getStats has an entry for the current date
        String date = Utils.formatDate(new Date());
        DailyWebstatsData dailyStat = new DailyWebstatsData(date);
        theHitCount.put(date, dailyStat);
    }

    /**
     * Returns the publisher
     */
    private DiffusionPublisher getPublisher() {
        return thePublisher;
    }

    /**
     * Returns the stats Map.
     *
     * @return stats
     */
    HashMap<String, DailyWebstatsData> getStats() {
        return theHitCount;
    }

    /**
     * Client CONNECTED.
     *
     * @param client client
     */
    @Override
    public void clientConnected(Client client) {
        // Update the client count
        getPublisher().clientDelta(client, "+");

        // Update the webstats...
        String date = Utils.formatDate(new Date());
        // The first connection of a new day creates that day's entry and is sent as "N"; later
        // connections on that day increment it and are sent as "H".
        if (theHitCount.containsKey(date)) {
            DailyWebstatsData data = theHitCount.get(date);
            data.incrementHitCount();
            getPublisher().sendWebStatsDelta(data, "H");
        }
        else {
            DailyWebstatsData dailyStat = new DailyWebstatsData(date);
            dailyStat.incrementHitCount();
            theHitCount.put(date, dailyStat);
            getPublisher().sendWebStatsDelta(dailyStat, "N");
        }
    }

    /**
     * Client RESOLVED
     *
     * @param client client
     */
    @Override
    public void clientResolved(Client client) {
        getPublisher().clientDelta(client, "=");
    }

    /**
     * Client CLOSED
     *
     * @param client client
     */
    @Override
    public void clientClosed(Client client) {
        // Update the webstats
        String date = Utils.formatDate(new Date());
        // Time spent is credited to the day the client closes, not the day it connected. If nobody
        // has connected yet on the closing day, there is no entry and the time is dropped.
        if (theHitCount.containsKey(date)) {
            DailyWebstatsData data = theHitCount.get(date);
            // Session length in milliseconds, measured from the client's start time to now.
            data.increaseTimeSpent(System.currentTimeMillis() - client.getStartTimeMillis());
            getPublisher().sendWebStatsDelta(data, "T");
        }

        // check if the client was conflating and if it actually
        // conflated any messages and print it in the logs.
        if (client.isConflating()) {
            long conflated = client.getConflationCount(false);
            if (conflated > 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Client '{}' conflated '{}' Messages", client, conflated);
                }
            }
        }

        // Update the client Count
        getPublisher().clientDelta(client, "-");
    }

    /**
     * Client PING response
     *
     * @param client the client that issued the ping
     * @param response the ping response message, which gives the time since the ping was created
     */
    @Override
    public void clientPingResponse(ClientConnection client, ClientPingMessage response) {

        long pingTime = response.getTimeSinceCreation();
        getPublisher().pingResponse(client.getClientID(), pingTime);
    }

    /**
     * A Client's queue threshold has been reached
     *
     * @param client client
     */
    @Override
    public void clientQueueThresholdReached(Client client, boolean upper, int threshold) {
        getPublisher().thresholdReached(client, upper, threshold);
    }
}
