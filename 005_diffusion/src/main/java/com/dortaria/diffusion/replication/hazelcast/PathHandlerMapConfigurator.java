/*
 * Configures the path scope handlers map with a merge policy and, unless disabled by system
 * property, a near cache that reads backup data. The nested merge policy resolves split-brain
 * conflicts by building a fresh hierarchy index: it copies the existing side's entries, then
 * unions the incoming side's handler sets into them path by path.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MergePolicyConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.spi.merge.MergingValue;
import com.hazelcast.spi.merge.SplitBrainMergePolicy;
import com.hazelcast.spi.properties.ClusterProperty;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Hazelcast configuration of the path scope handlers map.
 *
 */
@Immutable
public final class PathHandlerMapConfigurator implements HazelcastConfigurator {

    /**
     * Thread safety is off because each merge builds and fills its own index within a single call.
     */
    private static final HierarchyIndexBuilder<Set<String>> HIERARCHY_INDEX_BUILDER =
        new HierarchyIndexBuilder<Set<String>>().withThreadSafety(false);

    /**
     * Near caching can be disabled with a system property.
     */
    private static final boolean DISABLE_NEAR_CACHING =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.clustering.disable_near_cache");

    @Override
    public void configureNode(Config config) {
        configureMap(config, "df.hz.path_scope_handlers", mapConfig -> {
            // This is a node-wide property rather than a map setting, so with it off, near cache
            // invalidations for every map are sent individually instead of batched.
            config.setProperty(
                ClusterProperty.CACHE_INVALIDATION_MESSAGE_BATCH_ENABLED.getName(),
                "false"
            );

            MergePolicyConfig mpc =
                new MergePolicyConfig().setPolicy(PathHandlerMapMergePolicy.class.getName());

            mapConfig.setMergePolicyConfig(mpc);

            // Invalidate-on-change keeps near-cached entries from going stale after updates
            // elsewhere in the cluster.
            if (!DISABLE_NEAR_CACHING) {
                NearCacheConfig ncc = new NearCacheConfig()
                    .setInMemoryFormat(InMemoryFormat.OBJECT)
                    .setInvalidateOnChange(true);

                mapConfig.setNearCacheConfig(ncc);
                // Lets a member answer reads from its local backup replica instead of going to the
                // partition owner.
                mapConfig.setReadBackupData(true);
            }
        });
    }

    /**
     * Handles split-brain merges of path handler map entries.
     *
     */
    static class PathHandlerMapMergePolicy
            implements SplitBrainMergePolicy<
                StringSetHierarchyIndexWrapper,
                MergingValue<StringSetHierarchyIndexWrapper>,
                StringSetHierarchyIndexWrapper> {

        @Override
        public StringSetHierarchyIndexWrapper merge(
                MergingValue<StringSetHierarchyIndexWrapper> mergingValue,
                MergingValue<StringSetHierarchyIndexWrapper> existingValue) {

            // No entry exists on this side, so the incoming value is taken as is.
            if (existingValue == null) {
                return mergingValue.getValue();
            }

            StringSetHierarchyIndexWrapper mv = mergingValue.getValue();
            StringSetHierarchyIndexWrapper ev = existingValue.getValue();

            HierarchyIndex<Set<String>> update = HIERARCHY_INDEX_BUILDER.build();

            if (ev != null) {
                // Since the index starts empty, putIfAbsent simply copies every existing path and
                // its set.
                ev.getHierarchyIndex().forEach(update::putIfAbsent);
            }

            if (mv != null) {
                // Example: existing a/b -> {s1} and incoming a/b -> {s2}, a/c -> {s3} merge to a/b
                // -> {s1, s2} and a/c -> {s3}.
                mv.getHierarchyIndex().forEach(
                    (key, value) -> update.compute(key, oldVal ->
                    {
                        if (oldVal == null) {
                            return value;
                        }

                        // Copy the existing set rather than modifying it in place
                        Set<String> ret = new HashSet<>(oldVal);

                        ret.addAll(value);
                        return ret;
                    })
                );
            }

            // A new wrapper is returned, leaving both input values unchanged.
            return new StringSetHierarchyIndexWrapper(update);
        }

        /**
         * The policy has no fields, so its serialized form is empty in both directions.
         */
        @Override
        public void writeData(ObjectDataOutput out) {
            // ESCA-JAVA0025: Nothing to do.
            // No data to write
        }

        @Override
        public void readData(ObjectDataInput in) {
            // ESCA-JAVA0025: Nothing to do.
            // No data to read
        }
    }
}
