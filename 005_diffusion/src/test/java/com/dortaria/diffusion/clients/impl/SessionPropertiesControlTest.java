/*
 * Checks ClientImpl.setSessionProperties on sessions built by ClientImpl.create and reads the
 * results back through getSessionProperties().getAllProperties(). The session index and event
 * notifier are real objects, and everything else is a proxy. deepStub lets ClientContext and
 * ConnectorContext answer any unlisted method that returns an interface with another such proxy,
 * so chained calls yield objects rather than null. The second test records the multiplexer
 * client's reevaluateSubscriptions calls through the factory lambda passed to create.
 */
package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiersImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Setting the properties of another session (ClientControl's setSessionProperties, by ID or
 * filter) changes its user-defined properties and the fixed ones a client may set, but neither
 * sets nor removes its other fixed properties, such as its $SessionId, $Principal and $Roles.
 */
class SessionPropertiesControlTest {

    @Test
    void setsUserAndSettableFixedPropertiesButNoOtherFixedProperty() {
        final SessionIndexImpl index = new SessionIndexImpl();
        // Only these three getters are answered. Every other ClientContext method falls through to
        // deepStub's defaults: a further proxy for an interface result, false, 0 or 0L for those
        // primitives, and null otherwise.
        final ClientContext context = deepStub(ClientContext.class, Map.of(
            "getSessionIndex", index,
            "getSessionEventNotifier", new SessionEventNotifiersImpl(),
            "getSessionReplicationStrategy", stub(SessionReplicationStrategy.class, Map.of())));
        // The starting properties hold three fixed ones the update must leave alone, $Country,
        // which it may set, and the user property Dept, which it may remove.
        final Map<String, String> properties = new HashMap<>();
        properties.put("$SessionId", "0123456789abcdef-0000000000000001");
        properties.put("$Principal", "bob");
        properties.put("$Roles", "\"CLIENT\"");
        properties.put("$Country", "");
        properties.put("Dept", "Sales");
        // The factory lambda ignores all six arguments and returns a multiplexer client proxy with
        // no answers.
        final ClientImpl session = ClientImpl.create(deepStub(ConnectorContext.class, Map.of()), context,
            (callbacks, config, queue, recovery, queueCallbacks, metrics) ->
                stub(PackageServerMultiplexerClient.class, Map.of()),
            new ConnectionInfo(InternalConnectionType.WEBSOCKET_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION, 0),
            properties);

        // The map tries to overwrite $SessionId and $Roles, set $Country and add Colour, and the
        // list asks to remove $Principal and Dept. The assertions expect only $Country, Colour and
        // Dept to change.
        session.setSessionProperties(
            Map.of("$SessionId", "x-y", "$Roles", "\"ADMINISTRATOR\"", "$Country", "gb", "Colour", "red"),
            List.of("$Principal", "Dept"));

        final Map<String, String> after = session.getSessionProperties().getAllProperties();
        assertEquals("0123456789abcdef-0000000000000001", after.get("$SessionId"));
        assertEquals("bob", after.get("$Principal"));
        assertEquals("\"CLIENT\"", after.get("$Roles"));
        // $Country is sent as "gb" and expected back as "GB", so the stored value is upper-cased.
        assertEquals("GB", after.get("$Country"));
        assertEquals("red", after.get("Colour"));
        // Dept has been removed, so the lookup gives null, while $Principal from the same removal
        // list is still "bob".
        assertEquals(null, after.get("Dept"));
    }

    /**
     * A session tree's branch mappings may select a session by any property, so setting a user
     * property re-evaluates the session's subscriptions, as a change of its principal or roles does.
     */
    @Test
    void settingAUserPropertyReevaluatesTheSessionsSubscriptions() {
        final ClientContext context = deepStub(ClientContext.class, Map.of(
            "getSessionIndex", new SessionIndexImpl(),
            "getSessionEventNotifier", new SessionEventNotifiersImpl(),
            "getSessionReplicationStrategy", stub(SessionReplicationStrategy.class, Map.of())));
        // Receives the first argument of each reevaluateSubscriptions call on the session's
        // multiplexer client.
        final List<Object> reevaluations = new ArrayList<>();
        final Map<String, String> properties = new HashMap<>();
        properties.put("$SessionId", "0123456789abcdef-0000000000000002");
        properties.put("$Principal", "");
        properties.put("$Roles", "\"CLIENT\"");
        properties.put("tier", "platinum");
        final ClientImpl session = ClientImpl.create(deepStub(ConnectorContext.class, Map.of()), context,
            (callbacks, config, queue, recovery, queueCallbacks, metrics) ->
                stub(PackageServerMultiplexerClient.class, Map.of(
                    "reevaluateSubscriptions", (Stubs.Answer) args -> reevaluations.add(args[0]))),
            new ConnectionInfo(InternalConnectionType.WEBSOCKET_JAVA_CLIENT, ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION, 0),
            properties);

        // With an empty removal list, only tier changes, from platinum to basic.
        session.setSessionProperties(Map.of("tier", "basic"), List.of());

        assertEquals("basic", session.getSessionProperties().getAllProperties().get("tier"));
        // A single setSessionProperties call is expected to trigger exactly one re-evaluation.
        assertEquals(1, reevaluations.size());
    }

    /**
     * A stand-in whose methods answer as given, else a like stand-in of an interface type or a default.
     */
    @SuppressWarnings("unchecked")
    private static <T> T deepStub(Class<T> type, Map<String, Object> answers) {
        // Answers are matched by method name alone, so overloads share an answer. Because equals,
        // hashCode and toString are not special-cased, equals gives false even for the proxy
        // itself, hashCode gives 0 and toString gives null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            final Class<?> result = method.getReturnType();
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            // Each call builds a fresh proxy, so two calls to the same getter return distinct
            // objects.
            if (result.isInterface()) {
                return deepStub(result, Map.of());
            }
            return result == boolean.class ? (Object) false :
                result == long.class ? (Object) 0L : result == int.class ? (Object) 0 : null;
        });
    }
}
