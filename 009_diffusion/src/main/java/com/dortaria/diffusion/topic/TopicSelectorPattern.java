/*
 * Selects topics whose path levels each fully match a regular expression. There is one expression
 * per delimited part of the specifier. The constructor compiles every part up front, so a bad
 * expression fails at parse time as a TopicInvalidException. select() hands the tree walk to the
 * search node, starting at pattern level 0 with the two trailing-delimiter flags. matches()
 * applies the same level-by-level rules to a name string.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * TopicSelector implementation for a regular expression representing a set of Topics
 */
class TopicSelectorPattern extends TopicSelector {
	private List<Pattern>	thePatterns = new ArrayList<Pattern>();

	TopicSelectorPattern(String aSpecifier, boolean hasDelimAtEnd, boolean hasDoubleDelimAtEnd) throws TopicInvalidException {
	    super(aSpecifier, hasDelimAtEnd, hasDoubleDelimAtEnd);
		// parse has already stripped any trailing delimiters, so each element is one level's
		// expression.
		String[] thePatternList = aSpecifier.split("/");
		for (String myPattern : thePatternList) {
			// We'll try it now to see if it is valid
			try {
				thePatterns.add(Pattern.compile(myPattern));
			} catch (Exception ex) {
				throw new TopicInvalidException("Invalid regular expression pattern " + myPattern, ex);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.topic.TopicSelector#select(com.dortaria.diffusion.topic.TopicTreeNodeImpl)
	 */
	public Set<Topic> select(TopicTreeNodeImpl aSearchNode) {
		Set<Topic> topics = new LinkedHashSet<Topic>();
		aSearchNode.selectChildTopics(topics, thePatterns, 0, selectsAllBelow(), selectsAllInclusive());
		return(topics);
	}
	
	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.topic.TopicSelector#matches(java.lang.String)
	 */
	public boolean matches(String aName) {
		String[] myNodes = aName.split("/");
		int mySize = thePatterns.size();
		int myNodesSize = myNodes.length;
		if (mySize > myNodesSize) {
			return(false);
		} else if (mySize == myNodesSize) {
			if (selectsAllBelow() && !selectsAllInclusive())
				return(false);
		} else if (!selectsAllBelow())
			return(false);
		for (int i = 0; i < thePatterns.size(); i++) {
			// matches() requires the expression to cover the whole level name, so "L" does not
			// match "London".
			if (!thePatterns.get(i).matcher(myNodes[i]).matches())
				return(false);
		}
		return(true);
	}
}
