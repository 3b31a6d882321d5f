/*
 * Holds one trade request read from a client message, together with the client that sent it.
 * TraderPublisher.messageFromClient builds a ticket and hands it to each rate engine. All values
 * are kept as the strings received, with no parsing or validation.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;

/**
 * A trade request parsed from a client message
 */
public class TradeTicket
{
    private boolean   isBuy = false;
    private boolean   isSell   = false;
    
    private String theBaseCurrency;
    private String theTermsCurrency;
    private String theDeltCurrency;
    private String thePrice;
    private String theTimestamp;
    private String theAmount;
    
    /**
     * Exposed through getClient so whoever handles the ticket can reach the sending client.
     */
    private final   Client  theClient;
    
    TradeTicket(Client client, TopicMessage msg) throws MessageException
    {
        theClient=client;
        parse(msg);
    }


    /**
     * The field order is fixed as base, terms and dealt currency, then price, amount and
     * timestamp. A sender that put the timestamp before the amount would have those two values
     * swapped here.
     */
    private void parse(TopicMessage msg) throws MessageException
    {
        theBaseCurrency= msg.nextField();
        theTermsCurrency= msg.nextField();
        theDeltCurrency= msg.nextField();
        thePrice        = msg.nextField();
        theAmount       = msg.nextField();
        theTimestamp    = msg.nextField();
    }
    
    public boolean isBuy()
    {
        return isBuy;
    }
    
    
    public boolean   isSell()
    {
        return isSell;
    }
    
    /**
     * @return the baseCurrency
     */
    public String getBaseCurrency()
    {
        return theBaseCurrency;
    }

    /**
     * @return the termsCurrency
     */
    public String getTermsCurrency()
    {
        return theTermsCurrency;
    }

    /**
     * @return the deltCurrency
     */
    public String getDeltCurrency()
    {
        return theDeltCurrency;
    }

 

    /**
     * @return the amount
     */
    public String getAmount()
    {
        return theAmount;
    }

    /**
     * @return the price
     */
    public String getPrice()
    {
        return thePrice;
    }


    /**
     * @return the timestamp
     */
    public String getTimestamp()
    {
        return theTimestamp;
    }


    public Client getClient()
    {
        return theClient;
    }
    
}
