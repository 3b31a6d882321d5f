/*
 * Keeps the current bid and ask of one FX rate bound to its topic and turns price changes into
 * small delta messages. A header code says which prices a message carries: 1 for bid only, 2 for
 * ask only, 3 for both. generateDelta builds these on the publishing side and update applies them
 * on the receiving side. generateLoadMessage gives a new subscriber the full state. setTopic must
 * be called before any method that uses the topic.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.demos.publishers.trader.rates.FxRate;

/**
 * Wrapper for FX rate that is published using Diffusion
 */
public class PublisherFxRate extends FxRate implements TraderTopicData
{
    /**
     * Null until setTopic is called; getTopicName, generateLoadMessage and generateDelta all
     * dereference it.
     */
    private Topic                                 theTopic = null;

    /**
     * Copies the five field values from the source rate; the source object itself is not kept.
     */
    public PublisherFxRate(FxRate rate)
    {
        setAskAllIn(rate.getAskAllIn());
        setBidAllIn(rate.getBidAllIn());
        setCurrencyPair(rate.getCurrencyPair());
        setInstrument(rate.getInstrument());
        setTenor(rate.getTenor());
    }

    /**
     * @return the topicName
     */
    public String getTopicName()
    {
        return theTopic.getName();
    }

    public void setTopic(Topic t)
    {
        theTopic = t;
    }

    @Override
    public TopicMessage generateLoadMessage() throws APIException
    {
        TopicMessage msg = theTopic.createLoadMessage();
        // Header "3" marks both prices. The fields here are ask then bid, which is the order
        // TraderSlavePublisher.processLoad reads them back.
        msg.setHeaders("3");
        msg.putFields(this.getAskAllIn(), this.getBidAllIn());

        return msg;
    }

    /**
     * Generates the required delta for the newly supplied rate
     * 
     * @param newRate the new rate
     * 
     * @return a delta between this rate and the new rate, suitable for
     *         publishing to a topic
     */
    public TopicMessage generateDelta(FxRate newRate) throws APIException
    {
        TopicMessage response;
        int action;

        // When both prices are unchanged it returns null before the subscriber check, so the
        // stored state is left as it is.
        if (newRate.getAskAllIn().equals(this.getAskAllIn()))
        {
            // No change
            if (newRate.getBidAllIn().equals(this.getBidAllIn()))
            {
                return null;
            }
        }

        // With no subscribers no message is built, but the local copy is still updated below so a
        // later load message carries current prices.
        if (theTopic.hasSubscribers())
        {

            response = theTopic.createDeltaMessage(Buffers.getPool("small"));
            // Worked example: stored bid 1.10, ask 1.12 and new bid 1.11, ask 1.12 give action 1,
            // header "1" and one field "1.11". If the ask had also moved, action would become 3
            // with bid then ask.
            action = 0;

            if (!newRate.getBidAllIn().equals(this.getBidAllIn()))
            {
                action = 1;
                this.setBidAllIn(newRate.getBidAllIn());
            }

            if (!newRate.getAskAllIn().equals(this.getAskAllIn()))
            {
                if (action == 1)
                {
                    action = 3;
                } else
                {
                    action = 2;
                }
                setAskAllIn(newRate.getAskAllIn());
            }

            response.setHeaders(Integer.toString(action));
            switch (action)
            {
            case 1:
                response.putFields(this.getBidAllIn());
                break;
            case 2:
                response.putFields(this.getAskAllIn());
                break;
            case 3:
                response.putFields(this.getBidAllIn(), this.getAskAllIn());
                break;
            }
            return response;
        }
        // No subscribers, just update local copy
        setBidAllIn(newRate.getBidAllIn());
        setAskAllIn(newRate.getAskAllIn());
        return null;
    }

    /**
     * For example, instrument "FX.Major", pair "EUR.USD" and tenor "SPOT" give
     * "FX_Major/EUR_USD/SPOT". Dots are replaced in the first two parts but not in the tenor.
     */
    public String getDiffusionTopicName()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(this.getInstrument().replaceAll("\\.", "_"));
        sb.append("/");
        sb.append(this.getCurrencyPair().replaceAll("\\.", "_"));
        sb.append("/");
        sb.append(this.getTenor());

        return sb.toString();
    }

    @Override
    public void update(TopicMessage message) throws APIException
    {
        // A header that is not an integer throws NumberFormatException, and any code other than 1
        // to 3 leaves the prices unchanged. For code 3, fields are read bid then ask, the order
        // generateDelta writes them.
        int action = Integer.parseInt(message.getHeader(0));

        switch (action)
        {
        case 1:
            this.setBidAllIn(message.nextField());
            break;

        case 2:
            this.setAskAllIn(message.nextField());
            break;

        case 3:
            this.setBidAllIn(message.nextField());
            this.setAskAllIn(message.nextField());
            break;
        }

    }

}
