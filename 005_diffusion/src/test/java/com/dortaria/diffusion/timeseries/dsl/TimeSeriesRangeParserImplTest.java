/*
 * Parses one range expression and checks its duration and limit, then checks that an unknown unit
 * is refused.
 */
package com.dortaria.diffusion.timeseries.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser.Range;

import org.junit.jupiter.api.Test;

class TimeSeriesRangeParserImplTest {

    @Test
    void parsesARangeAndRejectsAnUnknownUnit() {
        TimeSeriesRangeParser parser = new TimeSeriesRangeParserImpl();

        Range range = parser.parse("last 1h limit 5");
        // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
        assertEquals(3_600_000L, range.getDuration());
        assertEquals(5L, range.getLimit());

        assertThrows(IllegalArgumentException.class, () -> parser.parse("last 5 x"));
    }
}
