package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;

/**
 * An interface to the registry of "control points" - references to connection
 * endpoints that are exposed as services that can be used to send control
 * commands.
 *
 * <p>Control points are registered at one of two scopes:</p>
 * <dl>
 *   <dt>server scope</dt>
 *   <dd>The control point is identified by a service, optionally together
 *       with a qualifier.</dd>
 *   <dt>topic scope</dt>
 *   <dd>The control points for a service are indexed by topic path. A lookup
 *       uses the control point with the longest matching path.</dd>
 * </dl>
 */
public interface ControlRegistry {

    /**
     * A server scope control point.
     *
     * @param <C> The command class for the service.
     * @param <R> The result object class for the service.
     */
    interface ServerControlPoint<C, R> extends ControlPoint {

        /**
         * Gets a service reference to the server proxy generated from the
         * endpoint chosen using {@code loadBalancing}.
         *
         * @param loadBalancing The load balancing strategy.
         * @return The service reference, or null if there is no pool. A
         * closed service reference is returned if no endpoint can be chosen.
         */
        ServiceReference<C, R> getReference(LoadBalancingStrategy<ServiceWiring> loadBalancing);

        /**
         * Retrieve the binding chosen using {@code loadBalancing} to allow
         * access to the service locator and attached data. You will still
         * need to get a session reference from the selected binding,
         * however by using this method you are guaranteed to be able to
         * get a consistent reference.
         *
         * @param loadBalancing The load balancing strategy.
         * @return The chosen binding, or null if none is available.
         */
        Binding<C, R> chooseBinding(LoadBalancingStrategy<ServiceWiring> loadBalancing);

    }

    /**
     * The topic scope control points for a service, indexed by path.
     *
     * @param <C> The command class for the service.
     * @param <R> The result object class for the service.
     */
    interface TopicControlPoints<C, R> {

        /**
         * Gets the control point for a particular path on the topic tree.
         *
         * @param path The path on which to find control point set (this can
         * be a prefix of a full topic path).
         * @return The control point.
         * @throws InvalidPathException if the path is not a valid path
         */
        ControlPoint get(String path) throws InvalidPathException;

        /**
         * Gets a service reference to the server proxy generated from the
         * endpoint chosen using {@code loadBalancing}.  The control point
         * with the longest (matching) path is chosen.
         *
         * @param loadBalancing The load balancing strategy.
         * @param path The path within the hierarchy to find the longest match.
         * @return A reference, if available.
         */
        ServiceReference<C, R> findReference(
                LoadBalancingStrategy<ServiceWiring> loadBalancing,
                String path);

        /**
         * Get the binding for a particular path on the topic tree. The
         * control point with the longest (matching) path is chosen.
         *
         * @param loadBalancing The load balancing strategy.
         * @param path          The path within the hierarchy to find the
         *                      longest match.
         *
         * @return The binding for the path. Note that this will return the
         * longest matching path set.
         */
        Binding<C, R> chooseBinding(LoadBalancingStrategy<ServiceWiring> loadBalancing,
                String path);

    }

    /**
     * A base interface for a control point at a particular scope (server or
     * topic).
     */
    interface ControlPoint {

        /**
         * Adds the given (end point / locator) to the control binding pool.
         *
         * @param group       The control group that owns this endpoint.
         * @param endpoint    The endpoint of the services.
         * @param serviceLocator A service locator for the endpoint.
         * @throws ControlBindingException is thrown when an endpoint/locator
         * is bound to a service pool that is incompatible with the service
         * pool already associated with the endpoint.
         */
        void addToPool(ControlGroup group, ServiceWiring endpoint, ServiceLocator serviceLocator) throws ControlBindingException;

        /**
         * Adds the given (end point / locator) to the control binding pool.
         *
         * @param group       The control group that owns this endpoint.
         * @param endpoint    The endpoint of the services.
         * @param serviceLocator A service locator for the endpoint.
         * @param context Optional context object.
         * @throws ControlBindingException is thrown when an endpoint/locator
         * is bound to a service pool that is incompatible with the service
         * pool already associated with the endpoint.
         */
        void addToPool(ControlGroup group, ServiceWiring endpoint, ServiceLocator serviceLocator,
                Object context) throws ControlBindingException;

        /**
         * Removes the given endpoint from the control binding pool.
         *
         * @param group The control group that owns this endpoint.
         * @param endpoint the endpoint to remove.
         */
        void removeFromPool(ControlGroup group, ServiceWiring endpoint);

        /**
         * Removes the access for the provided control group from the pool.
         * A pool owned by a different control group is not removed.
         *
         * @param group The group that owns the endpoints.
         */
        void removePool(ControlGroup group);
    }

    /**
     * Returns the server control point for a particular service.
     *
     * @param implementation the service implementation on the client.
     * @param <C> The class of commands expected by the service.
     * @param <R> The class of results expected by the service.
     * @return The server control point.
     * @throws UnknownControlPointException when no server control point is
     * bound to this service.
     */
    <C, R> ServerControlPoint<C, R> getServerControlPoint(ServiceDefinition<C, R> implementation)
            throws UnknownControlPointException;

    /**
     * Returns the server control point for a particular service or creates a
     * new empty control point.
     *
     * @param implementation the service implementation on the client.
     * @param <C> The class of commands expected by the service.
     * @param <R> The class of results expected by the service.
     * @return The server control point.
     */
    <C, R> ServerControlPoint<C, R> ensureServerControlPoint(ServiceDefinition<C,R> implementation);

    /**
     * Returns the server control point for a particular service and qualifier.
     *
     * @param implementation the service implementation on the client.
     * @param qualifier The qualifier that is used to identify this reference.
     * @param <C> The class of commands expected by the service.
     * @param <R> The class of results expected by the service.
     * @return The server control point.
     * @throws UnknownControlPointException when no server control point is
     * bound to this service.
     */
    <C, R> ServerControlPoint<C, R> getServerControlPoint(ServiceDefinition<C,R> implementation,
            Object qualifier) throws UnknownControlPointException;

    /**
     * Returns the server control point for a particular service and qualifier or
     * creates a new empty control point.
     *
     * @param implementation the service implementation on the client.
     * @param qualifier The qualifier that is used to identify this reference.
     * @param <C> The class of commands expected by the service.
     * @param <R> The class of results expected by the service.
     * @return The server control point.
     */
    <C, R> ServerControlPoint<C, R> ensureServerControlPoint(ServiceDefinition<C,R> implementation,
            Object qualifier);

    /**
     * <p>Returns the topic hierarchy scope control points for a particular
     * service.</p>
     *
     * <p>This interface allows access to the individual control points for
     * different parts of the hierarchy that share the same service.</p>
     *
     * @param implementation the service implementation on the client.
     * @param <C> The class of commands expected by the service.
     * @param <R> The class of results expected by the service.
     * @return The control point.
     */
    <C, R> TopicControlPoints<C, R> getTopicControlPoints(ServiceDefinition<C,R> implementation)
            throws UnknownControlPointException;

    /**
     * <p>Returns the topic hierarchy scope control points for a particular
     * service or creates a new empty collection of control points.</p>
     *
     * <p>This interface allows access to the individual control points for
     * different parts of the hierarchy that share the same service.</p>
     *
     * @param implementation the service implementation on the client.
     * @param <C> The class of commands expected by the service.
     * @param <R> The class of results expected by the service.
     * @return The control point.
     */
    <C, R> TopicControlPoints<C, R> ensureTopicControlPoints(ServiceDefinition<C,R> implementation);

    /**
     * A server control point under the name that newer callers use.
     */
    interface GlobalControlPoint<C, R> extends ServerControlPoint<C, R> {
    }

    /**
     * Topic control points under the name that newer callers use.
     */
    interface PathControlPoints<C, R> extends TopicControlPoints<C, R> {
    }

    /**
     * As {@link #getServerControlPoint(ServiceDefinition, Object)}.
     */
    default <C, R> GlobalControlPoint<C, R> getGlobalControlPoint(ServiceDefinition<C, R> implementation,
            Object qualifier) throws UnknownControlPointException {
        return (GlobalControlPoint<C, R>) getServerControlPoint(implementation, qualifier);
    }

    /**
     * As {@link #getServerControlPoint(ServiceDefinition)}.
     */
    default <C, R> GlobalControlPoint<C, R> getGlobalControlPoint(ServiceDefinition<C, R> implementation)
            throws UnknownControlPointException {
        return (GlobalControlPoint<C, R>) getServerControlPoint(implementation);
    }

    /**
     * As {@link #ensureServerControlPoint(ServiceDefinition)}.
     */
    default <C, R> GlobalControlPoint<C, R> ensureGlobalControlPoint(ServiceDefinition<C, R> implementation) {
        return (GlobalControlPoint<C, R>) ensureServerControlPoint(implementation);
    }

    /**
     * As {@link #ensureServerControlPoint(ServiceDefinition, Object)}.
     */
    default <C, R> GlobalControlPoint<C, R> ensureGlobalControlPoint(ServiceDefinition<C, R> implementation,
            Object qualifier) {
        return (GlobalControlPoint<C, R>) ensureServerControlPoint(implementation, qualifier);
    }

    /**
     * As {@link #getTopicControlPoints(ServiceDefinition)}.
     */
    default <C, R> PathControlPoints<C, R> getPathControlPoints(ServiceDefinition<C, R> implementation)
            throws UnknownControlPointException {
        return (PathControlPoints<C, R>) getTopicControlPoints(implementation);
    }

    /**
     * The bindings for a control point.
     *
     * @param <C> The class of commands expected by the service.
     * @param <R> The class of results expected by the service.
     */
    interface Binding<C,R> {

        /**
         * Get a service reference for the endpoint.
         *
         * @return The service reference.
         */
        ServiceReference<C, R> getServiceReference();

        /**
         * Get the connection endpoint.
         *
         * @return The connection endpoint.
         */
        ServiceWiring getEndPoint();

        /**
         * A context object for a binding. The object will be supplied when
         * the binding is created.
         *
         * @return The context object (may be null).
         */
        Object getAttachment();
    }

}
