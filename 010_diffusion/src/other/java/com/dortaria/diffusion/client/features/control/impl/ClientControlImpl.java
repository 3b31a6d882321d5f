/*
 * Sends session-management commands to the server: closing sessions, setting conflation, changing
 * roles and properties, and reading properties and session locks. It also registers event,
 * property and queue listeners. Each operation either delegates to one of the two registration
 * objects passed in, or sends a request through a service reference that the constructor obtains
 * once from the session's service locator. Most operations come in pairs, one acting on a single
 * session id and one on a filter expression, and the filter forms extract a count from a
 * CountOrParserErrors reply with getCountChecked. Session fetch requests are created per call
 * around one shared fetch context.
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
import com.dortaria.diffusion.java7.Functions;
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

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ClientControl}.
 */
@Immutable
public class ClientControlImpl extends AbstractFeature implements InternalClientControl {

    /**
     * The registration for queue event handlers.
     */
    private final QueueEventHandlerRegistration queueEventHandlerRegistration;

    /**
     * The proxy for the session event registration service.
     */
    private final SessionEventRegistration sessionEventRegistration;

    /**
     * The proxy for the service to set session conflation.
     */
    private final ServiceReference<SetClientQueueConflationRequest, Void> conflateService;

    /**
     * The proxy for the service to set session conflation via filter.
     */
    private final ServiceReference<SetClientQueueConflationFilterRequest, CountOrParserErrors> conflateFilterService;

    /**
     * The proxy for the service to close sessions.
     */
    private final ServiceReference<CloseClientRequest, Void> closeService;

    /**
     * The proxy for the service to change authorisation roles for sessions selected via a filter.
     */
    private final ServiceReference<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> changeRolesFilterService;

    /**
     * The proxy for the service to change authorisation roles.
     */
    private final ServiceReference<ChangeAuthorisationRolesRequest, Void> changeRolesService;

    /**
     * The proxy for the service to set session properties.
     */
    private final ServiceReference<SetSessionPropertiesRequest, SetSessionPropertiesResult> setSessionPropertiesService;

    /**
     * The proxy for the service to set session properties via filter.
     */
    private final ServiceReference<SetSessionPropertiesFilterRequest, CountOrParserErrors> setSessionFilterService;

    /**
     * The proxy for the service to obtain session properties.
     */
    private final ServiceReference<GetSessionPropertiesRequest, GetSessionPropertiesResult> getSessionPropertiesService;

    /**
     * The proxy for the service to close sessions via filter.
     */
    private final ServiceReference<String, CountOrParserErrors> closeFilterService;

    /**
     * The proxy for the service to get session lock details.
     */
    private final ServiceReference<String, GetSessionLockResult> getSessionLockService;

    /**
     * The proxy for the service to get the details of all session locks.
     */
    private final ServiceReference<Void, GetSessionLocksResult> getSessionLocksService;

    /**
     * The context for requests to fetch/query some/all the sessions matching some criteria.
     */
    private final SessionFetchContext sessionFetchContext;

    /**
     * Constructor.
     *
     * @param session the session to which this feature is attached
     * @param internalSession the internal session
     * @param queueEventHandlerRegistration the registration for queue event handlers
     * @param sessionEventRegistration the proxy for the session event registration service
     */
    public ClientControlImpl(
        Session session,
        InternalSession internalSession,
        QueueEventHandlerRegistration queueEventHandlerRegistration,
        SessionEventRegistration sessionEventRegistration) {

        // The base feature receives both views of the session before any lookup takes place.
        super(session, internalSession);

        // The two registration objects are stored as given. Only the listener and queue-handler
        // methods use them, and none of the command-sending methods touch them.
        this.queueEventHandlerRegistration = queueEventHandlerRegistration;
        this.sessionEventRegistration = sessionEventRegistration;

        // Every service reference in this class comes from this single locator and is obtained
        // only here.
        ServiceLocator serviceLocator = internalSession
            .getServiceLocator();
        
        closeService = serviceLocator
            .obtainService(CommonServices.CLOSE_CLIENT);

        conflateService = serviceLocator
            .obtainService(CommonServices.SET_CLIENT_CONFLATION);

        changeRolesFilterService = serviceLocator
            .obtainService(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER);

        changeRolesService = serviceLocator
            .obtainService(CommonServices.CHANGE_AUTHORISATION_ROLES);

        setSessionPropertiesService = serviceLocator
            .obtainService(CommonServices.SET_SESSION_PROPERTIES);

        setSessionFilterService = serviceLocator
            .obtainService(CommonServices.SET_SESSION_PROPERTIES_FILTER);

        getSessionPropertiesService = serviceLocator
            .obtainService(CommonServices.GET_SESSION_PROPERTIES);

        closeFilterService = serviceLocator
            .obtainService(CommonServices.CLOSE_CLIENT_FILTER);

        conflateFilterService = serviceLocator
            .obtainService(CommonServices.SET_CLIENT_CONFLATION_FILTER);

        getSessionLockService = serviceLocator
            .obtainService(CommonServices.GET_SESSION_LOCK);

        getSessionLocksService = serviceLocator
            .obtainService(CommonServices.GET_SESSION_LOCKS);

        // The fetch context pairs the fetch service with the session's maximum message size. That
        // size is read once at construction, and every request from sessionFetchRequest shares
        // this same context.
        sessionFetchContext = new SessionFetchContext(
            serviceLocator
                .obtainService(CommonServices.SESSION_FETCH),
            session
                .getAttributes()
                .getMaximumMessageSize());
    }

    @Override
    public CompletableFuture<Registration> addSessionEventListener(
        SessionEventStream listener,
        SessionEventParameters parameters) {

        // A null listener or null parameters throw before registration is attempted. The identity
        // mapping adapts the stage returned by the registration service to the declared
        // Registration future type.
        return
            sessionEventRegistration
                .registerSessionEventStream(
                    Objects.requireNonNull(listener, "listener is null"),
                    Objects.requireNonNull(parameters, "parameters is null"))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Registration> setSessionPropertiesListener(
        SessionPropertiesStream listener,
        String... requiredProperties) {

        // Only the listener is null-checked here. The varargs property names are wrapped with
        // ImmutableSet.of before being handed to the registration service.
        return
            sessionEventRegistration
                .registerSessionPropertiesStream(
                    Objects.requireNonNull(listener, "listener is null"),
                    ImmutableSet.of(requiredProperties))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Map<String, String>> getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties) {

        // toInternalSessionId checks and casts the id. The property names are null-checked and
        // copied with ImmutableSet.from, and the reply is unpacked with getPropertiesChecked.
        return
            getSessionPropertiesService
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

        // The map is checked first. The session id is checked only later inside
        // toInternalSessionId, but a null id still throws from this call, before anything is sent.
        Objects.requireNonNull(properties, "properties is null");

        // Both collections are filled by the splitter and sent together in one request. For
        // example, the input {a=1, b=null} becomes the overwrite map {a=1} and the remove list
        // [b].
        Map<String, String> overwriteProperties = new HashMap<>();
        List<String> removeProperties = new ArrayList<>();

        extractOverwriteAndRemoveProperties(properties, overwriteProperties, removeProperties);

        CompletableFuture<SetSessionPropertiesResult> cf =
            setSessionPropertiesService
                .sendCommand(
                    new SetSessionPropertiesRequest(
                        toInternalSessionId(sessionId),
                        overwriteProperties,
                        removeProperties));

        // The reply is reduced to the full property map returned by getAllProperties.
        return cf.thenApply(SetSessionPropertiesResult::getAllProperties);
    }

    @Override
    public CompletableFuture<SessionFilterOperationResult> setSessionProperties(
            String filter,
            Map<String, String> properties) {

        // Both arguments are checked before the map is split, so nothing is sent if either one is
        // null.
        Objects.requireNonNull(filter, "filter is null");
        Objects.requireNonNull(properties, "properties is null");

        Map<String, String> overwriteProperties = new HashMap<>();
        List<String> removeProperties = new ArrayList<>();
        extractOverwriteAndRemoveProperties(properties, overwriteProperties, removeProperties);

        // The count from getCountChecked is wrapped in a lambda that implements
        // SessionFilterOperationResult. For example, if the filter matched three sessions, the
        // result reports 3.
        return
            setSessionFilterService
                .sendCommand(
                    new SetSessionPropertiesFilterRequest(
                        filter,
                        overwriteProperties,
                        removeProperties))
                .thenApply(CountOrParserErrors::getCountChecked)
                .thenApply(count -> () -> count);
    }

    /**
     * Splits the properties into those to set and those to remove (null values).
     */
    private static void extractOverwriteAndRemoveProperties(
        Map<String, String> properties,
        Map<String, String> overwriteProperties,
        List<String> removeProperties) {

        // A null value marks a key for removal, and any other value overwrites that key. Each key
        // lands in exactly one of the two outputs, because map entries have unique keys.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                removeProperties.add(entry.getKey());
            }
            else {
                overwriteProperties.put(entry.getKey(), value);
            }
        }
    }

    @Override
    public CompletableFuture<Registration> setQueueEventHandler(QueueEventStream handler) {
        // A null handler throws before delegation. Identity adapts the returned stage to the
        // Registration future type.
        return
            queueEventHandlerRegistration
                .registerQueueEventHandler(
                    Objects.requireNonNull(handler, "handler is null"))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> close(SessionId sessionId) {
        // The id is null-checked and cast before the close request is built. The Void reply passes
        // through identity.
        return
            closeService
                .sendCommand(
                    new CloseClientRequest(
                        toInternalSessionId(sessionId)))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<SessionFilterOperationResult> close(String filter) {
        // For the filter form, the filter string itself is the entire request. The matched-session
        // count is extracted and wrapped as a SessionFilterOperationResult, in the same way as for
        // filtered property setting.
        return
            closeFilterService
                .sendCommand(
                    Objects.requireNonNull(filter, "filter is null"))
                .thenApply(CountOrParserErrors::getCountChecked)
                .thenApply(count -> () -> count);
    }

    @Override
    public CompletableFuture<?> setConflated(SessionId sessionId, boolean conflate) {
        // The request carries the converted id and the conflation flag, which is sent whether it
        // is true or false.
        return
            conflateService
                .sendCommand(
                    new SetClientQueueConflationRequest(
                        toInternalSessionId(sessionId),
                        conflate))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<SessionFilterOperationResult> setConflated(String filter, boolean conflate) {
        // The filter is null-checked while the request is built, and the count reply is wrapped
        // the same way as in the other filter operations.
        return
            conflateFilterService
                .sendCommand(
                    new SetClientQueueConflationFilterRequest(
                        Objects.requireNonNull(filter, "filter is null"),
                        conflate))
                .thenApply(CountOrParserErrors::getCountChecked)
                .thenApply(count -> () -> count);
    }

    /**
     * All id-based operations go through this method. It checks for null first, then casts, so a
     * SessionId from another implementation fails with ClassCastException before anything is sent.
     */
    private static InternalSessionId toInternalSessionId(SessionId sessionId) {
        return (InternalSessionId) Objects.requireNonNull(sessionId, "sessionId is null");
    }

    @Override
    public CompletableFuture<?> changeRoles(
        SessionId sessionId,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException {

        // The role sets are validated before the session id is converted. Invalid sets are
        // therefore reported even when sessionId is also null.
        checkRolesSets(rolesToRemove, rolesToAdd);

        return
            changeRolesService
                .sendCommand(
                    new ChangeAuthorisationRolesRequest(
                        toInternalSessionId(sessionId),
                        rolesToRemove,
                        rolesToAdd))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Integer> changeRoles(
        String filter,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException {

        // The filter is checked first and the role sets second, both before any command is sent.
        Objects.requireNonNull(filter, "filter is null");

        checkRolesSets(rolesToRemove, rolesToAdd);

        // Unlike the other filter operations, this one returns the checked count directly as an
        // Integer rather than wrapping it in a result object.
        return
            changeRolesFilterService
                .sendCommand(
                    new ChangeAuthorisationRolesFilterRequest(
                        filter,
                        rolesToRemove,
                        rolesToAdd))
                .thenApply(CountOrParserErrors::getCountChecked);
    }

    private static void checkRolesSets(
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException {

        // Both sets must be non-null, at least one must be non-empty, and they must share no role.
        // For example, remove {admin} with add {} is accepted, both empty throws, and remove
        // {admin} with add {admin, user} throws because admin appears in both.
        Objects.requireNonNull(rolesToRemove, "rolesToRemove is null");
        Objects.requireNonNull(rolesToAdd, "rolesToAdd is null");

        if (rolesToRemove.isEmpty() && rolesToAdd.isEmpty()) {
            throw new IllegalArgumentException("Both rolesToRemove and rolesToAdd sets are empty");
        }
        else if (!Collections.disjoint(rolesToRemove, rolesToAdd)) {
            throw new IllegalArgumentException("Sets rolesToRemove and rolesToAdd contain same role(s)");
        }
    }

    @Override
    public SessionFetchRequest sessionFetchRequest() {
        // Each call returns a new, unconfigured request. Only the shared fetch context carries
        // over between calls.
        return new SessionFetchRequestImpl(sessionFetchContext);
    }

    @Override
    public CompletableFuture<SessionLockDetails> getSessionLock(String lockName) {
        // A null lock name throws before sending, and the reply is reduced to its lock details.
        return
            getSessionLockService
                .sendCommand(
                    Objects.requireNonNull(lockName, "lockName is null"))
                .thenApply(GetSessionLockResult::getLockDetails);
    }

    @Override
    public CompletableFuture<Map<String, SessionLockDetails>> getSessionLocks() {
        // Null fills the Void request, and the reply is unwrapped to the map that getDetails
        // returns.
        return
            getSessionLocksService
                .sendCommand(null)
                .thenApply(GetSessionLocksResult::getDetails);
    }
}
