/*
 * Turns each client-control call into a command sent through a service reference. All of these
 * references are looked up once from the session's service locator in the constructor and held in
 * final fields. Each method first checks its arguments on the calling thread, then builds a
 * request, sends it and maps the reply future to the public result type. Calls naming one session
 * return that session's result, while calls taking a filter string return a count read from a
 * CountOrParserErrors reply. Listener and handler registration goes to the two registration
 * objects passed in, and session fetches share one context built at construction.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.SessionEventRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ClientControl}.
 *
 */
@Immutable
public class ClientControlImpl extends AbstractFeature implements InternalClientControl {
    private final QueueEventHandlerRegistration queueEventHandlerRegistration;
    private final SessionEventRegistration sessionEventRegistration;
    /**
     * Each reference is typed by request and reply: Void replies carry no value, and filter
     * services reply with CountOrParserErrors, which the filter methods reduce to a count through
     * getCountChecked.
     */
    private final ServiceReference<SetClientQueueConflationRequest, Void> conflateService;
    private final ServiceReference<SetClientQueueConflationFilterRequest, CountOrParserErrors> conflateFilterService;
    private final ServiceReference<CloseClientRequest, Void> closeService;
    private final ServiceReference<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> changeRolesFilterService;
    private final ServiceReference<ChangeAuthorisationRolesRequest, Void> changeRolesService;
    private final ServiceReference<SetSessionPropertiesRequest, SetSessionPropertiesResult> setSessionPropertiesService;
    private final ServiceReference<SetSessionPropertiesFilterRequest, CountOrParserErrors> setSessionFilterService;
    private final ServiceReference<GetSessionPropertiesRequest, GetSessionPropertiesResult> getSessionPropertiesService;
    private final ServiceReference<String, CountOrParserErrors> closeFilterService;
    private final ServiceReference<String, GetSessionLockResult> getSessionLockService;
    private final ServiceReference<Void, GetSessionLocksResult> getSessionLocksService;

    /**
     * Shared by every fetch request this feature creates, so the fetch service and message size
     * limit are resolved only once.
     */
    private final SessionFetchContext sessionFetchContext;

    /**
     * Constructor.
     *
     * @param externalSession external session
     * @param internalSession session to associate this feature with
     * @param queueEventHandlerRegistration the registration mechanism for client/queue event handlers
     * @param sessionEventRegistration used to register session listeners
     */
    public ClientControlImpl(
            Session externalSession,
            InternalSession internalSession,
            QueueEventHandlerRegistration queueEventHandlerRegistration,
            SessionEventRegistration sessionEventRegistration) {
        super(externalSession, internalSession);
        this.queueEventHandlerRegistration = queueEventHandlerRegistration;
        this.sessionEventRegistration = sessionEventRegistration;

        ServiceLocator serviceLocator = internalSession.getServiceLocator();
        closeService = serviceLocator.obtainService(CommonServices.CLOSE_CLIENT);
        conflateService = serviceLocator.obtainService(CommonServices.SET_CLIENT_CONFLATION);
        changeRolesFilterService = serviceLocator.obtainService(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER);
        changeRolesService = serviceLocator.obtainService(CommonServices.CHANGE_AUTHORISATION_ROLES);
        setSessionPropertiesService = serviceLocator.obtainService(CommonServices.SET_SESSION_PROPERTIES);
        setSessionFilterService = serviceLocator.obtainService(CommonServices.SET_SESSION_PROPERTIES_FILTER);
        getSessionPropertiesService = serviceLocator.obtainService(CommonServices.GET_SESSION_PROPERTIES);
        closeFilterService = serviceLocator.obtainService(CommonServices.CLOSE_CLIENT_FILTER);
        conflateFilterService = serviceLocator.obtainService(CommonServices.SET_CLIENT_CONFLATION_FILTER);
        getSessionLockService = serviceLocator.obtainService(CommonServices.GET_SESSION_LOCK);
        getSessionLocksService = serviceLocator.obtainService(CommonServices.GET_SESSION_LOCKS);

        // Pairs the session-fetch service with the external session's maximum message size, which
        // is read once here.
        sessionFetchContext = new SessionFetchContext(
            serviceLocator.obtainService(CommonServices.SESSION_FETCH),
            externalSession.getAttributes().getMaximumMessageSize());
    }

    @Override
    public CompletableFuture<Registration> addSessionEventListener(
            SessionEventStream listener,
            SessionEventParameters parameters) {
        // Both arguments are checked before registering; thenApply with identity returns a new
        // dependent stage typed as a Registration future.
        return sessionEventRegistration
                .registerSessionEventStream(
                        Objects.requireNonNull(listener, "listener is null"),
                        Objects.requireNonNull(parameters, "parameters is null"))
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Registration> setSessionPropertiesListener(
            SessionPropertiesStream listener,
            String... requiredProperties) {
        // Only the listener is null-checked; the required property names are handed to the
        // registration as an ImmutableSet.
        return sessionEventRegistration
                .registerSessionPropertiesStream(
                        Objects.requireNonNull(listener, "listener is null"),
                        ImmutableSet.of(requiredProperties))
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Map<String, String>> getSessionProperties(
            SessionId sessionId, Collection<String> requiredProperties) {
        // The session id is checked and cast, and the property names are copied into an
        // ImmutableSet before sending; the returned map is taken from the reply by
        // getPropertiesChecked.
        return getSessionPropertiesService
                .sendCommand(
                        new GetSessionPropertiesRequest(
                                toInternalSessionId(sessionId),
                                ImmutableSet.from(Objects.requireNonNull(requiredProperties, "requiredProperties is null"))))
                .thenApply(GetSessionPropertiesResult::getPropertiesChecked);
    }

    @Override
    public CompletableFuture<Map<String, String>> setSessionProperties(
            SessionId sessionId,
            Map<String, String> properties) {
        // Checked up front so that a null map throws here and not inside the split below; the
        // session id is checked when the request is built, which is still before anything is sent.
        Objects.requireNonNull(properties, "properties is null");

        // Separate properties to set from those to unbind
        Map<String, String> overwriteProperties = new HashMap<>();
        // Both collections are filled in place by the split below and must therefore be mutable;
        // in the incoming map, a null value marks a name to remove.
        List<String> removeProperties = new ArrayList<>();
        // For example, {a=1, b=null} gives overwriteProperties {a=1} and removeProperties [b].
        extractOverwriteAndRemoveProperties(properties, overwriteProperties, removeProperties);

        // One request carries both the values to write and the names to remove, so both kinds of
        // change are sent together; the future then resolves to the map from getAllProperties.
        CompletableFuture<SetSessionPropertiesResult> cf = setSessionPropertiesService
            .sendCommand(new SetSessionPropertiesRequest(
                    toInternalSessionId(sessionId),
                    overwriteProperties,
                    removeProperties));

        return cf
            .thenApply(SetSessionPropertiesResult::getAllProperties);
    }

    @Override
    public CompletableFuture<SessionFilterOperationResult> setSessionProperties(
            String filter,
            Map<String, String> properties) {
        Objects.requireNonNull(filter, "filter is null");
        Objects.requireNonNull(properties, "properties is null");

        // Separate properties to set from those to unbind
        Map<String, String> overwriteProperties = new HashMap<>();
        List<String> removeProperties = new ArrayList<>();
        extractOverwriteAndRemoveProperties(properties, overwriteProperties, removeProperties);

        // Properties are split the same way as in the per-session form, then the reply is reduced
        // to a count. The final lambda returns that count and serves as the
        // SessionFilterOperationResult; for example, a reply count of 3 yields a result that
        // returns 3.
        return setSessionFilterService
            .sendCommand(new SetSessionPropertiesFilterRequest(filter, overwriteProperties, removeProperties))
            .thenApply(CountOrParserErrors::getCountChecked)
            .thenApply(count -> () -> count);
    }

    /**
     * Every entry goes into exactly one of the two outputs, so an empty input leaves both empty.
     */
    private static void extractOverwriteAndRemoveProperties(
        Map<String, String> properties,
        Map<String, String> overwriteProperties,
        List<String> removeProperties) {

        for (Map.Entry<String, String> entry: properties.entrySet()) {
            String value = entry.getValue();
            // A null value means remove the property, not store null as its value.
            if (value == null) {
                removeProperties.add(entry.getKey());
            }
            else {
                overwriteProperties.put(entry.getKey(), value);
            }
        }
    }

    @Override
    public CompletableFuture<Registration> setQueueEventHandler(
            QueueEventStream handler) {
        // Only the handler is checked; the registration and its future come from the queue event
        // handler registration.
        return queueEventHandlerRegistration
                .registerQueueEventHandler(
                        Objects.requireNonNull(handler, "handler is null"))
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<?> close(SessionId sessionId) {
        // toInternalSessionId checks and casts the id before the command is built, so a null or
        // foreign SessionId throws here instead of failing the future.
        return closeService
                .sendCommand(new CloseClientRequest(toInternalSessionId(sessionId)))
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<SessionFilterOperationResult> close(String filter) {
        // The filter string is the whole request; the count in the result comes from
        // getCountChecked on the reply.
        return closeFilterService
                .sendCommand(Objects.requireNonNull(filter, "filter is null"))
                .thenApply(CountOrParserErrors::getCountChecked)
                .thenApply(count -> () -> count);
    }

    @Override
    public CompletableFuture<?> setConflated(SessionId sessionId, boolean conflate) {
        // The reply carries no value, so the returned future only signals completion.
        return conflateService
                .sendCommand(new SetClientQueueConflationRequest(toInternalSessionId(sessionId), conflate))
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<SessionFilterOperationResult> setConflated(String filter, boolean conflate) {
        return conflateFilterService
                .sendCommand(new SetClientQueueConflationFilterRequest(
                        Objects.requireNonNull(filter, "filter is null"),
                        conflate))
            .thenApply(CountOrParserErrors::getCountChecked)
            .thenApply(count -> () -> count);
    }

    /**
     * Rejects null with a NullPointerException, then casts, so any SessionId given to this feature
     * must be an InternalSessionId or a ClassCastException follows. Every per-session method
     * routes its id through here.
     */
    private static InternalSessionId toInternalSessionId(SessionId sessionId) {
        return (InternalSessionId) Objects.requireNonNull(sessionId, "sessionId is null");
    }

    @Override
    public CompletableFuture<?> changeRoles(SessionId sessionId, Set<String> rolesToRemove, Set<String> rolesToAdd)
            throws IllegalArgumentException {
        // The role sets are validated before the session id is cast, so an invalid role change
        // throws IllegalArgumentException even when the id is also bad.
        checkRolesSets(rolesToRemove, rolesToAdd);
        return changeRolesService
                .sendCommand(new ChangeAuthorisationRolesRequest(toInternalSessionId(sessionId), rolesToRemove, rolesToAdd))
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Integer> changeRoles(String filter, Set<String> rolesToRemove,
            Set<String> rolesToAdd) throws IllegalArgumentException {
        // Unlike the other filter methods, this returns the count directly as an Integer instead
        // of wrapping it in a SessionFilterOperationResult.
        Objects.requireNonNull(filter, "filter is null");
        checkRolesSets(rolesToRemove, rolesToAdd);
        return changeRolesFilterService
                .sendCommand(new ChangeAuthorisationRolesFilterRequest(filter, rolesToRemove, rolesToAdd))
                .thenApply(CountOrParserErrors::getCountChecked);
    }

    /**
     * Both sets must be non-null, must not both be empty, and must share no role. For example,
     * removing {admin} while adding {} passes; removing {} while adding {} throws; removing {a}
     * while adding {a, b} throws because a is in both.
     */
    private static void checkRolesSets(Set<String> rolesToRemove, Set<String> rolesToAdd) throws IllegalArgumentException {
        Objects.requireNonNull(rolesToRemove, "rolesToRemove is null");
        Objects.requireNonNull(rolesToAdd, "rolesToAdd is null");

        if(rolesToRemove.isEmpty() && rolesToAdd.isEmpty()) {
            throw new IllegalArgumentException("Both rolesToRemove and rolesToAdd sets are empty");
        }

        if(!Collections.disjoint(rolesToRemove, rolesToAdd)) {
            throw new IllegalArgumentException("Sets rolesToRemove and rolesToAdd contain same role(s)");
        }
    }

    @Override
    public InternalClientControl.SessionFetchRequest sessionFetchRequest() {
        // Each call creates a new request object, and all of them share the one fetch context
        // built in the constructor.
        return new SessionFetchRequestImpl(sessionFetchContext);
    }

    @Override
    public CompletableFuture<SessionLockDetails> getSessionLock(String lockName) {
        // The lock name is the entire request; getLockDetails reduces the reply to the lock
        // details.
        return getSessionLockService
                .sendCommand(Objects.requireNonNull(lockName, "lockName is null"))
                .thenApply(GetSessionLockResult::getLockDetails);
    }

    @Override
    public CompletableFuture<Map<String, SessionLockDetails>> getSessionLocks() {
        // The request type is Void, so null is sent as the request.
        return getSessionLocksService
                .sendCommand(null)
                .thenApply(GetSessionLocksResult::getDetails);
    }
}
