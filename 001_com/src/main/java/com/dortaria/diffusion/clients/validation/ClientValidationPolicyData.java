/*
 * Holds the settings and match values behind one client validation policy and answers whether a
 * client is allowed and whether the policy covers a topic. Parameters (type, automatic, topics)
 * are stored as canonical strings, and the same call updates the derived fields. Match values are
 * regular expressions grouped per client attribute key. isClientAllowed compares the client's
 * remote address and, when any non-address value exists, its WhoIs details against those patterns,
 * returning the whitelist or blacklist verdict on the first match. Mutators are synchronized on
 * the instance, and valueMatch copies a value set under that lock before matching.
 */
package com.dortaria.diffusion.clients.validation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientValidationPolicyType;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.topic.TopicSelector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Client validation data for a policy
 */
public final class ClientValidationPolicyData
{
    /**
     * The validate methods match parameter and value keys case-insensitively and return these
     * exact constants, so map keys stay canonical.
     */
    public final static String TYPE = "type";
    public final static String AUTOMATIC = "automatic";
    public final static String TOPICS = "topics";
    public final static String ADDRESS = "address";
    public final static String HOST_NAME = "hostName";
    public final static String RESOLVED_NAME = "resolvedName";
    public final static String COUNTRY = "locale.country";
    public final static String LANGUAGE = "locale.language";
    /**
     * Holds every value key; checkHasResolvedCriteria walks this array to find whether a
     * non-address key still holds values.
     */
    final static String[] VALUE_KEYS = { ADDRESS, HOST_NAME, RESOLVED_NAME, COUNTRY, LANGUAGE };

    private boolean thisIsSubscriptionPolicy = false;
    /**
     * Becomes true once any key other than ADDRESS gets values; isClientAllowed then requires the
     * client's WhoIs details.
     */
    private boolean thisHasResolvedCriteria = false;
    /**
     * The default is a blacklist with no values, so isClientAllowed lets every non-null client
     * through until values or a whitelist type are set.
     */
    private ClientValidationPolicyType theType = ClientValidationPolicyType.BLACKLIST;
    private boolean thisIsWhitelist = false;
    /**
     * Maps a canonical parameter key to its normalised string, for example TYPE to the type's
     * property value and TOPICS to the TopicSet's string form.
     */
    private HashMap<String, String> theParameterMap = new HashMap<>();
    /**
     * Maps a value key to its ordered set of compiled patterns; the removal methods drop a key
     * whose set becomes empty.
     */
    private HashMap<String, LinkedHashSet<Value>> theValueMap = new HashMap<>();
    private boolean thisIsAutomatic = false;
    private TopicSet theTopics = null;
    /**
     * This is the parsed form of theTopics and is assigned together with it; appliesToTopic reads
     * it only once theTopics is non-null.
     */
    private LinkedHashSet<TopicSelector> theTopicSelectors = null;

    /**
     * Constructor
     * @param subscriptionPolicy is the policy for subscription?
     */
    ClientValidationPolicyData(boolean subscriptionPolicy)
    {
        thisIsSubscriptionPolicy = subscriptionPolicy;
    }

    /**
     * Is the policy for subscription?
     * @return true - yes, false - no
     */
    boolean isSubscriptionPolicy()
    {
        return thisIsSubscriptionPolicy;
    }

    /**
     * Type of policy
     * @return policy type
     */
    ClientValidationPolicyType getType()
    {
        return theType;
    }

    /**
     * Is this a black list
     * @return true - yes, false - no
     */
    boolean isBlackList()
    {
        return !thisIsWhitelist;
    }

    /**
     * Is a whitelist policy
     * @return true - yes, false - no
     */
    boolean isWhiteList()
    {
        return thisIsWhitelist;
    }

    /**
     * is this automatic
     * @return true - yes, false - no
     */
    boolean isAutomatic()
    {
        return thisIsAutomatic;
    }

    /**
     * Get the topics for the policy
     * @return the topics
     */
    TopicSet getTopics()
    {
        return theTopics;
    }

    /**
     * Set a parameter
     * @param key key for parameter
     * @param value value for the parameter
     * @throws APIException for invalid key or value
     */
    synchronized void setParameter(String key, String value) throws APIException
    {
        // The key is checked and canonicalised first, so an unknown key fails even when value is
        // null; with a valid key, a null value changes nothing.
        String vKey = validateParameterKey(key);
        if (value != null)
        {
            String vValue = null;
            if (vKey.equals(TYPE))
            {
                // Matching is case-insensitive, but the stored string is the type's own property
                // value, so any letter case of it stores the same canonical text.
                if (value.equalsIgnoreCase(ClientValidationPolicyType.BLACKLIST.propertyValue()))
                {
                    theType = ClientValidationPolicyType.BLACKLIST;
                    vValue = ClientValidationPolicyType.BLACKLIST.propertyValue();
                    thisIsWhitelist = false;
                }
                else if (value.equalsIgnoreCase(ClientValidationPolicyType.WHITELIST.propertyValue()))
                {
                    theType = ClientValidationPolicyType.WHITELIST;
                    vValue = ClientValidationPolicyType.WHITELIST.propertyValue();
                    thisIsWhitelist = true;
                }
                else
                {
                    throw new APIException("Invalid " + vKey + " value " + value);
                }
            }
            else if (vKey.equalsIgnoreCase(AUTOMATIC))
            {
                // Boolean parsing treats only a case-insensitive "true" as true; any other text,
                // such as "yes", turns automatic off rather than failing.
                Boolean auto = new Boolean(value);
                if (auto)
                {
                    vValue = "true";
                }
                else
                {
                    vValue = "false";
                }
                thisIsAutomatic = auto.booleanValue();
            }
            else if (vKey.equalsIgnoreCase(TOPICS))
            {
                // Topics apply only to subscription policies, so a connection policy rejects this
                // key with the same message as an unknown key.
                if (!isSubscriptionPolicy())
                {
                    throw new APIException("Invalid key " + key + " specified");
                }
                TopicSet topics = new TopicSet(value);
                LinkedHashSet<TopicSelector> selectors = new LinkedHashSet<>();
                try
                {
                    // Every selector is validated and parsed before any field changes, so a bad
                    // topic string leaves the previous topics and selectors in force.
                    topics.validate(true);
                    for (String selectorString : topics)
                    {
                        selectors.add(TopicSelector.parse(selectorString));
                    }
                }
                catch (Exception ex)
                {
                    throw new APIException("Invalid topics", ex);
                }
                theTopics = topics;
                vValue = theTopics.toString();
                theTopicSelectors = selectors;
            }
            // validateParameterKey admits only the three keys handled above, and each branch
            // either sets vValue or throws, so vValue is never null here.
            theParameterMap.put(vKey, vValue);
        }
    }

    /**
     * Remove a parameter
     * @param key the parameter key
     * @return the old value of the parameter or {@code null}
     * @throws APIException for invalid key
     */
    synchronized String removeParameter(String key) throws APIException
    {
        // Only the stored string is removed; theType, thisIsAutomatic and the topic fields keep
        // whatever setParameter last assigned.
        return theParameterMap.remove(validateParameterKey(key));
    }

    /**
     * Get the value of a parameter
     * @param key key for parameter
     * @return the value of a parameter
     * @throws APIException for invalid key
     */
    String getParameter(String key) throws APIException
    {
        // A null key returns null here instead of the APIException that validateParameterKey would
        // raise.
        if (key != null)
        {
            return theParameterMap.get(validateParameterKey(key));
        }
        return null;
    }

    /**
     * Adds one pattern under a value key and reports whether the set grew; repeating the same
     * pattern text returns false because Value equality and hash use that text. An invalid regular
     * expression throws PatternSyntaxException from the Value constructor before the resolved flag
     * or the map is touched.
     */
    synchronized boolean addValue(String key, String value) throws APIException
    {
        String vKey = validateValueKey(key);
        if (value != null)
        {
            Value valueObject = new Value(value);
            // Every attribute except ADDRESS needs WhoIs details, so adding one marks the policy
            // as having resolved criteria.
            if (!ADDRESS.equals(vKey))
            {
                thisHasResolvedCriteria = true;
            }
            return getOrCreateCurrentValues(vKey).add(valueObject);
        }
        return false;
    }

    /**
     * Adds several patterns under one key, ignoring a null or empty set. All of them are compiled
     * into a temporary set first, so one invalid pattern leaves the existing values unchanged.
     */
    synchronized void addValues(String key, LinkedHashSet<String> values) throws APIException
    {
        String vKey = validateValueKey(key);
        if (values != null && !values.isEmpty())
        {
            LinkedHashSet<Value> valueObjects = new LinkedHashSet<>();
            for (String value : values)
            {
                valueObjects.add(new Value(value));
            }
            if (!ADDRESS.equals(vKey))
            {
                thisHasResolvedCriteria = true;
            }
            getOrCreateCurrentValues(vKey).addAll(valueObjects);
        }
    }

    /**
     * Creates the set on first use; callers hold the instance lock, so the get and the put cannot
     * race.
     */
    private LinkedHashSet<Value> getOrCreateCurrentValues(String key)
    {
        LinkedHashSet<Value> currentValues = theValueMap.get(key);
        if (currentValues == null)
        {
            currentValues = new LinkedHashSet<>();
            theValueMap.put(key, currentValues);
        }
        return currentValues;
    }

    /**
     * Removes one pattern by its text and returns whether it was present; a key left with no
     * patterns is dropped from the map, and the resolved flag is recomputed.
     */
    synchronized boolean removeValue(String key, String value) throws APIException
    {
        String vKey = validateValueKey(key);
        if (value != null)
        {
            LinkedHashSet<Value> currentValues = theValueMap.get(vKey);
            if (currentValues != null)
            {
                if (removeValue(currentValues, value))
                {
                    if (currentValues.isEmpty())
                    {
                        theValueMap.remove(vKey);
                    }
                    if (thisHasResolvedCriteria)
                    {
                        thisHasResolvedCriteria = checkHasResolvedCriteria(vKey);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops every pattern for one key, then recomputes the resolved flag only if it was set.
     */
    synchronized void removeValues(String key) throws APIException
    {
        String vKey = validateValueKey(key);
        theValueMap.remove(vKey);
        if (thisHasResolvedCriteria)
        {
            thisHasResolvedCriteria = checkHasResolvedCriteria(vKey);
        }
    }

    /**
     * Removes each listed pattern text under one key and ignores texts that are absent, then
     * applies the same empty-key and resolved-flag cleanup as the single removal.
     */
    synchronized void removeValues(String key, Collection<String> values) throws APIException
    {
        String vKey = validateValueKey(key);
        if (values != null)
        {
            LinkedHashSet<Value> currentValues = theValueMap.get(vKey);
            if (currentValues != null)
            {
                for (String value : values)
                {
                    removeValue(currentValues, value);
                }
                if (currentValues.isEmpty())
                {
                    theValueMap.remove(vKey);
                }
                if (thisHasResolvedCriteria)
                {
                    thisHasResolvedCriteria = checkHasResolvedCriteria(vKey);
                }
            }
        }
    }

    synchronized void removeValues()
    {
        // A fresh map replaces the old one, and with no values left no key can need WhoIs details.
        theValueMap = new HashMap<>();
        thisHasResolvedCriteria = false;
    }

    /**
     * A linear scan is used rather than Set.remove because Value.equals compares toString results:
     * a Value equals a String of the same text, while the String does not equal the Value.
     */
    private boolean removeValue(LinkedHashSet<Value> values, String value)
    {
        Iterator<Value> valueIterator = values.iterator();
        while (valueIterator.hasNext())
        {
            Value iteratorValue = valueIterator.next();
            if (iteratorValue.equals(value))
            {
                valueIterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Does the validation policy have criteria that require a WhoIs resolution
     * @return true - yes, false - no
     */
    boolean hasResolvedCriteria()
    {
        return thisHasResolvedCriteria;
    }

    /**
     * Removing address patterns cannot change the flag, so it is returned unchanged; otherwise the
     * flag stays true only while some non-address key still has a non-empty set. Example: with
     * hostName and country values, removing all hostName values still returns true because country
     * has one.
     */
    private boolean checkHasResolvedCriteria(String removedKey)
    {
        if (removedKey.equals(ADDRESS))
        {
            return thisHasResolvedCriteria;
        }
        for (String key : VALUE_KEYS)
        {
            if (!key.equals(ADDRESS))
            {
                LinkedHashSet<Value> values = theValueMap.get(key);
                if (values != null && !values.isEmpty())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new set of the pattern texts in insertion order, empty when the key has none, so
     * callers cannot change the stored values through it.
     */
    synchronized LinkedHashSet<String> getValues(String key) throws APIException
    {
        String vKey = validateValueKey(key);
        LinkedHashSet<String> values = new LinkedHashSet<>();
        LinkedHashSet<Value> valueObjects = theValueMap.get(vKey);
        if (valueObjects != null)
        {
            for (Value value : valueObjects)
            {
                values.add(value.getValue());
            }
        }
        return values;
    }

    /**
     * Does the policy have any values
     * @param key key to check
     * @return true - policy has values
     * @throws APIException for invalid key
     */
    boolean hasValues(String key) throws APIException
    {
        // An invalid key throws even when the caller only wants to test for values.
        String vKey = validateValueKey(key);
        LinkedHashSet<Value> values = theValueMap.get(vKey);

        return values != null && !values.isEmpty();
    }

    /**
     * Matches the key case-insensitively against the five value keys and returns the matching
     * constant, so "HOSTNAME" maps to HOST_NAME; null or any other text throws.
     */
    static String validateValueKey(String key) throws APIException
    {
        if (key != null)
        {
            if (key.equalsIgnoreCase(ADDRESS))
            {
                return ADDRESS;
            }
            if (key.equalsIgnoreCase(COUNTRY))
            {
                return COUNTRY;
            }
            if (key.equalsIgnoreCase(HOST_NAME))
            {
                return HOST_NAME;
            }
            if (key.equalsIgnoreCase(RESOLVED_NAME))
            {
                return RESOLVED_NAME;
            }
            if (key.equalsIgnoreCase(LANGUAGE))
            {
                return LANGUAGE;
            }
        }
        throw new APIException("Invalid key " + key + " specified");
    }

    /**
     * Validate a parameter key
     * @param key the parameter key
     * @return validated key
     * @throws APIException If parameter key is invalid
     */
    static String validateParameterKey(String key) throws APIException
    {
        if (key != null)
        {
            if (key.equalsIgnoreCase(TYPE))
            {
                return TYPE;
            }
            else if (key.equalsIgnoreCase(AUTOMATIC))
            {
                return AUTOMATIC;
            }
            else if (key.equalsIgnoreCase(TOPICS))
            {
                return TOPICS;
            }
        }
        throw new APIException("Invalid key " + key + " specified");
    }

    /**
     * Checked if a client is allowed
     * @param client client to check
     * @return true - client allowed
     */
    boolean isClientAllowed(Client client) throws APIException
    {
        // A null client is never allowed, whatever the list type.
        if (client == null)
        {
            return false;
        }

        WhoIsDetails whoIsDetails = null;
        boolean resolvedCriteria = hasResolvedCriteria();
        // WhoIs details are fetched only when a non-address pattern exists; if they are needed but
        // absent, the check ends with an exception instead of a verdict.
        if (resolvedCriteria)
        {
            whoIsDetails = client.getWhoIsDetails();
            if (whoIsDetails == null)
            {
                throw new APIException("Client " + client + " not resolved");
            }
        }

        // result is the verdict on a match: true for a whitelist and false for a blacklist; when
        // nothing matches, the inverse is returned. Example: a whitelist holding hostName pattern
        // "web.*" returns true for host name "web1" and, with nothing else matching, false for
        // "db1"; as a blacklist the same values give false and true.
        boolean result = isWhiteList();
        // Attributes are tried in a fixed order (address, host name, resolved name, country,
        // language) and the first match decides; since every match returns the same verdict, the
        // order affects only how much work is done.
        if (valueMatch(ADDRESS, client.getRemoteAddress()))
        {
            return result;
        }
        if (resolvedCriteria)
        {
            if (valueMatch(HOST_NAME, whoIsDetails.getHostName()))
            {
                return result;
            }
            if (valueMatch(RESOLVED_NAME, whoIsDetails.getResolvedName()))
            {
                return result;
            }
            if (valueMatch(COUNTRY, whoIsDetails.getLocale().getCountry()))
            {
                return result;
            }
            if (valueMatch(LANGUAGE, whoIsDetails.getLocale().getLanguage()))
            {
                return result;
            }
        }
        return !result;
    }

    private boolean valueMatch(String key, String stringValue)
    {
        // The map is read and the set is copied under the lock so the regex matching runs
        // unlocked.
        LinkedHashSet<Value> clonedValues;
        synchronized (this)
        {
            LinkedHashSet<Value> values = theValueMap.get(key);
            if (values == null)
            {
                return false;
            }
            clonedValues = new LinkedHashSet<Value>(values);
        }
        for (Value value : clonedValues)
        {
            if (value.matches(stringValue))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the policy apply to the topic
     * @param topic topic to check
     * @return true - yes, false - no
     */
    boolean appliesToTopic(Topic topic)
    {
        // A null topic is never covered, and a policy without topics covers every topic; otherwise
        // one matching selector is enough.
        if (topic == null)
        {
            return false;
        }

        TopicSet topics = getTopics();

        if (topics == null)
        {
            return true;
        }

        String topicName = topic.getName();
        for (TopicSelector selector : theTopicSelectors)
        {
            if (selector.matches(topicName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Validation value based on regular expressions
     */
    private class Value
    {
        private String theValue;
        private Pattern thePattern;

        Value(String value) throws PatternSyntaxException
        {
            theValue = value;
            // The pattern is compiled once here, so every later match reuses it; an invalid
            // expression throws PatternSyntaxException to the adding method.
            thePattern = Pattern.compile(value);
        }

        public String getValue()
        {
            return theValue;
        }

        public boolean matches(String value)
        {
            if (value == null)
            {
                return false;
            }
            // The whole string must match, as Matcher.matches requires, so pattern "web" does not
            // match "web1"; a null attribute never matches.
            return thePattern.matcher(value).matches();
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equality compares text, so two Values with the same pattern string are equal and a
            // Value also equals a String of that text; hashCode uses the same text so hashed sets
            // stay consistent.
            return obj != null && obj.toString().equals(toString());
        }

        @Override
        public int hashCode()
        {
            return theValue.hashCode();
        }

        @Override
        public String toString()
        {
            return theValue;
        }
    }
}
