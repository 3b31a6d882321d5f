/*
 * Caches topic details by integer topic alias, but only from the second put for an alias onward:
 * the first put records the alias in theCachedKeys and drops the details. get reads theCache
 * alone, so details appear there only after a repeated put.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientTopicDetailsCacheImpl implements ClientTopicDetailsCache {
	public Map<Integer, Integer> theCachedKeys = new ConcurrentHashMap<Integer, Integer>();
	private Cache<Integer, TopicDetails> theCache = new SimpleCache<Integer, TopicDetails>();
	
	@Override
	public boolean put(int topicAlias, TopicDetails details) {
		// Example: put(7, a) returns false and stores nothing in theCache; a later put(7, b)
		// stores b and returns true.
		if(theCachedKeys.get(topicAlias) == null)
		{
			theCachedKeys.put(topicAlias, topicAlias);
			return false;
		}
		else
		{
			theCache.put(topicAlias, details);
			return true;
		}
	}

	@Override
	public TopicDetails get(int topicAlias) {
		return theCache.get(topicAlias);
	}
	
}
