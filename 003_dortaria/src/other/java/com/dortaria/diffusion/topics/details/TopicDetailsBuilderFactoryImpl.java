/*
 * Maps a request for a topic-details builder to the concrete builder class that serves it and
 * creates a fresh instance by reflection. Two lookup tables are filled once in the constructor and
 * only read afterwards. One is keyed by the public builder interface class, the other by
 * TopicType, and each holds thirteen entries pointing at the same implementation classes. Both
 * newDetailsBuilder methods look up the key and throw UnsupportedOperationException when nothing
 * is registered. Otherwise they call the implementation's no-argument constructor, wrap any
 * reflection failure in that same exception, and return a new builder holding default values.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ChildListTopicDetails;
import com.dortaria.diffusion.client.topics.details.CustomTopicDetails;
import com.dortaria.diffusion.client.topics.details.DelegatedTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedStringTopicDetails;
import com.dortaria.diffusion.client.topics.details.ProtocolBufferTopicDetails;
import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.RoutingTopicDetails;
import com.dortaria.diffusion.client.topics.details.ServiceTopicDetails;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;
import com.dortaria.diffusion.client.topics.details.SlaveTopicDetails;
import com.dortaria.diffusion.client.topics.details.StatelessTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicNotifyTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the {@link TopicDetailsBuilderFactory}.
 *
 */
public final class TopicDetailsBuilderFactoryImpl
	implements TopicDetailsBuilderFactory {

	/**
	 * Keyed by the builder interface a caller asks for, for example
	 * SingleValueTopicDetails.Builder.class, and valued by the class that implements it.
	 */
	private final Map<Class<?>,
		Class<? extends TopicDetails.Builder<?, ?, ?, ?>>>
			theBuildersByClass;

	/**
	 * Keyed by topic type; its entries must stay paired with theBuildersByClass so that both
	 * lookups reach the same implementation.
	 */
	private final Map<TopicType,
		Class<? extends TopicDetails.Builder<?, ?, ?, ?>>>
			theBuildersByType;

	/**
	 * Constructor.
	 */
	public TopicDetailsBuilderFactoryImpl() {

		this.theBuildersByClass = new HashMap<Class<?>,
			Class<? extends TopicDetails.Builder<?, ?, ?, ?>>>();
		this.theBuildersByType =
			new HashMap<TopicType,
			Class<? extends TopicDetails.Builder<?, ?, ?, ?>>>();

		// Each topic kind is registered twice in a row, once per map; adding a kind means adding
		// both lines, or one of the two lookups will not find it.
		this.theBuildersByClass.put(ChildListTopicDetails.Builder.class,
			ChildListTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.CHILD_LIST,
			ChildListTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(CustomTopicDetails.Builder.class,
			CustomTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.CUSTOM,
			CustomTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(DelegatedTopicDetails.Builder.class,
			DelegatedTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.DELEGATED,
			DelegatedTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(PagedRecordTopicDetails.Builder.class,
			PagedRecordTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.PAGED_RECORD,
			PagedRecordTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(PagedStringTopicDetails.Builder.class,
			PagedStringTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.PAGED_STRING,
			PagedStringTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(ProtocolBufferTopicDetails.Builder.class,
			ProtocolBufferTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.PROTOCOL_BUFFER,
			ProtocolBufferTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(RecordTopicDetails.Builder.class,
			RecordTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.RECORD,
			RecordTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(RoutingTopicDetails.Builder.class,
			RoutingTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.ROUTING,
			RoutingTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(ServiceTopicDetails.Builder.class,
			ServiceTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.SERVICE,
			ServiceTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(SingleValueTopicDetails.Builder.class,
			SingleValueTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.SINGLE_VALUE,
			SingleValueTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(SlaveTopicDetails.Builder.class,
			SlaveTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.SLAVE,
			SlaveTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(StatelessTopicDetails.Builder.class,
			StatelessTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.STATELESS,
			StatelessTopicDetailsImpl.Builder.class);

		this.theBuildersByClass.put(TopicNotifyTopicDetails.Builder.class,
			TopicNotifyTopicDetailsImpl.Builder.class);
		this.theBuildersByType.put(TopicType.TOPIC_NOTIFY,
			TopicNotifyTopicDetailsImpl.Builder.class);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.topics.details.TopicDetailsBuilderFactory#newDetailsBuilder(java.lang.Class)
	 */
	@Override
	public <B extends TopicDetails.Builder<B, S, A, D>, S extends TopicDetails.Schema, A extends TopicDetails.Attributes, D extends TopicDetails> B newDetailsBuilder(
			Class<B> builderType) throws UnsupportedOperationException {

		// HashMap permits null keys, so a null or unregistered class simply finds no entry and
		// leads to the exception below.
		Class<? extends TopicDetails.Builder<?, ?, ?, ?>> builderClass =
			this.theBuildersByClass.get(builderType);
		if (builderClass == null) {
			throw new UnsupportedOperationException("No builder implementation for " + builderType);
		}

		try {
			// The map's values are not typed by B, so this cast is unchecked. It relies on each
			// interface key being paired with a class that implements it, and because B is erased,
			// a wrong pairing would only show up as a ClassCastException at the caller.
			@SuppressWarnings("unchecked")
			B builder = (B) builderClass.newInstance();
			return builder;
		} catch (InstantiationException ex) {
			// Thrown when the class cannot be instantiated, for example an abstract class or one
			// without a no-argument constructor; the cause is kept.
			throw new UnsupportedOperationException(
				"Builder instantiation for " + builderType + " failed", ex);
		} catch (IllegalAccessException ex) {
			// Thrown when the no-argument constructor is not accessible from here; the
			// single-value, slave and stateless builders declare public ones.
			throw new UnsupportedOperationException(
				"Builder access exception for " + builderType, ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.topics.details.TopicDetailsBuilderFactory#newDetailsBuilder(com.dortaria.diffusion.client.topics.details.TopicType)
	 */
	@Override
	public TopicDetails.Builder<?, ?, ?, ?> newDetailsBuilder(TopicType topicType)
			throws IllegalArgumentException, UnsupportedOperationException {

		// The same lookup as above, but by topic type. For example, SLAVE yields a
		// SlaveTopicDetailsImpl.Builder with no master topic set, and a null type finds no entry.
		Class<? extends TopicDetails.Builder<?, ?, ?, ?>> builderClass =
			this.theBuildersByType.get(topicType);
		if (builderClass == null) {
			// An unregistered type is reported with UnsupportedOperationException, as in the
			// class-keyed lookup.
			throw new UnsupportedOperationException("No builder implementation for " + topicType);
		}

		try {
			// No cast is needed here because the declared return type keeps its wildcards.
			return builderClass.newInstance();
		} catch (InstantiationException ex) {
			throw new UnsupportedOperationException(
				"Builder instantiation for " + topicType + " failed", ex);
		} catch (IllegalAccessException ex) {
			throw new UnsupportedOperationException(
				"Builder access exception for " + topicType, ex);
		}
	}
}
