package com.dortaria.diffusion.clients.properties;

import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.index.Index;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.index.support.CloseableIterator;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.persistence.support.ObjectSet;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.parser.CQSessionPropertiesQueryParser;
import com.dortaria.diffusion.clients.properties.parser.CQSessionPropertiesQueryParserImpl;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * {@link SessionIndex} implementation.
 *
 */
public final class SessionIndexImpl implements SessionIndex {

    /**
     * logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(SessionIndexImpl.class);

    /**
     * Collection containing the session attribute maps.
     */
    private final IndexedCollection<SessionProperties> thePropertiesCollection = new ConcurrentIndexedCollection<>();

    /**
     * Map of all session property attributes.
     */
    private final ConcurrentMap<String, Attribute<SessionProperties, String>> theAttributes =
            new ConcurrentHashMap<>();

    /**
     * Parse DSL queries into low-level CQEngine {@link Query}s.
     */
    private final CQSessionPropertiesQueryParser theParser;

    /**
     * Attribute for the type of the client.
     */
    private final Attribute<SessionProperties, String> clientTypeAttribute;

    /**
     * Constructor.
     */
    public SessionIndexImpl() {
        // update adds the new properties before removing the old ones, so two objects briefly
        // share a $SessionId. The relaxed index tolerates this where UniqueIndex would reject the
        // duplicate.
        registerAttribute("$SessionId", RelaxedUniqueIndex::new);
        registerAttribute("$Principal", HashIndex::onSemiUniqueAttribute);
        registerAttribute("$StartTime", HashIndex::onSemiUniqueAttribute);
        // Kept so parseQueryExcluding can filter on client type without a map lookup.
        clientTypeAttribute = registerAttribute("$ClientType");
        //Index the remaining fixed session properties with default hash indexes
        ServerPropertyUtils.FIXED_SESSION_PROPERTIES
            .without(theAttributes::containsKey)
            .forEach(this::registerAttribute);

        //set indexing on multi-values attributes
        MultiValuePropertyAttribute rolesAttribute = new MultiValuePropertyAttribute("$Roles");
        // Indexed per role, so a session matches a role query on any role in its set. This
        // attribute is not in theAttributes, so the parser is given it separately.
        thePropertiesCollection.addIndex(HashIndex.onAttribute(rolesAttribute));

        // Create parser for queries.
        theParser = new CQSessionPropertiesQueryParserImpl(this::getAttribute, rolesAttribute);
    }

    /**
     * Create an attribute with a default {@link HashIndex} if the property is
     * not already registered.
     *
     * @param propertyName the non-null property name
     * @return the created or existing {@link Attribute}
     */
    private Attribute<SessionProperties, String> registerAttribute(String propertyName) {
        return registerAttribute(propertyName, HashIndex::onAttribute);
    }

    /**
     * Register a property if it has not already been registered.
     *
     * @param propertyName the non-null property name
     * @param indexCreator creates an index for an attribute
     * @return the created or existing {@link Attribute}
     */
    private Attribute<SessionProperties, String> registerAttribute(String propertyName,
        Function<Attribute<SessionProperties, String>, Index<SessionProperties>> indexCreator) {
        // computeIfAbsent means each name gets exactly one attribute and one index, even when
        // sessions register the same new property concurrently.
        return theAttributes.computeIfAbsent(propertyName, name -> {
            SingleValuePropertyAttribute attribute = new SingleValuePropertyAttribute(name);
            thePropertiesCollection.addIndex(indexCreator.apply(attribute));
            LOG.debug("Registered session property {}", name);
            return attribute;
        });
    }

    @Override
    public Query<SessionProperties> parseQueryExcluding(final String dslQuery,
        ClientType... excludedTypes) throws ParserException {
        Query<SessionProperties> query = theParser.parseQuery(dslQuery);
        // With no exclusions, the parsed query is returned unchanged.
        if (excludedTypes.length == 0) {
            return query;
        }
        // A single type uses not-equal rather than building a one-element set for "in".
        if (excludedTypes.length == 1) {
            return QueryFactory.and(query,
                QueryFactory.not(QueryFactory.equal(clientTypeAttribute, excludedTypes[0].toString())));
        } else {
            // Duplicate excluded types collapse in the set.
            Set<String> strings = Stream
                .of(excludedTypes)
                .map(Object::toString)
                .collect(Collectors.toSet());
            return QueryFactory.and(query, QueryFactory.not(QueryFactory.in(clientTypeAttribute, strings)));
        }
    }

    @Override
    public boolean hasSession(final Query<SessionProperties> query) {
        return thePropertiesCollection.retrieve(query).isNotEmpty();
    }

    @Override
    public Set<ClientSession> evaluateClientSessions(final Query<SessionProperties> query) {
        ResultSet<SessionProperties> results = thePropertiesCollection.retrieve(query);
        Set<ClientSession> deduplicated = new HashSet<>(results.size());
        results.forEach(sp -> {
            Client client = sp.getClient();
            // Clients that are null or not a ClientSession fail instanceof and are skipped.
            if (client instanceof ClientSession) {
                deduplicated.add((ClientSession) client);
            }
        });

        return deduplicated;
    }

    @Override
    public Set<Client> evaluateClients(final Query<SessionProperties> query) {
        ResultSet<SessionProperties> results = thePropertiesCollection.retrieve(query);
        Set<Client> deduplicated = new HashSet<>(results.size());
        // During update, a client's old and new properties can both match. The set collapses them
        // to one entry.
        results.forEach(sp -> deduplicated.add(sp.getClient()));
        return deduplicated;
    }

    @Override
    public Stream<ClientSession> evaluateClientSessionsToStream(final Query<SessionProperties> query) {
        // This stream is not deduplicated, unlike evaluateClientSessions. A client whose
        // properties are mid-update can appear twice.
        return thePropertiesCollection
            .retrieve(query)
            .stream()
            .map(SessionProperties::getClient)
            .filter(ClientSession.class::isInstance)
            .map(ClientSession.class::cast);
    }

    @Override
    public Stream<Client> evaluateClientsToStream(final Query<SessionProperties> query) {
        return thePropertiesCollection
                .retrieve(query)
                .stream()
                .map(SessionProperties::getClient);
    }

    /**
     * Add a set of session properties to the collection.
     */
    private void add(SessionProperties sessionAttributes) {
        // Register any new attributes
        sessionAttributes.getAllProperties()
            .keySet()
            .forEach(this::registerAttribute);

        // Keys are registered first, so each key has an index before the object is added.
        thePropertiesCollection.add(sessionAttributes);
    }

    @Override
    public void remove(Client session) {
        // If the client's current properties are not in the collection, nothing changes.
        thePropertiesCollection.remove(session.getSessionProperties());
    }

    @Override
    public SessionProperties update(Client session, Map<String, String> newProperties) {
        // Get old property map.
        SessionProperties oldSessionProperties = session.getSessionProperties();

        // Create new attribute map for the session.
        SessionProperties newSessionProperties = new SessionPropertiesImpl(
            session,
            newProperties);

        // Add new and remove old properties.
        add(newSessionProperties);
        // Adding before removing means a concurrent query finds the session, possibly twice,
        // rather than not at all.
        thePropertiesCollection.remove(oldSessionProperties);

        return newSessionProperties;
    }

    /**
     * Look up the attribute for a property name.
     *
     * @param rawAttribute the property name
     * @return the registered attribute, a new unindexed attribute for a valid
     *         but unregistered property, or {@code null}
     */
    private Attribute<SessionProperties, String> getAttribute(String rawAttribute) {
        Attribute<SessionProperties, String> attribute = theAttributes.get(rawAttribute);
        // A valid but unregistered name gets a fresh attribute that is neither indexed nor stored,
        // so queries on it scan. An invalid name yields null.
        if (attribute == null && ServerPropertyUtils.isValidSessionProperty(rawAttribute)) {
            // Ad-hoc attributes are not indexed.
            attribute = new SingleValuePropertyAttribute(rawAttribute);
        }
        return attribute;
    }

    /**
     * Unique index on a {@link SessionProperties} attribute.
     * This allows the caller to relax the index uniqueness to work with missing values.
     * It relies heavily on the core UniqueIndex.
     */
    private static final class RelaxedUniqueIndex extends UniqueIndex<String, SessionProperties> {

        /**
         * Constructor.
         *
         * @param attribute the super class's attribute
         */
        RelaxedUniqueIndex(Attribute<SessionProperties, String> attribute) {
            super(new DefaultIndexMapFactory(), attribute);
        }

        @Override
        public boolean addAll(ObjectSet<SessionProperties> objectSet, QueryOptions queryOptions) {
            try {
                boolean modified = false;
                ConcurrentMap<String, SessionProperties> indexMap = this.indexMap;
                CloseableIterator<SessionProperties> iterator = objectSet.iterator();
                while (iterator.hasNext()) {
                    SessionProperties object = iterator.next();
                    // A single-value attribute gives zero or one value here. Sessions with no
                    // $SessionId are not indexed instead of failing.
                    for (String attributeValue : getAttribute().getValues(object, queryOptions)) {
                        // put replaces the previous owner of the value instead of throwing. During
                        // update the new properties take over the id.
                        indexMap.put(attributeValue, object);
                        modified = true;
                    }
                }
                return modified;
            } finally {
                // Closed even if getValues throws.
                objectSet.close();
            }
        }

        @Override
        public boolean removeAll(ObjectSet<SessionProperties> objectSet, QueryOptions queryOptions) {
            try {
                boolean modified = false;
                ConcurrentMap<String, SessionProperties> indexMap = this.indexMap;
                CloseableIterator<SessionProperties> iterator = objectSet.iterator();
                while (iterator.hasNext()) {
                    SessionProperties object = iterator.next();
                    for (String attributeValue : getAttribute().getValues(object, queryOptions)) {
                        // The two-argument remove only deletes the entry if it still maps to this
                        // object. Removing the old properties after update therefore leaves the
                        // new owner's entry in place.
                        modified |= indexMap.remove(attributeValue, object);
                    }
                }
                return modified;
            } finally {
                objectSet.close();
            }
        }

    }
}
