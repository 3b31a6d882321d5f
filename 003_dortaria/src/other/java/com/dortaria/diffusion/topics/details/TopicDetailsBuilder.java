package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import java.util.Map;

/**
 * Base implementation of {@link TopicDetails.Builder}.
 *
 * @param
 * 		<B>
 * 		The builder type.
 * @param
 * 		<S>
 * 		The Schema type.
 * @param
 * 		<A>
 * 		The Attributes type.
 * @param
 * 		<D>
 * 		The TopicDetails type.
 */
abstract class TopicDetailsBuilder<
	B,
	S extends TopicDetails.Schema,
	A extends TopicDetails.Attributes,
	D extends TopicDetails>
	implements TopicDetails.Builder<B, S, A, D>,
		TopicDetails.Attributes {

	/**
	 * These defaults must stay in step with reset(), which assigns the same values.
	 */
	private String theReference = "";
	private boolean thisAutoSubscribes = true;
	private boolean thisTidiesOnUnsubscribe = false;
	/**
	 * Never null once a constructor has run; reset replaces it with an empty builder.
	 */
	private TopicProperties.Builder thePropertiesBuilder;

	/**
	 * Constructor.
	 * <p>Initialises all builder properties to the default values.
	 */
	TopicDetailsBuilder() {
		// Passing null makes the other constructor apply the defaults.
		this(null);
	}

	/**
	 * Constructor.
	 * <p>If attributes is null initialises all builder properties
	 * to their default values.  Otherwise initialises all builder
	 * properties with the the values of the supplied attributes.
	 *
	 * @param attributes
	 * 		Attributes to initialise from. May be null.
	 */
	TopicDetailsBuilder(TopicDetails.Attributes attributes) {

		// Each inherited field is copied from the given attributes. Both other builders and built
		// instances qualify as attributes.
		if (attributes != null) {
			this.theReference = attributes.getReference();
			this.thisAutoSubscribes = attributes.autoSubscribes();
			this.thisTidiesOnUnsubscribe =
				attributes.tidiesOnUnsubscribe();
			// The attributes' properties map seeds a fresh properties builder.
			this.thePropertiesBuilder = new TopicProperties.Builder(
				attributes.getProperties());
		} else {
			this.thePropertiesBuilder = new TopicProperties.Builder();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Builder#reset()
	 */
	@Override
	public B reset() {
		// Must match the field initialisers so that a reset builder behaves like a new one.
		this.theReference = "";
		this.thisAutoSubscribes = true;
		this.thisTidiesOnUnsubscribe = false;
		this.thePropertiesBuilder = new TopicProperties.Builder();
		return thisBuilder();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Builder#reference(java.lang.String)
	 */
	@Override
	public final B reference(
			final String reference)
				throws IllegalArgumentException {

		// Rejecting null keeps theReference non-null, which BaseAttributes equals and hashCode
		// rely on.
		if (reference == null) {
			throw new IllegalArgumentException("Null reference");
		}

		this.theReference = reference;
		return thisBuilder();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Builder#autoSubscribe(boolean)
	 */
	@Override
	public final B autoSubscribe(boolean autosubscribe) {

		this.thisAutoSubscribes = autosubscribe;
		return thisBuilder();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Builder#tidyOnUnsubscribe(boolean)
	 */
	@Override
	public final B tidyOnUnsubscribe(boolean tidy) {

		this.thisTidiesOnUnsubscribe = tidy;
		return thisBuilder();
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Builder#property(java.lang.String, java.lang.String)
	 */
	@Override
	public final B property(
		String key, String value)
			throws	IllegalArgumentException,
					UnsupportedOperationException {

		this.thePropertiesBuilder.setProperty(key, value);
		return thisBuilder();
	}

	/**
	 * Return an instance of the sub-class.
	 * <p>This is necessary in order to support chaining of the
	 * parent methods.
	 *
	 * @return This.
	 */
	abstract B thisBuilder();

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Attributes#autoSubscribes()
	 */
	@Override
	public final boolean autoSubscribes() {
		return this.thisAutoSubscribes;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Attributes#tidiesOnUnsubscribe()
	 */
	@Override
	public final boolean tidiesOnUnsubscribe() {
		return this.thisTidiesOnUnsubscribe;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Attributes#getReference()
	 */
	@Override
	public final String getReference() {
		return this.theReference;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Attributes#getProperties()
	 */
	@Override
	public final Map<String, String> getProperties() {
		// Builds a new TopicProperties on every call, so the map reflects all property() calls so
		// far.
		return this.thePropertiesBuilder.build().asImmutableStringMap();
	}

}
