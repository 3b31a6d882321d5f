package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.message.MessageHeaderTransformer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A class to map topics as the unique ID of the topic aliases.
 *
 */
public final class TopicAliasMap implements MessageHeaderTransformer
{
    /**
	 * Map alias to topic name
	 */
    private final ConcurrentMap<String,String> theAliasToNameMap = new ConcurrentHashMap<String,String>();

    /**
	 * Map topic name to alias
	 */
    private final Map<String,String> theNameToAliasMap = new ConcurrentHashMap<String, String>();

    /**
     * Construct ID map.
     */
    public TopicAliasMap()
    {
    }

    /**
     * The two maps are cleared one after the other, so a reader running at the same time may
     * briefly find an alias without its reverse entry.
     */
    public void clear()
    {
    	this.theAliasToNameMap.clear();
    	this.theNameToAliasMap.clear();
    }

    /**
     * Bind an alias to a topic name.
     * @param topicName
     * @param alias
     */
    public void map(String topicName, String alias)
    {
    	//Remove old mapping (if any):
    	String oldTopicName = this.theAliasToNameMap.put(alias, topicName);
    	// Only when the alias moved to a different topic. If it is rebound to the same topic, the
    	// put below overwrites that topic's reverse entry anyway.
    	if( oldTopicName != null && !oldTopicName.equals(topicName) )
    	{
    		//the alias now belongs to another topic, so drop the old topic's reverse mapping:
    		this.theNameToAliasMap.remove( oldTopicName );
    	}

    	//Add new mapping, and drop the topic's previous alias (if any):
    	String oldAlias = this.theNameToAliasMap.put(topicName,  alias);
    	if( oldAlias != null && !oldAlias.equals(alias) )
    	{
    		this.theAliasToNameMap.remove( oldAlias, topicName );
    	}
    }

    /**
     * Get alias (null if not found)
     * @param topicName
     * @return the alias
     */
    public String getAlias(String topicName)
    {
    	return theNameToAliasMap.get( topicName );
    }

    /**
     * Get topic name (null if not found)
     * @param alias
     * @return the topic name
     */
    public String getTopicName(String alias)
    {
    	return theAliasToNameMap.get( alias );
    }

    /**
     * UnMap an alias.
     * @param alias
     */
    public void unMap(String alias)
    {
    	// The forward entry is removed first, and its returned name picks the reverse entry to
    	// drop. An unknown alias changes nothing.
    	String topicName = theAliasToNameMap.remove(alias);

    	if( topicName != null )
    	{
    		theNameToAliasMap.remove( topicName );
    	}
    }

    @Override
    public String toString()
    {
        // 1000 is only an initial capacity. Only the alias-to-name direction is listed.
        StringBuilder sb = new StringBuilder(1000);
        sb.append("theAliasToNameMap:\n");

        // ConcurrentHashMap iteration does not throw while map() or unMap() run concurrently. It
        // may or may not show their changes.
        for( Map.Entry<String,String> entry : theAliasToNameMap.entrySet() )
		{
        	sb.append( entry.getKey() );
        	sb.append( ':' );
        	sb.append( entry.getValue() );
        	sb.append( '\n' );
		}

        return sb.toString();
    }

}
