/*
 * Keeps a path-to-id index beside the inherited topic cache and answers removal-state queries for
 * cached topics. putCached and removeCached wrap the superclass cache operations and update byPath
 * in step, so getTopicId reflects what the cache holds. queryTopicRemovalState finds the cached
 * entry and passes its path to the handler given through setTopicRemovalStateQueryHandler. That
 * handler must be set before any query for a cached topic.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import java8.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Caches topic information for a given session.
 *
 */
@ThreadSafe
public final class FanOutTopicRoutingImpl extends TopicRoutingImpl implements FanOutTopicRouting {

  /**
   * Reverse index from topic path to topic id, written only by putCached and removeCached.
   */
  private final ConcurrentMap<String, Integer> byPath = new ConcurrentHashMap<>(INITIAL_CAPACITY, 0.75F);
  private volatile TopicRemovalStateQueryHandler topicRemovalStateQueryHandler;

  /**
   * Constructor.
   */
  public FanOutTopicRoutingImpl(
      DataTypes dataTypes,
      CommonThreadPools threadPools,
      InternSet<TopicSpecification> internedSpecifications) {
    super(dataTypes, threadPools, internedSpecifications);
  }

  @Override
  protected TopicCacheEntry putCached(int topicId, TopicCacheEntry entry) {
    TopicCacheEntry currentEntry = super.putCached(topicId, entry);
    // The path is indexed only when the superclass reports no current entry for the id; when one
    // is returned, byPath is left unchanged.
    if (currentEntry == null) {
      byPath.put(entry.getTopicPath(), topicId);
    }
    return currentEntry;
  }

  @Override
  protected TopicCacheEntry removeCached(int topicId) {
    TopicCacheEntry currentEntry = super.removeCached(topicId);
    if (currentEntry != null) {
      byPath.remove(currentEntry.getTopicPath());
    }
    return currentEntry;
  }

  @Override
  public int getTopicId(String path) {
    // For example, after putCached(5, an entry for "a/b") this returns 5 for "a/b", and it returns
    // -1 again once removeCached(5) has run.
    return byPath.getOrDefault(path, -1);
  }

  @Override
  public void setTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler) {
    topicRemovalStateQueryHandler = handler;
  }

  @Override
  @InboundThreadOnly
  public CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId) {
    TopicCacheEntry cached = getCached(topicId);
    if (cached != null) {
      return topicRemovalStateQueryHandler.queryTopicRemovalState(cached.getTopicPath());
    }
    else {
      // An id that is not in the cache is answered at once as satisfied with no subscriptions, and
      // the handler is not called.
      return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
    }
  }

}
