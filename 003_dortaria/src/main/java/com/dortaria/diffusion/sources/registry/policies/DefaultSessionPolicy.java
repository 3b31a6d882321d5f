package com.dortaria.diffusion.sources.registry.policies;

import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.SourcePool;
import com.dortaria.diffusion.sources.registry.pools.SingleSessionPool;

// Topic Source policy - creates a Pool when an exclusion scope is determined
// this could be on the session or topic scope 
public class DefaultSessionPolicy implements TopicSourceRegistry.SourcePolicy {

	private final TopicTree topics;

	/**
	 * The tree is kept so every pool created here resolves topics against the same tree.
	 */
	public DefaultSessionPolicy(TopicTree topics) {
		this.topics = topics;
	}
	
	@Override
	public SourcePool obtainPool(String topicPath) {
		return new SingleSessionPool(topics, topicPath);
	}

}
