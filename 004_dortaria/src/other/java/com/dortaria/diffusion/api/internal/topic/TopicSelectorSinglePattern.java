package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This selector consists of a single regular expression pattern matched against
 * the whole name of the selected topics.
 *
 */
public final class TopicSelectorSinglePattern extends TopicSelector
{
	/**
	 * pattern
	 */
	private final Pattern thePattern;

	/**
	 * sole constructor
	 *
	 * @param pattern
	 * @param allBelow
	 * @param inclusive
	 * @throws TopicInvalidException
	 */
	public TopicSelectorSinglePattern(String pattern, boolean allBelow, boolean inclusive) throws TopicInvalidException
	{
		// allBelow and inclusive affect only the string form. matches() ignores them.
		super( TopicSelectorName.selectorFullString(pattern, allBelow, inclusive), allBelow, inclusive);
		try
		{
			thePattern = Pattern.compile( pattern );
		}
		catch( Exception e )
		{
			throw new TopicInvalidException("Invalid regular expression pattern " + pattern, e);
		}
	}

	@Override
	public boolean isTopicNameSelector()
	{
		return false;
	}

	@Override
	public Type getType()
	{
		return Type.PATTERN;
	}

	@Override
	public boolean matches(String topicName)
	{
		Matcher matcher = thePattern.matcher( topicName );
		// The regex must match the entire topic name. '.' also matches '/', so "a/.*" matches
		// "a/b/c".
		return matcher.matches();
	}

	/**
	 * @return the pattern
	 */
	public Pattern getPattern()
	{
		return thePattern;
	}
}
