package com.dortaria.diffusion.multiplexer.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The state of a multiplexer that no session has used yet takes the topics that are added.
 */
class ServerMultiplexerStateImplTest {

    @Test
    void aMultiplexerWithoutSessionsTakesAnAddedTopic() throws Exception {
        final DataTypes dataTypes = new DataTypesImpl();
        final InternalTopicSpecificationFactoryImpl specifications =
            new InternalTopicSpecificationFactoryImpl(dataTypes, new TopicTypeToDataType(dataTypes));
        final UniversalTopic topic = new TopicFactoryImpl(
            new TopicContextImpl(null, null, null, null, null, null), new TimeSeriesRangeParserImpl(), specifications)
            .newTopic(1, "p/a", TopicState.initialTopicState(OperationType.APPLICATION, TopicType.STRING, false),
                false, specifications.newInternalTopicSpecification(TopicType.STRING, Map.of()),
                TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR);
        final ServerMultiplexerStateImpl state = new ServerMultiplexerStateImpl(
            "Client Multiplexer 1",
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000),
            null, new OneWayServiceLocatorImpl(null), null, null, null, null);

        state.addTopic(topic, new TopicMetricsImpl(), null, Replicate.UNREPLICATED);

        assertNotNull(state.getMultiplexerTopic(topic));
    }
}
