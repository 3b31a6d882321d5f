/*
 * Represents one session binding's claim to publish on a topic path, and starts in STANDBY. Public
 * transitions compare-and-set from an expected state, report each change to the binding's
 * onStateChange, and throw IllegalStateException when the current state differs. The
 * package-private setState skips both the check and the notification. Equality and hash use only
 * the topic path and binding, which is how a pool spots a duplicate registration.
 */
package com.dortaria.diffusion.sources.registry.pools;

import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.SessionBinding;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.Updater;
import com.dortaria.diffusion.sources.registry.updaters.DefaultTopicUpdater;

import java.util.concurrent.atomic.AtomicReference;

public class TopicSourceImpl implements TopicSourceRegistry.TopicSource {
	private final AtomicReference<TopicSourceState> state = new AtomicReference<>(TopicSourceState.STANDBY);
	private final TopicTree topics;
	private final String topicPath;
	private final SessionBinding bindings;

	public TopicSourceImpl(TopicTree topics, String topicPath, SessionBinding bindings) {
		this.topics = topics;
		this.topicPath = topicPath;
		this.bindings = bindings;
	}

	@Override
	public Updater getUpdater(String path) {
		// A new updater is built on each call for the given path, which need not be this source's
		// own path; the updater treats a null topic as missing.
		return new DefaultTopicUpdater(this, this.topics.getTopic(path));
	}

	@Override
	public String getTopicPath() {
		return this.topicPath;
	}

	@Override
	public boolean isActive() {
		return this.state.get().isActive();
	}

	@Override
	public void close() {
		// The current state is read first so the compare-and-set expects it; if another thread
		// changes the state in between, the set fails and throws.
		TopicSourceState old = this.state.get();
		setState(old, TopicSourceState.CLOSED);
	}

	@Override
	public void setActive() {
		setState(TopicSourceState.STANDBY, TopicSourceState.ACTIVE);
	}

	@Override
	public void setStandby() {
		setState(TopicSourceState.ACTIVE, TopicSourceState.STANDBY);
	}

	@Override
	public TopicSourceState getState() {
		return this.state.get();
	}

	void setState(TopicSourceState newState) {
		this.state.set(newState);
	}

	private void setState(TopicSourceState oldState, TopicSourceState newState) {
		if(this.state.compareAndSet(oldState, newState)) {
			this.bindings.onStateChange(oldState, newState);
		} else {
			throw new IllegalStateException("Cannot set Topic Source to " + newState + " from " + oldState);
		}
	}

	@Override
	public int hashCode() {
		return this.bindings.hashCode() + 31*this.topicPath.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}
		if(o == null || this.getClass() != o.getClass()) {
			return false;
		}

		final TopicSourceImpl other = (TopicSourceImpl) o;
		return this.topicPath.equals(other.topicPath) && this.bindings.equals(other.bindings);
	}

}
