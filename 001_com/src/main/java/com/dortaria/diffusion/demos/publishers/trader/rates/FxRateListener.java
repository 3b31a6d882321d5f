package com.dortaria.diffusion.demos.publishers.trader.rates;

/**
 * Receives the rates of a {@link RateEngine}.
 */
public interface FxRateListener
{
    /**
     * Called once for each rate the engine offers, before any update of it.
     * 
     * @param rate the rate
     */
    void fxRateRegistered(FxRate rate);

    /**
     * Called when the prices of a registered rate change.
     * 
     * @param rate the rate with its new prices
     */
    void notifyRateUpdate(FxRate rate);
}
