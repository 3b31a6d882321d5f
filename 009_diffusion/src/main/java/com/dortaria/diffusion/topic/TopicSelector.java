package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;

import java.util.Set;

/**
 * Defines a selector for a set of Topics in the Topic Tree.<br/><br/>
 * 
 * A Topic selector consists of a sequence of Topic names or regular expression patterns 
 * separated by the topic name delimiter (/).
 * "/" selects all Topics in the tree and "//" does the same, also including the node searched from
 * when that is not the root.
 * A single delimiter at the end of a specification selects all Topics below the specified Topic;
 * two consecutive delimiters at the end also include the specified Topic itself.
 * E.g. "UK/" specifies all Topics below the "UK" Topic and
 * "UK//" specifies all Topics at and below the "UK" Topic.
 * 
 * If the specification is not a valid Topic name then each delimited part is treated as a
 * Java regular expression pattern which must match the whole of the Topic node name at that level.
 */
public abstract class TopicSelector {
	/**
	 * The topic name delimiter character.
	 * This character is used to delimit Topic names and to optionally append to the end of a Topic specifier
	 * to match all Topics at and below the specifier.
	 * 
	 * The delimiter is a static attribute and so if changed will only affect new parsing of TopicSelector
	 */
	static char NAME_DELIMITER_CHAR = "/".charAt(0);
	/**
	 * These characters are treated as Regular Expression meta characters and so cannot be used in Topic names.
	 */
	private static final char[]	REGEX_METACHARS = {'[', '\\', '^', '$', '.', '|', '?', '*', '+', '(', ')', '{', '}'};

	/**
	 * Parse the given string as a TopicSpecifier that can be used to select a set
	 * of Topics from within a tree
	 * 
	 * @param aSpecifier The sequence of Topic names or regular expression patterns separated by the topic name
	 * delimiter to specify the selected Topics. Can optionally end with the topic name delimiter or 2 
	 * consecutive delimiters for all children or all children and all subordinates.
	 * If only one delimiter (representing no Topics) then all Topics will be specified.
	 * 
	 * @return The new TopicSelector
	 * @throws TopicInvalidException If the given string cannot be parsed as a TopicSelector
	 */
	public static TopicSelector parse(String aSpecifier) throws TopicInvalidException {
		if (aSpecifier == null)
			throw new TopicInvalidException("Null topic specifier");
		String myTopicSpecifier = aSpecifier.trim();
		int theSpecifierSize = myTopicSpecifier.length();
		if (theSpecifierSize == 0)
			throw new TopicInvalidException("Empty topic specifier");
		boolean hasDelimAtEnd = false;
		boolean hasDoubleDelimAtEnd = false;
		// Trailing delimiters set the flags. "UK/" gives name "UK" with everything below it.
		// "UK//" also includes "UK" itself. "/" alone and "//" alone select the whole tree.
		if (myTopicSpecifier.charAt(theSpecifierSize - 1) == NAME_DELIMITER_CHAR) {
			hasDelimAtEnd = true;
			// Determine if ends with delimiter delimiter
			int removeDelims = 1;
			if (theSpecifierSize == 1) {
				// Just one delimiter then must be specifying the whole Topic Tree
				return(new TopicSelectorAll(false));
			}
			// Only two trailing delimiters are stripped. "UK///" leaves "UK/", which is not a
			// Topic name, so it falls through to the pattern route.
			if (myTopicSpecifier.charAt(theSpecifierSize - 2) == NAME_DELIMITER_CHAR) {
				hasDoubleDelimAtEnd = true;
				// Could be just double delimiter then must be specifying the whole Topic Tree
				if (theSpecifierSize == 2)
					return(new TopicSelectorAll(true));
				removeDelims = 2;
			}
			// Remove the delimiter for further processing
			myTopicSpecifier = myTopicSpecifier.substring(0, theSpecifierSize - removeDelims);
		}
		// OK see what it is specifying
		if (isTopicName(myTopicSpecifier)) {
			return(new TopicSelectorName(myTopicSpecifier, hasDelimAtEnd, hasDoubleDelimAtEnd));
		} else {
			return(new TopicSelectorPattern(myTopicSpecifier, hasDelimAtEnd, hasDoubleDelimAtEnd));
		}
	}

	/**
	 * Return true if the given string represents a real Topic name.
	 * 
	 * @param theTopicName
	 * @return true if the given string is a valid Topic name
	 */
	public static boolean isTopicName(String theTopicName) {
		if (theTopicName == null)
			return(false);
		// Check that it isn't just a bunch of delimiters or empty
		String myName = theTopicName.trim();
		int myNameSize = myName.length();
		if (myNameSize == 0)
			return(false);
		if (myName.charAt(myNameSize - 1) == NAME_DELIMITER_CHAR)
			return(false);
		// A leading delimiter produces an empty first node, which fails the node check. So "/UK"
		// is not a Topic name.
		String[] theNodes = theTopicName.split("/");
		if (theNodes.length == 0)
			return(false);
		for (String aNodeName : theNodes) {
			if (!isValidTopicNodeName(aNodeName))
				return(false);
		}
		return(true);

	}

	/**
	 * Return true if the name is valid for a Topic tree node.
	 * Valid Topic names must not include any of the following:
	 * <ul>
	 * <li>blank or all whitespace</li>
	 * <li>comma (,)</li>
	 * <li>topic name delimiter (/)</li>
	 * <li>regular expression meta characters:</li>
	 * <li>[ \ ^ $ . | ? * + ( ) { }</li>
	 * </ul>
	 * @param theTopicName The name to be checked
	 * @return true if the name is valid
	 */
	public static boolean isValidTopicNodeName(String theTopicName) {
		if (theTopicName == null)
			return(false);
		String myName = theTopicName.trim();
		if (myName.length() == 0)
			return(false);
		// Check for regex characters
		for (char aChar : myName.toCharArray()) {
			// Regex metacharacters are banned in names so that any string passing this check can
			// be looked up directly instead of being treated as a pattern.
			if (isRegexMetachar(aChar))
				return(false);
			if (aChar == ',')
				return(false);
			if (aChar == "/".charAt(0))
				return(false);
			if (!Character.isValidCodePoint(aChar))
				return(false);
		}
		return(true);
	}

	/**
	 * Returns true if the given character is a regular expression meta character
	 * 
	 * @param aChar
	 * @return True if the character is one of {@link #REGEX_METACHARS}
	 */
	private static boolean isRegexMetachar(char aChar) {
		for (char aMeta : REGEX_METACHARS) {
			if (aMeta == aChar)
				return(true);
		}
		return(false);
	}

	/**
	 * equals() compares the specifier with its trailing delimiters removed and the flags they set,
	 * and the hash code comes from the specifier. So "UK", "UK/" and "UK//" differ.
	 */
	private int		theHashCode;
	private String	theSpecifier;
	private boolean	thisSelectsAllBelow = false;
	private boolean	thisSelectsAllInclusive = false;

	/**
	 * Note the mapping: anIncludesSubTopics sets "all below", and anIncludesChildTopics sets
	 * "inclusive".
	 */
	TopicSelector(String aSpecifier, boolean anIncludesSubTopics, boolean anIncludesChildTopics) {
		theHashCode = aSpecifier.hashCode();
		theSpecifier = aSpecifier;
		thisSelectsAllBelow = anIncludesSubTopics;
		thisSelectsAllInclusive = anIncludesChildTopics;
	}

	/**
	 * Returns true if the selector selects all topics below the selected topic
	 * 
	 * @return True if the selector implies all topics below
	 */
	final boolean selectsAllBelow() {
		return(thisSelectsAllBelow);
	}

	/**
	 * Returns true if the selector also includes the selected topic itself in addition to
	 * those implied by {@link #selectsAllBelow()}.
	 * 
	 * @return True if the selected topic is included
	 */
	final boolean selectsAllInclusive() {
		return(thisSelectsAllInclusive);
	}
	
	/**
	 * Select matching Topics from the given Topic Tree
	 * 
	 * @param aSearchNode Tree node to start search
	 * @return Set representing the collection of Topics selected. Guarenteed to never be 
	 * NULL (can be empty however).
	 */
	public abstract Set<Topic> select(TopicTreeNodeImpl aSearchNode);

	/**
	 * Return true if this selector will match the given name
	 * 
	 * @param aName Topic name
	 * @return True if this selector matches the given Topic name
	 */
	public abstract boolean matches(String aName);

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final boolean equals(Object anObject) {
		if (anObject == null)
			return(false);
		if (!(anObject instanceof TopicSelector))
			return(false);
		TopicSelector aSelector = (TopicSelector) anObject;
		return(aSelector.hashCode() == hashCode() && aSelector.theSpecifier.equals(theSpecifier) &&
			aSelector.thisSelectsAllBelow == thisSelectsAllBelow && aSelector.thisSelectsAllInclusive == thisSelectsAllInclusive);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode() {
		return(theHashCode);
	}
}
