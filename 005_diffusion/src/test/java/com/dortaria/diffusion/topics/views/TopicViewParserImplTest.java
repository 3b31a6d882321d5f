package com.dortaria.diffusion.topics.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import org.junit.jupiter.api.Test;

/**
 * The topic view specification grammar, read through the view parser into the model that the
 * topic view services keep.
 */
class TopicViewParserImplTest {

    @Test
    void parsesASpecificationIntoAModelAndRejectsAnUnknownDirective() throws Exception {
        DataTypesImpl dataTypes = new DataTypesImpl();
        TopicViewParser parser = new TopicViewParserImpl(
            new ServerTopicSelectorParserImpl(new SimpleCache<>()),
            new TimeSeriesRangeParserImpl(),
            dataTypes,
            new JSONPatcherImpl(new CborIndexCacheImpl(), dataTypes));

        TopicViewModel model = parser.parse("v", "map ?a// to b/<path(1)> delay by 5 seconds");
        assertEquals("?a//", model.getSourceSelector().getExpression());
        assertEquals("b/", model.getPathPrefix());
        assertEquals(5000, model.getDelayBy());

        assertThrows(ParserException.class, () -> parser.parse("v", "map a b c"));
    }
}
