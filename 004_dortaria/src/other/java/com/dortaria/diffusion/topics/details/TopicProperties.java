package com.dortaria.diffusion.topics.details;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Topic property primitives.
 * <P>
 * Key-value pairs are held with {@link Key} keys and string values.
 * <P>
 */
@Immutable
public final class TopicProperties
	{
	/**
	 * No properties defined.
	 */
	public static final TopicProperties NONE = new TopicProperties();

	/**
	 * Keys are enum constants, so only names defined in Key can ever be stored.
	 */
	private final Map<Key,String> thePropertyMap;

	/**
	 * The builder's map is copied, then wrapped. Later setProperty calls on the same builder do not
	 * show through in objects it already built.
	 */
	private TopicProperties(Builder builder)
		{
		// ensure that it's unmodifiable
		thePropertyMap = Collections.unmodifiableMap(new HashMap<Key, String>(builder.getProperties()));
		}

	private TopicProperties()
		{
		thePropertyMap = Collections.emptyMap();
		}

	/**
	 * Returns the number of properties.
	 * <P>
	 * @return the number of properties.
	 */
	public int size()
		{
		return thePropertyMap.size();
		}

	/**
	 * Returns an unmodifiable properties map using the key names as keys.
	 * <P>
	 * @return string-keyed properties map
	 */
	public Map<String,String> asImmutableStringMap()
		{
		// Copies into a new map so the result is detached. Key.name() round-trips through
		// Key.fromString.
		Map<String,String> map = new HashMap<String,String>();
		for (Map.Entry<Key,String> entry : thePropertyMap.entrySet())
			{
			map.put(entry.getKey().name(), entry.getValue());
			}
		return Collections.unmodifiableMap(map);
		}

	/**
	 * @return an unmodifiable map
	 */
	public Map<Key,String> getPropertyMap()
		{
		return thePropertyMap;
		}

	@Override
	public boolean equals(Object obj)
		{
		if (obj == null)
			{
			return false;
			}
		if (getClass().equals(obj.getClass()))
			{
			final TopicProperties other = (TopicProperties)obj;
			return thePropertyMap.equals(other.thePropertyMap);
			}
		return false;
		}

	@Override
	public int hashCode()
		{
		return thePropertyMap.hashCode();
		}

	@Override
	public String toString()
		{
		return thePropertyMap.toString();
		}

	/**
	 * Builds an immutable value object.
	 */
	public static class Builder
		{
		private final Map<Key,String> theProperties;

		/**
		 * Creates an empty builder.
		 */
		public Builder()
			{
			theProperties = new HashMap<Key,String>();
			}

		/**
		 * Creates a builder and adds the supplied string keys.
		 * <P>
		 * @param values initialisation values
		 */
		public Builder(Map<String,String> values)
			{
			// Entries go through the string setter, so the first null or unknown key aborts
			// construction.
			this();
			if (values != null)
				{
				for (Map.Entry<String,String> entry : values.entrySet())
					{
					setProperty(entry.getKey(), entry.getValue());
					}
				}
			}

		/**
		 * <P>
		 * @param keyString string key
		 * @param value value for key (may be {@code null} to delete the key)
		 * @return this
		 * @throws IllegalArgumentException if the key is {@code null}
		 * @throws UnsupportedOperationException if the string doesn't match an supported key
		 */
		public Builder setProperty(String keyString, String value)
			throws
				IllegalArgumentException,
				UnsupportedOperationException
			{
			if (keyString == null)
				{
				throw new IllegalArgumentException("Null key");
				}
			final Key key = Key.fromString(keyString);
			if (key == null)
				{
				throw new UnsupportedOperationException("Key '" + keyString + " not supported");
				}
			setProperty(key, value);
			return this;
			}

		/**
		 * Sets or removes a property.
		 * <P>
		 * @param key property key value
		 * @param value value for key (may be {@code null} to delete the key)
		 * @return this
		 * @throws IllegalArgumentException if value validation fails
		 */
		public Builder setProperty(Key key, String value)
			throws
				IllegalArgumentException
			{
			// A null value removes the key, so stored values are never null.
			if (value == null)
				{
				theProperties.remove(key);
				}
			else
				{
				theProperties.put(key, value);
				}
			return this;
			}

		/* package */Map<Key,String> getProperties()
			{
			return theProperties;
			}

		/**
		 * Constructs value object.
		 * <P>
		 * @return object
		 */
		public TopicProperties build()
			{
			return new TopicProperties(this);
			}
		}

	/**
	 * Symbolic manifest of topic property keys.
	 */
	public enum Key
		{
		/**
		 * Defines the attachment class for a topic.
		 */
		ATTACHMENT_CLASS,
		/**
		 * Defines the data initialiser class for a topic.
		 */
		DATA_INITIALISER_CLASS,
		/**
		 * Whether delta updates must be acknowledged.
		 */
		DELTA_ACK_REQUIRED,
		/**
		 * The message encoding used for deltas.
		 */
		DELTA_ENCODING,
		/**
		 * The message capacity for deltas.
		 */
		DELTA_MESSAGE_CAPACITY,
		/**
		 * Whether load updates must be acknowledged.
		 */
		LOAD_ACK_REQUIRED,
		/**
		 * The message encoding used for loads.
		 */
		LOAD_ENCODING,
		/**
		 * Whether load messages include headers.
		 */
		LOAD_HEADERS,
		/**
		 * The message capacity for loads.
		 */
		LOAD_MESSAGE_CAPACITY,
		/**
		 * Lock timeout.
		 */
		LOCK_TIMEOUT,

		/**
		 * True if a lock topic can be locked.
		 */
		@Deprecated
		LOCKABLE,
		/**
		 * Defines the subscription handler class for a topic.
		 */
		@Deprecated
		SUBSCRIPTION_HANDLER_CLASS,
		/**
		 * Whether only values are published.
		 */
		PUBLISH_VALUES_ONLY,
		/**
		 * Whether values are validated.
		 */
		VALIDATE_VALUES;

		/**
		 * Filled once from name(), so lookups match exactly and are case-sensitive.
		 */
		private static final Map<String,Key> STRING_TO_KEY = new HashMap<String,Key>();

		static
			{
			for (Key key : values())
				{
				STRING_TO_KEY.put(key.name(), key);
				}
			}

		/**
		 * Retrieves a property {@link com.dortaria.diffusion.topics.details.TopicProperties.Key Key} from its
		 * name.
		 * <P>
		 * @param key the name of the property
		 * @return the domain representation of the property key, or {@code null} if it's not a valid property
		 */
		public static Key fromString(String key)
			{
			// Returns null instead of throwing for an unknown or null name; callers must check.
			return STRING_TO_KEY.get(key);
			}
		}
	}
