package com.dortaria.diffusion.demos.publishers.trader.rates;

/**
 * An FX rate: the all-in ask and bid prices of a currency pair for an
 * instrument and tenor.
 */
public class FxRate
{
    private String theAskAllIn;
    private String theBidAllIn;
    private String theCurrencyPair;
    private String theInstrument;
    private String theTenor;

    public String getAskAllIn()
    {
        return theAskAllIn;
    }

    public void setAskAllIn(String askAllIn)
    {
        theAskAllIn = askAllIn;
    }

    public String getBidAllIn()
    {
        return theBidAllIn;
    }

    public void setBidAllIn(String bidAllIn)
    {
        theBidAllIn = bidAllIn;
    }

    public String getCurrencyPair()
    {
        return theCurrencyPair;
    }

    public void setCurrencyPair(String currencyPair)
    {
        theCurrencyPair = currencyPair;
    }

    public String getInstrument()
    {
        return theInstrument;
    }

    public void setInstrument(String instrument)
    {
        theInstrument = instrument;
    }

    public String getTenor()
    {
        return theTenor;
    }

    public void setTenor(String tenor)
    {
        theTenor = tenor;
    }

    /**
     * The name that identifies this rate among the rates of an engine, e.g.
     * "FX.Spot/EUR.USD/SPOT".
     * 
     * @return instrument, currency pair and tenor joined by "/"
     */
    public String getRateName()
    {
        return theInstrument + "/" + theCurrencyPair + "/" + theTenor;
    }
}
