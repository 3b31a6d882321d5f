/*
 * Maps the public builder interfaces and the topic types to implementation builder classes, and
 * creates a fresh builder for each request by reflection. Both maps are filled in the constructor
 * and only read afterwards. A request by interface uses the class map. A request by topic type
 * first sends universal types to a universal builder preset with that type, then falls back to the
 * type map. Failed lookups and failed instantiation both reach the caller as
 * UnsupportedOperationException.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ChildListTopicDetails;
import com.dortaria.diffusion.client.topics.details.CustomTopicDetails;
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
 * Concrete factory for creating {@link TopicDetails.Builder}s.
 * <P>
 */
public final class TopicDetailsBuilderFactoryImpl implements TopicDetailsBuilderFactory
	{
	/**
	 * Keyed by the exact builder interface a caller passes; the universal builder appears only
	 * here.
	 */
	private final Map<Class<?>,Class<? extends TopicDetails.Builder<?, ?>>> theBuildersByClass = new HashMap<Class<?>,Class<? extends TopicDetails.Builder<?, ?>>>();
	/**
	 * Keyed by topic type; universal types are never entered here.
	 */
	private final Map<TopicType,Class<? extends TopicDetails.Builder<?, ?>>> theBuildersByType = new HashMap<TopicType,Class<? extends TopicDetails.Builder<?, ?>>>();

	@SuppressWarnings("deprecation") public TopicDetailsBuilderFactoryImpl()
		{
		// Both lookup methods create builders with Class.newInstance, so each implementation needs
		// an accessible no-argument constructor. A class without one fails only when it is first
		// requested.
		theBuildersByClass.put(ChildListTopicDetails.Builder.class, ChildListTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.CHILD_LIST, ChildListTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(CustomTopicDetails.Builder.class, CustomTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.CUSTOM, CustomTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(PagedRecordTopicDetails.Builder.class, PagedRecordTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.PAGED_RECORD, PagedRecordTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(PagedStringTopicDetails.Builder.class, PagedStringTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.PAGED_STRING, PagedStringTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(ProtocolBufferTopicDetails.Builder.class, ProtocolBufferTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.PROTOCOL_BUFFER, ProtocolBufferTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(RecordTopicDetails.Builder.class, RecordTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.RECORD, RecordTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(RoutingTopicDetails.Builder.class, RoutingTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.ROUTING, RoutingTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(ServiceTopicDetails.Builder.class, ServiceTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.SERVICE, ServiceTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(SingleValueTopicDetails.Builder.class, SingleValueTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.SINGLE_VALUE, SingleValueTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(SlaveTopicDetails.Builder.class, SlaveTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.SLAVE, SlaveTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(StatelessTopicDetails.Builder.class, StatelessTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.STATELESS, StatelessTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(TopicNotifyTopicDetails.Builder.class, TopicNotifyTopicDetailsImpl.Builder.class);
		theBuildersByType.put(TopicType.TOPIC_NOTIFY, TopicNotifyTopicDetailsImpl.Builder.class);
		theBuildersByClass.put(UniversalTopicDetails.Builder.class, UniversalTopicDetailsImpl.Builder.class);
		// UNIVERSAL doesn't use builder by type because multiple types are supported by one universal builder
		}

	@SuppressWarnings("unchecked") @Override
	public <B extends TopicDetails.Builder<B, D>, D extends TopicDetails> B newDetailsBuilder(Class<B> builderType)
		throws
			UnsupportedOperationException
		{
		// The lookup matches the exact Class, so passing an implementation class misses. A null
		// builderType also returns null from HashMap.get and so ends in
		// UnsupportedOperationException.
		Class<? extends TopicDetails.Builder<?, ?>> builderClass = theBuildersByClass.get(builderType);
		if (builderClass == null)
			{
			throw new UnsupportedOperationException("No builder implementation for " + builderType);
			}
		try
			{
			// Because of erasure the cast is not checked at runtime; it holds only because each
			// entry pairs an interface with its own implementation, for example
			// TopicNotifyTopicDetails.Builder with TopicNotifyTopicDetailsImpl.Builder.
			return (B)builderClass.newInstance();
			}
		catch (InstantiationException ex)
			{
			// Raised for an abstract class or one without a no-argument constructor, wrapped so
			// callers see only the declared exception type.
			throw new UnsupportedOperationException("Builder instantiation for " + builderType + " failed", ex);
			}
		catch (IllegalAccessException ex)
			{
			// Raised when the no-argument constructor is not accessible from this class.
			throw new UnsupportedOperationException("Builder access exception for " + builderType, ex);
			}
		}

	@Override
	public TopicDetails.Builder<?, ?> newDetailsBuilder(TopicType topicType)
		throws
			IllegalArgumentException,
			UnsupportedOperationException
		{
		// Unlike the class overload, a null type is rejected before any lookup.
		if (topicType == null)
			{
			throw new IllegalArgumentException("topicType is null");
			}
		// This check must come before the type-map lookup because universal types are absent from
		// that map; without it they would throw UnsupportedOperationException.
		if (UniversalTopicDetails.TOPIC_TYPES.contains(topicType))
			{
			return new UniversalTopicDetailsImpl.Builder().type(topicType);
			}
		// For example, TopicType.TOPIC_NOTIFY yields TopicNotifyTopicDetailsImpl.Builder, which
		// starts with cachesMetadata true.
		Class<? extends TopicDetails.Builder<?, ?>> builderClass = theBuildersByType.get(topicType);
		if (builderClass == null)
			{
			// Reached for a type that is neither universal nor registered.
			throw new UnsupportedOperationException("No builder implementation for " + topicType);
			}
		try
			{
			// No cast is needed here because the return type is a wildcard builder.
			return builderClass.newInstance();
			}
		catch (InstantiationException ex)
			{
			throw new UnsupportedOperationException("Builder instantiation for " + topicType + " failed", ex);
			}
		catch (IllegalAccessException ex)
			{
			throw new UnsupportedOperationException("Builder access exception for " + topicType, ex);
			}
		}
	}
