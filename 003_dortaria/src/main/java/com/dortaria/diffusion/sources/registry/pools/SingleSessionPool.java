/*
 * Keeps the sources registered on one topic path and tracks which of them is active. register
 * rejects duplicates and makes a new source active only while the active slot still holds
 * TopicSource.DEFAULT; later sources stay in their initial standby state. unregister drops a
 * source, and if it was the active one, failover promotes the earliest-registered source that
 * remains, or restores DEFAULT when none is left.
 */
package com.dortaria.diffusion.sources.registry.pools;

import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.RegistrationException;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.SessionBinding;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.TopicSource;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

// Session based pool - only 1 source per session - registered against a specific topic
public class SingleSessionPool implements TopicSourceRegistry.SourcePool {

	// sources registered on this topic for this session
	private final Set<TopicSource> sources = new LinkedHashSet<>();
	// standby or active
	private final AtomicReference<TopicSource> active = new AtomicReference<>(TopicSource.DEFAULT);
	private final TopicTree topics;
	private final String topicPath;

	public SingleSessionPool(TopicTree topics, String topicPath) {
		this.topics = topics;
		this.topicPath = topicPath;
	}

	// register a new source against this pool
	@Override
	public TopicSource register(SessionBinding binding) throws RegistrationException {
		// TopicSourceImpl compares by topic path and binding, so registering the same binding
		// twice builds an equal source and the set add fails.
		TopicSourceImpl source = new TopicSourceImpl(this.topics, this.topicPath, binding);
		if(this.sources.add(source)) { // can set active if pool is empty - no pre-existing source
			if(this.active.compareAndSet(TopicSource.DEFAULT, source)) {
				// The package-private setter skips the checked transition, so the binding's
				// onStateChange is not called for this first activation.
				source.setState(TopicSourceState.ACTIVE);
			}
			return source;
		}
		throw new TopicSourceRegistry.RegistrationException("This source is already registered");
	}

	@Override
	public void unregister(TopicSource source) {
		if(this.sources.remove(source)) {
			failover(source);
		}
	}

	@Override
	public boolean hasActive() {
		return this.active.get().isActive();
	}

	private void failover(TopicSource source) {
		TopicSource old = this.active.get();
		if(old == source) {
			// The LinkedHashSet iterates in insertion order, so with A active and B then C on
			// standby, removing A promotes B.
			TopicSource rep = this.sources.size() > 0 ? this.sources.iterator().next() : TopicSource.DEFAULT;
			replace(old, rep);
		}
	}

	private void replace(TopicSource oldSource, TopicSource newSource) {
		if(this.active.compareAndSet(oldSource, newSource)) {
			oldSource.setStandby();
			newSource.setActive();
		}
	}
}
