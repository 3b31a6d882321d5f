package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.TopicSelector;

/**
 * A topic selector for a named topic.
 *
 */
public final class TopicSelectorName extends TopicSelector
{
	/**
	 * topic name
	 */
	private final String theTopicName;

	/**
	 * sole constructor
	 * @param topicName
	 * @param allBelow
	 * @param inclusive
	 */
    public TopicSelectorName(String topicName,boolean allBelow,boolean inclusive)
	{
		super( selectorFullString(topicName, allBelow, inclusive), allBelow, inclusive);
		theTopicName = topicName;
	}

    /**
     * @param selector
     * @param allBelow
     * @param inclusive
     * @return the full string representation of the topic selector
     */
    static String selectorFullString( String selector, boolean allBelow, boolean inclusive)
    {
    	// Examples: "a/b" with inclusive gives "a/b//", with only allBelow gives "a/b/", and with
    	// neither stays "a/b". inclusive takes precedence over allBelow.
    	StringBuilder sb = new StringBuilder(selector.length() + 2);
    	sb.append( selector );

    	if( inclusive )
    		sb.append( "//" );
    	else if( allBelow )
    		sb.append( '/' );

    	return sb.toString();
    }

	@Override
	public Type getType()
	{
		return Type.NAME;
	}

	@Override
	public boolean isTopicNameSelector()
	{
		return true;
	}

	@Override
	public String getTopicName()
	{
		return theTopicName;
	}

	@Override
	public boolean matches(String topicName)
	{
		//Fairly basic string compare - no need to split path:
		if( theTopicName.equals( topicName ) )
		{
			//topic exactly matches this selector:

			//if selects all below we also need to make sure all below included:
			if( selectsAllBelow() && !selectsAllInclusive() )
				return false;
			// An exact name match fails only for an all-below selector that is not inclusive. For
			// example, "a/b/" does not match "a/b".
			return true;
		}

		//check if topic name is a child of this selector:
		if( selectsAllBelow() )
		{
			//Add a '/' so that foo/bar matches foo but not foo/barbaz matching foo/bar, etc.
			return topicName.startsWith( theTopicName+"/" );
		}

		// Without allBelow, only the exact name matches.
		return false;
	}
}
