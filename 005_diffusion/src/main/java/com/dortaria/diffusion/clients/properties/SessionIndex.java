package com.dortaria.diffusion.clients.properties;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.dsl.ParserException;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Indexed collection of {@link SessionProperties}.
 *
 */
public interface SessionIndex {

    /**
     * {@link SessionProperties} containing no properties or session.
     *
     * @see #createSessionProperties(ClientSession, Map)
     */
    @SuppressWarnings("synthetic-access")
    SessionProperties EMPTY_SESSION_PROPERTIES = SessionIndex.createSessionProperties(null, Collections.emptyMap());

    /**
     * Create a new {@link SessionProperties}.
     *
     * @param session the associated session; may be {@code null}
     * @param properties the properties; may be empty
     * @return the new {@link SessionProperties}
     */
    static SessionProperties createSessionProperties(ClientSession session,
            Map<String, String> properties) {
        // With a null session, getClient returns null. Invalid property names are logged and
        // dropped. The map is copied, so later changes to the argument are not seen.
        return new SessionPropertiesImpl(session, properties);
    }

    /**
     * Update the session's properties, replacing the previous properties
     * in the collection.
     *
     * @param session owner of the properties
     * @param properties new session properties
     * @return the new properties object
     */
    SessionProperties update(Client session, Map<String, String> properties);

    /**
     * Remove specified session from the collection.
     *
     * @param session associated with the properties to be removed
     */
    void remove(Client session);

    /**
     * Parse a CQEngine {@link Query} from a DSL string.
     *
     * @param dslQuery DSL query string
     * @return the {@link Query}
     */
    default Query<SessionProperties> parseQuery(String dslQuery) throws ParserException {
        // An empty excluded-types array means no client type filter: sessions of every client type
        // can match.
        return parseQueryExcluding(dslQuery);
    }

    /**
     * Parse a CQEngine {@link Query} from a DSL string, excluding certain
     * client types.
     *
     * @param dslQuery DSL query string
     * @param excludedTypes the client types to exclude from the query result
     * @return the {@link Query}
     */
    Query<SessionProperties> parseQueryExcluding(String dslQuery, ClientType... excludedTypes)
            throws ParserException;

    /**
     * Parse a CQEngine {@link Query} from a DSL string, excluding clients of
     * type {@link ClientType#OTHER}.
     *
     * @param dslQuery DSL query string
     * @return the {@link Query}
     */
    default Query<SessionProperties> parseQueryExcludingRemote(String dslQuery)
            throws ParserException {
        // In SessionIndexImpl a single excluded type becomes a not-equal test on the $ClientType
        // property. The test uses the type's toString form, so sessions whose stored type matches
        // it are dropped.
        return parseQueryExcluding(dslQuery, ClientType.OTHER);
    }

    /**
     * @param query the query to run
     * @return {@code true} iff 1 or more sessions match the query
     */
    boolean hasSession(Query<SessionProperties> query);

    /**
     * @param query the query to run
     * @return a snapshot of the matched {@link ClientSession}s
     */
    Set<ClientSession> evaluateClientSessions(Query<SessionProperties> query);

    /**
     * @param query the query to run
     * @return a snapshot of the matched {@link Client}s
     */
    Set<Client> evaluateClients(Query<SessionProperties> query);

    /**
     * @param query the query to run
     * @return a stream of the matched {@link ClientSession}s
     */
    Stream<ClientSession> evaluateClientSessionsToStream(Query<SessionProperties> query);

    /**
     * @param query the query to run
     * @return a stream of the matched {@link Client}s
     */
    Stream<Client> evaluateClientsToStream(Query<SessionProperties> query);

}
