package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.TopicSelector;

/**
 * Represents the selector "/" or "//".
 *
 */
public final class TopicSelectorAll extends TopicSelector
{
	/**
	 * Sole constructor
	 *
	 * @param inclusive Whether outer topic of selection is to be included
	 */
	public TopicSelectorAll(boolean inclusive)
	{
		// allBelow is always true. inclusive only picks the string form, "//" or "/".
		super( (inclusive ? "//" : "/"), true, inclusive);
	}

	@Override
	public boolean isTopicNameSelector()
	{
		return false;
	}

	@Override
	public Type getType()
	{
		return Type.ALL;
	}

	@Override
	public boolean matches(String topicName)
	{
		// Every name matches, whatever the inclusive flag is.
		return true;
	}
}
