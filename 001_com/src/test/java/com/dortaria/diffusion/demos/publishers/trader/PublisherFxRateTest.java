/*
 * Checks that a delta message fed to update changes only the bid of a rate whose ask and bid were
 * set when it was built.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.demos.publishers.trader.rates.FxRate;
import com.dortaria.diffusion.message.DeltaMessage;

import org.junit.jupiter.api.Test;

class PublisherFxRateTest {

    /**
     * Builds a EUR.USD spot rate with fixed instrument, pair and tenor, so a test varies only ask
     * and bid.
     */
    private static FxRate rate(String ask, String bid) {
        final FxRate rate = new FxRate();
        rate.setInstrument("FX.Spot");
        rate.setCurrencyPair("EUR.USD");
        rate.setTenor("SPOT");
        rate.setAskAllIn(ask);
        rate.setBidAllIn(bid);
        return rate;
    }

    @Test
    void bidDeltaAppliedByUpdateChangesTheBid() throws Exception {
        final PublisherFxRate slave = new PublisherFxRate(rate("1.2010", "1.2000"));
        // Action 1, as generateDelta builds it when only the bid moved: one field, the new bid.
        final TopicMessage delta = new DeltaMessage("FX_Spot/EUR_USD/SPOT", 128);
        delta.setHeaders("1");
        delta.putFields("1.1990");
        delta.rewind();

        slave.update(delta);

        // The bid moves from 1.2000 to 1.1990 while the ask keeps 1.2010.
        assertEquals("1.1990", slave.getBidAllIn());
        assertEquals("1.2010", slave.getAskAllIn());
    }
}
