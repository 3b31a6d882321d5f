package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A selector consisting of one or more patterns
 *
 */
public final class TopicSelectorPatterns extends TopicSelector
{
	/**
	 * patterns
	 */
	private final List<Pattern> thePatterns = new ArrayList<Pattern>();

	/**
	 * sole constructor
	 *
	 * @param patternsSpecifier specifies a concatenation of patterns
	 * @param allBelow
	 * @param inclusive
	 * @throws TopicInvalidException
	 */
	public TopicSelectorPatterns( String patternsSpecifier, boolean allBelow, boolean inclusive) throws TopicInvalidException
	{
		// The string form is built from the unsplit specifier, exactly as for a name selector.
		super( TopicSelectorName.selectorFullString(patternsSpecifier, allBelow, inclusive), allBelow, inclusive);

		// Each '/'-separated segment becomes its own regex, so a segment cannot match across '/'.
		// String.split drops trailing empty segments.
		String[] patterns = patternsSpecifier.split("/");
		for( String pattern : patterns )
		{
			try
			{
				thePatterns.add( Pattern.compile( pattern ) );
			}
			catch( Exception e )
			{
				// Construction stops at the first segment that does not compile.
				throw new TopicInvalidException("Invalid regular expression pattern " + pattern, e);
			}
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
		return Type.PATTERNS;
	}

	/**
	 * @return the patterns
	 */
	public List<Pattern> getPatterns()
	{
		return thePatterns;
	}

	@Override
	public boolean matches(String topicName)
	{
		String[] nodes = topicName.split("/");

		//no matching on non-'//' selectors for parent of topic
		int numberOfPatterns = thePatterns.size();
		// Pattern i is matched against node i. For "a/b.*" with allBelow but not inclusive, "a/bx"
		// is rejected and "a/bx/c" matches. Without allBelow, only two-node names can match.
		int numberOfNodes = nodes.length;
		if( numberOfPatterns > numberOfNodes )
			return false;

		if( numberOfPatterns == numberOfNodes )
		{
			//all nodes must match and if not 'all below selector', the topic must be an exact match
			if( selectsAllBelow() && !selectsAllInclusive() )
				return false;
		}
		else
		{
			//not equal numbers of nodes and patterns so don't match unless all below
			if( !selectsAllBelow() )
				return false;
		}

		//verify topic matches the patterns:
		for( int i=0; i<thePatterns.size(); i++ )
		{
			// Matcher.matches() requires the whole node to match, not just a part of it.
			Matcher matcher = thePatterns.get( i ).matcher( nodes[i] );
			if( !matcher.matches() )
				return false;
		}

		return true;
	}
}
