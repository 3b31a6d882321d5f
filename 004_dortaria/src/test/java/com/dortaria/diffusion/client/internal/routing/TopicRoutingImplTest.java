/*
 * Drives a TopicRoutingImpl through a subscription, two values and a delta on its inbound thread
 * pool, and records each value that a string value stream receives. It checks that once value
 * caching is disabled, a delta is not applied to the value cached before that.
 */
package com.dortaria.diffusion.client.internal.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.impl.ClientThreadPools;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Values and deltas of a string topic as the server sends them to a session.
 */
class TopicRoutingImplTest {

    private final DataTypes dataTypes = Diffusion.dataTypes();

    /**
     * Encodes text as the string data type's bytes, the form in which the routing receives values.
     */
    private IBytes value(String value) {
        return IBytes.toIBytes(dataTypes.string().toBytes(value));
    }

    @Test
    void appliesNoDeltaToAValueCachedBeforeCachingWasDisabled() throws Exception {
        final ClientThreadPools pools = new ClientThreadPools();
        pools.start();
        final TopicRoutingImpl routing = new TopicRoutingImpl(dataTypes, pools, new InternedTopicSpecifications());
        final List<String> seen = new ArrayList<>();
        routing.addStream(Diffusion.topicSelectors().parse("?s//"), String.class,
            new Topics.ValueStream.Default<String>() {
                @Override
                public void onValue(String path, TopicSpecification spec, String old, String value) {
                    seen.add(value);
                }
            });
        final DeltaType<Bytes, BinaryDelta> deltaType = dataTypes.binary().serializedBinaryDeltaType();
        // The delta is computed from abcd to abce; abcd arrives after caching is disabled, so the
        // only cached base is wxyz and no abce value may be delivered.
        final IBytes delta = IBytes.toIBytes(deltaType.toBytes(deltaType.diff(value("abcd"), value("abce"))));
        final CountDownLatch routed = new CountDownLatch(1);
        // All notifications run as one task on the inbound pool, in order; the latch lets the test
        // wait up to five seconds for that task before it stops the pools.
        pools.getInboundThreadPool().execute(routing, () -> {
            routing.notifySubscription(1, "s/a", Diffusion.newTopicSpecification(TopicType.STRING));
            routing.notifyValue(null, 1, value("wxyz"));
            routing.disableValueCaching();
            routing.notifyValue(null, 1, value("abcd"));
            routing.notifyDelta(null, 1, delta);
            routed.countDown();
        });
        routed.await(5, TimeUnit.SECONDS);
        pools.stop();
        assertEquals(List.of("wxyz", "abcd"), seen);
    }
}
