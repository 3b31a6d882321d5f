package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * A parser able to turn a textual topic removal policy definition into a
 * normalised topic removal policy definition.
 * <P>
 * A 'this session closes' clause is replaced by an equivalent 'no local
 * session has' clause for the specified session.
 *
 */
public interface TopicRemovalPreParser {

    /**
     * Parse the specified String as a pre-topic removal policy DSL.
     *
     * @param inputString the String to parse
     * @param sessionId the ID of the session used for the 'this session closes' clause
     * @return the pre-topic removal DSL defined by the specified String
     * @throws ParserException when the topic removal policy cannot be parsed from the specified String
     */
    String parse(String inputString, String sessionId) throws ParserException;
}
