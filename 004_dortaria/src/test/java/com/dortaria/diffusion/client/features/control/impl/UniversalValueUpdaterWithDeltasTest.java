/*
 * Checks that an update refused for its null path does not block a later update on another thread,
 * and that the later value reaches the cache.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.impl.BinaryDataTypeImpl;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Updates through the caching value updater.
 */
class UniversalValueUpdaterWithDeltasTest {

    @Test
    void updateWithNullPathLeavesLaterUpdatesFromOtherThreadsFree() throws Exception {
        final BinaryDataTypeImpl binary = new BinaryDataTypeImpl();
        final Binary value = binary.readValue(new byte[] {1});
        final TopicUpdateValueCache cache = new TopicUpdateValueCacheImpl();
        final UniversalValueUpdaterWithDeltas<Binary> updater = new UniversalValueUpdaterWithDeltas<>(
            binary, stub(BytesUpdater.class, Map.of()), cache, null);
        final TopicUpdateControl.Updater.UpdateCallback callback =
            stub(TopicUpdateControl.Updater.UpdateCallback.class, Map.of());

        // The null path is refused with IllegalArgumentException; the next steps show that the
        // failed call left nothing that blocks a later one.
        assertThrows(IllegalArgumentException.class, () -> updater.update(null, value, callback));

        // The update runs on a common-pool thread; get throws TimeoutException if it has not
        // finished within five seconds, which fails the test.
        CompletableFuture.runAsync(() -> updater.update("t", value, callback)).get(5, TimeUnit.SECONDS);
        assertEquals(value, cache.get("t"));
    }
}
