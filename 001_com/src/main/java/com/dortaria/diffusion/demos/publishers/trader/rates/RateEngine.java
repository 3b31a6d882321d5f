package com.dortaria.diffusion.demos.publishers.trader.rates;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.demos.publishers.trader.TradeTicket;

/**
 * A source of FX rates for the trader publisher. Implementations are named in
 * TraderPublisher.properties and need a public no-argument constructor.
 */
public interface RateEngine
{
    /**
     * @param listener the listener to give the rates to
     */
    void setRateListener(FxRateListener listener);

    /**
     * @param logger the logger to use
     */
    void setLogger(LogWriter logger);

    /**
     * Starts giving rates to the listener.
     * 
     * @throws APIException if the engine cannot start
     */
    void start() throws APIException;

    /**
     * Stops the engine.
     * 
     * @throws APIException if the engine cannot stop cleanly
     */
    void stop() throws APIException;

    /**
     * Offers a trade to the engine.
     * 
     * @param ticket the trade
     * @throws APIException if the trade cannot be handled
     */
    void submitTicket(TradeTicket ticket) throws APIException;
}
