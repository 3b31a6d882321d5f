/*
 * Tracks which session binding supplies content for which topic path. Sources live in pools,
 * stored in a hierarchy index by canonical path; each pool is built from the policy found for its
 * path, and a cache maps each binding to its registered source. Registration and removal are
 * synchronized on the registry, while getUpdater reads the concurrent cache and the index without
 * taking the lock.
 */
package com.dortaria.diffusion.sources.registry;

import com.dortaria.diffusion.topics.collections.DefaultHierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexImpl;
import com.dortaria.diffusion.topics.selectors.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TopicSourceRegistryImpl implements TopicSourceRegistry<TopicSourceRegistry.SessionBinding> {

    /**
     * The cache of sources if they have been registered.
     */
    private final Map<SessionBinding, TopicSource> sourceCache =
        new ConcurrentHashMap
        <SessionBinding, TopicSource>();

    /**
     * The policies applied to the different paths.
     */
    private final HierarchyIndex<SourcePolicy> policies;

    /**
     * The pools containing the sources for each topic path.
     */
    private final HierarchyIndex<SourcePool> pools = new HierarchyIndexImpl<TopicSourceRegistry.SourcePool>();

    /**
     * Constructor.
     */
    public TopicSourceRegistryImpl(SourcePolicy defaultPolicy) {
        policies =
            new DefaultHierarchyIndex<SourcePolicy>(defaultPolicy);
    }


    @Override
    public synchronized void registerSource(SessionBinding key, String topicPath, Callback callback) {

        SourcePool pool;

        String canonical = TopicPathUtilities.canonicalisePath(topicPath);
        try {

            // Registration is refused if a pool already exists under a deeper path; the failure is
            // reported with a null exception.
            if (pools.hasDescendants(canonical)) {
                // A pool already exists below this path
                callback.onFailure(null);
                return;
            }

            Pair<SourcePool,String> existing = pools.findFirstWithPath(canonical);

            if (existing == null) {
                pool = createPool(canonical);
            }
            else {
                // A pool was found, but it is stored under a different path than the one
                // requested, so the source cannot join it; only a pool at exactly this canonical
                // path is reused.
                if (!canonical.equals(existing.getSecond())) {
                    callback.onFailure(null);
                    return;
                }
                pool = existing.getFirst();
            }

            TopicSource source = pool.register(key);
            // Caching the source by binding lets removeSource and getUpdater find it later without
            // searching the pools.
            sourceCache.put(key, source);
            callback.onSuccess(source.getState());
        }
        catch (RegistrationException e) {
            callback.onFailure(e);
        }
    }

    @Override
    public synchronized void removeSource(SessionBinding key) {
        TopicSource source = sourceCache.remove(key);

        if (source != null) {
            String path = source.getTopicPath();
            SourcePool pool = pools.findLast(path);
            pool.unregister(source);
            source.close();

            // A pool left without an active source is dropped from the index, and the filter
            // removes only this exact pool instance at the path.
            if (!pool.hasActive()) {
                this.pools.remove(path, new EqualityFilter<SourcePool>(pool));
            }
        }
    }


    @Override
    public Updater getUpdater(SessionBinding key, String topicPath) {
        TopicSource source = sourceCache.get(key);

        String canonical = TopicPathUtilities.canonicalisePath(topicPath);
        Pair<SourcePool,String> pool = pools.findLastWithPath(canonical);

        // An updater is returned only when the binding's source was registered at the same path as
        // the pool found for the requested topic; otherwise null is returned.
        if (source != null && pool != null && source.getTopicPath().equals(pool.getSecond())) {
            return source.getUpdater(canonical);
        }

        return null;
    }

    /**
     * Create a SourcePool for this TopicPath based on policies.
     */
    private SourcePool createPool(String path) {
        // The policy index was seeded with the constructor's default policy, and the policy it
        // returns builds the pool through obtainPool.
        SourcePolicy policy = policies.findLast(path);
        SourcePool pool = policy.obtainPool(path);
        // Registration and removal hold the registry's lock, so no pool is stored at this path
        // in the meantime; if one were, it would be used and the newly obtained one discarded.
        if (this.pools.putIfAbsent(path, pool) == null) {
            return pool;
        }
        else {
            return this.pools.get(path);
        }
    }


    private static class EqualityFilter<T> implements HierarchyIndex.Filter<T> {

        private final T value;


        public EqualityFilter(T value) {
            this.value = value;
        }


        @Override
        public boolean accept(T match) {
            // Compares by reference rather than equals, so a different but equal pool stored at
            // the same path is left in place.
            return match == value;
        }

    }
}
