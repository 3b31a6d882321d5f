/*
 * Holds the reference, tidy-on-unsubscribe flag and property map shared by the topic details
 * builders that extend it, and returns the subclass's own type from each setter through
 * thisBuilder so calls can be chained. The builder is also a TopicDetails.Attributes, so a
 * subclass's build can pass the builder itself to a details constructor, which reads it back
 * through getReference, tidiesOnUnsubscribe and getProperties. A builder can start from existing
 * attributes or be reset to defaults.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import java.util.Map;

/**
 * Helper with common code for other {@link TopicDetails} builders.
 * <P>
 * @param <B> builder type
 * @param <D> details type
 */
/* package */abstract class TopicDetailsBuilder<B extends TopicDetails.Builder<B, D>, D extends TopicDetails>
	implements
		TopicDetails.Builder<B,D>,
		TopicDetails.Attributes
	{
	/**
	 * Starts as the empty string; reference() rejects null.
	 */
	private String theReference;
	private boolean thisTidiesOnUnsubscribe;
	private TopicProperties.Builder thePropertiesBuilder;

	/**
	 * Creates new Builder.
	 */
	/* package */TopicDetailsBuilder()
		{
		this(null);
		}

	/* package */TopicDetailsBuilder(TopicDetails.Attributes attributes)
		{
		theReference = "";
		thisTidiesOnUnsubscribe = false;
		if (attributes != null)
			{
			theReference = attributes.getReference();
			thisTidiesOnUnsubscribe = attributes.tidiesOnUnsubscribe();
			// The copy goes through setProperty, so a string key that names no TopicProperties.Key
			// throws UnsupportedOperationException here.
			thePropertiesBuilder = new TopicProperties.Builder(attributes.getProperties());
			}
		else
			{
			thePropertiesBuilder = new TopicProperties.Builder();
			}
		}

	@Override
	public B reset()
		{
		theReference = "";
		thisTidiesOnUnsubscribe = false;
		// A fresh builder drops every property, and maps already returned by getProperties stay as
		// they were because they were built from separate copies.
		thePropertiesBuilder = new TopicProperties.Builder();
		return thisBuilder();
		}

	@Override
	public final B reference(String reference) throws IllegalArgumentException
		{
		if (reference == null)
			{
			throw new IllegalArgumentException("Null reference");
			}
		theReference = reference;
		return thisBuilder();
		}

	@Override
	public final B tidyOnUnsubscribe(boolean tidy)
		{
		thisTidiesOnUnsubscribe = tidy;
		return thisBuilder();
		}

	@Override
	public final B property(String key, String value) throws IllegalArgumentException,
		UnsupportedOperationException
		{
		// A null key throws IllegalArgumentException, an unknown key name throws
		// UnsupportedOperationException, and a null value removes the key.
		thePropertiesBuilder.setProperty(key, value);
		return thisBuilder();
		}

	/* package */abstract B thisBuilder();

	@Override
	public final boolean tidiesOnUnsubscribe()
		{
		return thisTidiesOnUnsubscribe;
		}

	@Override
	public final String getReference()
		{
		return theReference;
		}

	@Override
	public final Map<String, String> getProperties()
		{
		// Each call builds a new unmodifiable snapshot: after property("LOCK_TIMEOUT", "5") this
		// returns {LOCK_TIMEOUT=5}, and later property calls do not change a map that was already
		// returned.
		return thePropertiesBuilder.build().asImmutableStringMap();
		}
	}
