package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Primary implementation of a {@link ControlRegistry}.
 */
@ThreadSafe
public class ControlRegistryImpl implements ControlRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(ControlRegistryImpl.class);

    /** Server scope control points, keyed by service or by service/qualifier pair */
    private final ConcurrentMap<Object, ServerControlPointImpl<?, ?>> serverControlPoints = new ConcurrentHashMap<>();

    /** Topic scope control points, keyed by service */
    private final ConcurrentMap<ServiceDefinition<?, ?>, TopicControlPointsImpl<?, ?>>
    topicControlPoints = new ConcurrentHashMap<>();

    /** Used to record when endpoints were last added */
    private final TimeSource timeSource;

    /**
     * The constructor.
     *
     * @param timeSource The time source.
     */
    public ControlRegistryImpl(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    /**
     * Unqualified control points are keyed by the service itself, and qualified ones by a Pair, so
     * the two never share an entry.
     */
    @Override
    public <C, R> ServerControlPoint<C, R> getServerControlPoint(ServiceDefinition<C, R> service)
        throws UnknownControlPointException {
        // The cast holds because only ensureServerControlPoint stores under this key, using the
        // same service and therefore the same C and R.
        @SuppressWarnings("unchecked")
        ServerControlPointImpl<C, R> result = (ServerControlPointImpl<C, R>) serverControlPoints.get(service);
        if (result == null) {
            throw new UnknownControlPointException("no server-scope control point for " + service);
        }
        return result;
    }

    @Override
    public <C, R> ServerControlPoint<C, R> ensureServerControlPoint(ServiceDefinition<C, R> service) {
        // A candidate is built on every call and dropped if one already exists. It holds no
        // resources, and putIfAbsent makes all concurrent callers receive the same instance.
        ServerControlPointImpl<C, R> newCP = new ServerControlPointImpl<>(service);
        @SuppressWarnings("unchecked")
        ServerControlPointImpl<C, R> previous =
                (ServerControlPointImpl<C, R>) serverControlPoints.putIfAbsent(service, newCP);
        return previous != null ? previous : newCP;
    }

    @Override
    public <C, R> ServerControlPoint<C, R> getServerControlPoint(ServiceDefinition<C, R> service, Object qualifier)
        throws UnknownControlPointException {
        // The same qualifier used with a different service gives a different key and a separate
        // control point.
        Pair<ServiceDefinition<C, R>, Object> key = Pair.of(service, qualifier);
        @SuppressWarnings("unchecked")
        ServerControlPointImpl<C, R> result = (ServerControlPointImpl<C, R>) serverControlPoints.get(key);
        if (result == null) {
            throw new UnknownControlPointException("no server-scope control point for " + qualifier);
        }
        return result;
    }

    @Override
    public <C, R> ServerControlPoint<C, R> ensureServerControlPoint(ServiceDefinition<C,R> service, Object qualifier) {
        Pair<ServiceDefinition<C, R>, Object> key = Pair.of(service, qualifier);
        ServerControlPointImpl<C, R> newCP = new ServerControlPointImpl<>(service);
        @SuppressWarnings("unchecked")
        ServerControlPointImpl<C, R> previous = (ServerControlPointImpl<C, R>) serverControlPoints.putIfAbsent(key, newCP);
        return previous != null ? previous : newCP;
    }

    @Override
    public <C, R> TopicControlPoints<C, R> getTopicControlPoints(ServiceDefinition<C, R> service)
        throws UnknownControlPointException {
        @SuppressWarnings("unchecked")
        TopicControlPointsImpl<C, R> result = (TopicControlPointsImpl<C, R>)  topicControlPoints.get(service);
        if (result == null) {
            throw new UnknownControlPointException("no topic hierarchy scope control points for " + service);
        }
        return result;
    }

    @Override
    public <C, R> TopicControlPoints<C, R> ensureTopicControlPoints(ServiceDefinition<C, R> service) {
        // Same create-then-putIfAbsent pattern as the server scope, so there is one
        // TopicControlPointsImpl per service.
        TopicControlPointsImpl<C, R> newCP = new TopicControlPointsImpl<>(service);
        @SuppressWarnings("unchecked")
        TopicControlPointsImpl<C, R> previous =
                (TopicControlPointsImpl<C, R>) topicControlPoints.putIfAbsent(service, newCP);
        return previous != null ? previous : newCP;
    }

    /**
     * A pool of bindings for a service, owned by a single control group.
     *
     * @param <C> The command class.
     * @param <R> The return class.
     */
    private class BindingPool<C, R> {

        /**
         * A pool is owned by one control group for its whole life. It starts with one binding but
         * can become empty after removals, and it stays registered when empty.
         */
        private final ServiceDefinition<C, R> serviceDefinition;

        private final ControlGroup group;

        private final ConcurrentMap<ServiceWiring, Binding<C, R>> bindings =
            new ConcurrentHashMap<>();

        private final EndPointBindingImpl endPointBinding;


        /**
         * Constructs a new {@code BindingPool}.
         *
         * @param serviceDefinition The server's service implementation.
         * @param provider      The control group that owns the pool.
         * @param firstEndpoint The initial endpoint to add.
         * @param firstBinding  The initial binding to add.
         */
        BindingPool(ServiceDefinition<C, R> serviceDefinition, ControlGroup provider, ServiceWiring firstEndpoint,
                Binding<C, R> firstBinding) {
            // The initial endpoint is put directly, not through endPointAdded. lastAddedTime
            // therefore stays 0 until a later endpoint is added.
            this.endPointBinding = new EndPointBindingImpl();
            this.serviceDefinition = serviceDefinition;
            this.group = provider;
            bindings.put(firstEndpoint, firstBinding);
        }

        /**
         * Adds the given binding iff there is no mapping for the provided
         * endpoint currently in place.
         *
         * @param provider The control group sending the request.
         * @param endpoint The endpoint to add the binding for.
         * @param binding  Binding to add.
         * @throws ControlBindingException when {@code provider} does not match
         *                                 the control group of this pool, or the
         *                                 endpoint is already bound.
         */
        void addIfAbsent(ControlGroup provider, ServiceWiring endpoint, Binding<C, R> binding)
            throws ControlBindingException {
            // The ownership check comes first, so a foreign group is rejected even for a new
            // endpoint, and nothing is stored.
            if (!group.equals(provider)) {
                throw new ControlBindingException(String.format(
                    "Control group '%s' is incompatible with existing binding %s",
                    provider, this));
            }

            // A duplicate endpoint keeps its existing binding, and the cached endpoint list is
            // left untouched.
            if (bindings.putIfAbsent(endpoint, binding) != null) {
                throw new ControlBindingException(String.format(
                    "Endpoint '%s' is already bound to %s", endpoint, this));
            }

            // The cache is invalidated after the put, so the next rebuild includes the new
            // endpoint.
            endPointBinding.endPointAdded();

        }

        /**
         * Removes the endpoint from the pool, if the pool is owned by the
         * given control group.
         *
         * @param name The control group of the endpoint being removed.
         * @param key  The endpoint to remove.
         */
        void removeFromGroup(ControlGroup name,
            ServiceWiring key) {
            // A removal request from a group that does not own the pool is ignored without an
            // error.
            if (group.equals(name)) {

                // The cache is invalidated only when an entry was actually removed.
                if (bindings.remove(key) != null) {
                    endPointBinding.endPointRemoved();
                    LOG.debug("removed ServiceLocator for {} from {}",
                        key, this);
                }
            }
        }

        /**
         * Gets a binding.
         *
         * @param loadBalancingStrategy The load balancing strategy to use to
         *                              choose a binding.
         * @return The binding, or null if no endpoint can be chosen.
         */
        public Binding<C, R> getBinding(LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy) {
            Binding<C, R> binding;
            // The strategy selects from a cached list that may lag behind the bindings map, so an
            // endpoint removed meanwhile maps to null and selection is repeated. The loop ends
            // only when the strategy returns null or returns an endpoint still present in
            // bindings.
            do {
                ServiceWiring selection =
                    loadBalancingStrategy.select(endPointBinding);
                if (selection == null) {
                    // The guard skips the text lookup when info logging is off.
                    if (LOG.isInfoEnabled()) {
                        LOG.info(I18nUtils.getText("CONTROL_REGISTRY_NO_CONTROLLER"), this);
                    }
                    return null;
                }
                binding = bindings.get(selection);
            }
            while (binding == null);
            return binding;
        }

        /**
         * A more useful toString() that inherited classes can override.
         *
         * @return The detailed string representation.
         */
        public String toStringDetail() {
            return String.format(
                "service=%s, control group=%s, locators=%s",
                serviceDefinition, group, bindings);
        }

        @Override
        public String toString() {
            return "ControlBinding(" + toStringDetail() + ")";
        }

        /**
         * The endpoints of this pool, as seen by a load balancing strategy.
         */
        private final class EndPointBindingImpl implements LoadBalancingStrategy.EndPointBinding<ServiceWiring> {

            /**
             * null marks the list as stale. Writers only reset it, and readers rebuild it on
             * demand.
             */
            private volatile List<ServiceWiring> endpointList;

            /**
             * Milliseconds from the registry's timeSource.
             */
            private volatile long lastAddedTime;

            synchronized void endPointAdded() {
                this.endpointList = null;
                lastAddedTime = timeSource.currentTimeMillis();
            }

            synchronized void endPointRemoved() {
                this.endpointList = null;
            }

            @Override
            public boolean isAvailable(ServiceWiring endPoint) {
                // Reads the live map, so the result can differ from the cached list returned by
                // getAvailableEndPoints.
                return bindings.containsKey(endPoint);
            }

            @Override
            public synchronized List<ServiceWiring> getAvailableEndPoints() {
                // The snapshot is copied from the live key set and wrapped so a strategy cannot
                // modify it.
                if (endpointList == null) {
                    // rebuilt under the same lock as the invalidations, so a
                    // stale copy cannot overwrite a later reset.
                    endpointList =
                        Collections.unmodifiableList(new ArrayList<>(bindings.keySet()));
                }
                return endpointList;
            }

            @Override
            public long lastAddedTime() {
                return lastAddedTime;
            }
        }
    }

    /**
     * A server scope control point for a particular service.
     *
     * @param <C> Command type.
     * @param <R> Result type.
     */
    @ThreadSafe
    private final class ServerControlPointImpl<C, R> implements GlobalControlPoint<C, R> {
        private final ServiceDefinition<C, R> serviceDefinition;

        /**
         * The pool of bindings for the service, or null if there is none.
         */
        @GuardedBy("this")
        private BindingPool<C, R> pool = null;

        ServerControlPointImpl(ServiceDefinition<C, R> serviceDefinition) {
            this.serviceDefinition = serviceDefinition;
        }

        @Override
        public void addToPool(ControlGroup group,
                ServiceWiring endpoint,
                ServiceLocator sl) throws ControlBindingException {
            addToPool(group, endpoint, sl, null);
        }

        @Override
        public void addToPool(ControlGroup group,
            final ServiceWiring endpoint,
            final ServiceLocator sl, final Object attachment) throws ControlBindingException {
            // Built outside the lock. Each getServiceReference call asks the locator again rather
            // than caching the result.
            Binding<C, R> binding = new Binding<C, R>() {

                @Override
                public ServiceReference<C, R> getServiceReference() {
                    return sl.obtainService(serviceDefinition);
                }

                @Override
                public ServiceWiring getEndPoint() {
                    return endpoint;
                }

                @Override
                public Object getAttachment() {
                    return attachment;
                }

            };
            // Checking for null and creating the pool must happen together under the lock.
            // Otherwise two first adders could each create a pool, and one pool and its endpoint
            // would be lost.
            synchronized (this) {
                if (pool == null) {
                    pool = new BindingPool<>(serviceDefinition, group, endpoint, binding);
                    LOG.debug("created {}", pool);
                }
                else {
                    pool.addIfAbsent(group, endpoint, binding);
                }
            }
        }

        @Override
        public void removeFromPool(ControlGroup group,
                ServiceWiring endpoint) {
            synchronized (this) {
                if (pool != null) {
                    pool.removeFromGroup(group, endpoint);
                }
            }
        }

        @Override
        public void removePool(ControlGroup group) {
            synchronized (this) {
                // A removePool call from a group that does not own the pool has no effect.
                if (pool != null && this.pool.group.equals(group)) {
                    LOG.debug("removed {}", pool);
                    // Drops every endpoint of the pool at once. A later add from any group starts
                    // a new pool.
                    this.pool = null;
                }
            }
        }

        @Override
        public ServiceReference<C, R> getReference(LoadBalancingStrategy<ServiceWiring> loadBalancer) {
            BindingPool<C, R> p;
            // Only the field read is locked, so the load balancing strategy runs outside this
            // monitor. A pool removed after the read can still serve this call.
            synchronized (this) {
                p = this.pool;
            }
            if (p == null) {
                // null means no pool exists. A ClosedServiceReference, below, means a pool exists
                // but no endpoint could be selected.
                return null;
            }
            Binding<C, R> binding = p.getBinding(loadBalancer);
            if (binding == null) {
                return new ClosedServiceReference<>();
            }
            return binding.getServiceReference();
        }

        @Override
        public Binding<C, R> chooseBinding(LoadBalancingStrategy<ServiceWiring> loadBalancer) {
            BindingPool<C, R> p;
            synchronized (this) {
                p = this.pool;
            }
            if (p == null) {
                return null;
            }
            return p.getBinding(loadBalancer);
        }
    }

    /**
     * Collection of service binding pools for a particular service
     * indexed by topic path.
     *
     * @param <C> The type of command that can be sent.
     * @param <R> The type of result that is returned.
     */
    @ThreadSafe
    private final class TopicControlPointsImpl<C, R> implements PathControlPoints<C, R> {
        private final ServiceDefinition<C, R> serviceDefinition;

        /**
         * find gives the longest-matching-path lookup, so the pool at "a" serves "a/b/c"
         * unless a pool with an endpoint exists at "a/b" or "a/b/c".
         */
        private final HierarchyIndex<BindingPool<C, R>> poolsByPath =
            new HierarchyIndexBuilder<BindingPool<C, R>>().withParentLinks(true).build();

        TopicControlPointsImpl(ServiceDefinition<C, R> serviceDefinition) {
            this.serviceDefinition = serviceDefinition;
        }

        @Override
        public ControlPoint get(String path) throws InvalidPathException {
            final String canonical = TopicPathUtilities.canonicalisePath(path);
            if (!canonical.isEmpty() && !TopicPathUtilities.isValidPath(canonical)) {
                throw new InvalidPathException("Invalid path: " + path);
            }
            // A new view is created on each call. No pool exists at the path until addToPool is
            // called.
            return new ControlPointForPath(path);
        }

        @Override
        public ServiceReference<C, R> findReference(
            LoadBalancingStrategy<ServiceWiring> loadBalancer,
            String path) {
            BindingPool<C, R> pool = poolsByPath.find(path);

            if (pool == null) {
                return null;
            }

            Binding<C, R> binding = pool.getBinding(loadBalancer);
            if (binding == null) {
                return new ClosedServiceReference<>();
            }
            return binding.getServiceReference();
        }

        @Override
        public Binding<C, R> chooseBinding(LoadBalancingStrategy<ServiceWiring> loadBalancer,
                                           String path) {
            // A pool left empty by removals passes the path to the nearest pool above it
            return poolsByPath.reverseValues(path).map(pool -> pool.getBinding(loadBalancer))
                .filter(Objects::nonNull).findFirst().orElse(null);
        }

        /**
         * A control point for a particular path.
         */
        private final class ControlPointForPath implements ControlPoint {

            private final String path;

            public ControlPointForPath(String path) {
                super();
                this.path = path;
            }

            @Override
            public void addToPool(ControlGroup group,
                                  ServiceWiring endpoint,
                                  final ServiceLocator sl) throws ControlBindingException {
                addToPool(group, endpoint, sl, null);
            }

            @Override
            public void addToPool(ControlGroup group,
                                  final ServiceWiring endpoint,
                                  final ServiceLocator sl,
                                  final Object context) throws ControlBindingException {
                Binding<C, R> binding = new Binding<C, R>() {

                    @Override
                    public ServiceReference<C, R> getServiceReference() {
                        return sl.obtainService(serviceDefinition);
                    }

                    @Override
                    public ServiceWiring getEndPoint() {
                        return endpoint;
                    }

                    @Override
                    public Object getAttachment() {
                        return context;
                    }

                };

                // A pool is built in advance and discarded if one already exists at this path.
                TopicBindingPool<C, R> pool = new TopicBindingPool<>(
                    path, serviceDefinition,
                    group, endpoint, binding);
                LOG.debug("created {}", pool);

                // putIfAbsent means concurrent first adders agree on a single pool. A caller that
                // loses the race goes through addIfAbsent, so it fails if it belongs to another
                // group or repeats an endpoint.
                BindingPool<C, R> existing = poolsByPath.putIfAbsent(path, pool);
                if (existing != null) {
                    existing.addIfAbsent(group, endpoint, binding);
                }
            }

            @Override
            public void removeFromPool(ControlGroup group, ServiceWiring endpoint) {
                // Exact-path lookup, not longest match: only a pool registered at exactly this
                // path is affected. The root path's pool is the index's default value.
                BindingPool<?,?> pool = TopicPathUtilities.canonicalisePath(path).isEmpty() ?
                    poolsByPath.getDefaultValue() : poolsByPath.get(path);
                if (pool != null) {
                    pool.removeFromGroup(group, endpoint);
                }
            }

            @Override
            public void removePool(final ControlGroup group) {
                // Removes the pool at exactly this path, and only if it is owned by the given
                // group.
                BindingPool<C, R> removed = poolsByPath.remove(path,
                    new Predicate<BindingPool<C, R>>() {
                        @Override
                        public boolean test(BindingPool<C, R> value) {
                            return value == null || value.group.equals(group);
                        }
                    });
                if (removed != null) {
                    LOG.debug("removed {}", removed);
                }
            }
        }
    }


    /**
     * A pool of bindings associated with a path.
     *
     * @param <C> The command class.
     * @param <R> The return class.
     */
    private final class TopicBindingPool<C, R> extends BindingPool<C, R> {

        /**
         * Used only for the description, for example "service=S, control group=G, locators={...},
         * path=a/b".
         */
        private final String path;

        /**
         * Constructs a new {@link BindingPool} with the given properties and initial binding.
         *
         * @param path The topic path of the pool.
         * @param serviceDefinition The service.
         * @param provider The control group that owns the pool.
         * @param endpoint The initial endpoint.
         * @param binding The initial binding.
         */
        TopicBindingPool(String path, ServiceDefinition<C, R> serviceDefinition, ControlGroup provider,
                ServiceWiring endpoint, Binding<C, R> binding) {
            super(serviceDefinition, provider, endpoint, binding);
            this.path = path;
        }

        @Override
        public String toStringDetail() {
            return super.toStringDetail() + ", path=" + path;
        }

    }
}
