/*
 * Maps the grammar's token names to readable phrases for the superclass, which uses them in parse
 * error messages.
 */
package com.dortaria.diffusion.timeseries.dsl;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

public class TimeSeriesTokenTranslator extends TokenTranslator {
    /**
     * Filled once by the static block and not changed after that.
     */
    private static final Map<String, String> MAPPINGS = new HashMap<>();

    static {
        MAPPINGS.put("WS", "whitespace");
        MAPPINGS.put("INT", "an integer");
        MAPPINGS.put("TIME_UNIT", "h, s, or ms");
        MAPPINGS.put("K_LAST", "last");
        MAPPINGS.put("K_LIMIT", "limit");
    }

    public TimeSeriesTokenTranslator() {
        super(MAPPINGS);
    }
}
