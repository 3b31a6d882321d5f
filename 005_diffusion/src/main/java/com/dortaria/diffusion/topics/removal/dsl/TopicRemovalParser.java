package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * A parser able to turn a textual topic removal policy definition into a
 * {@link TopicRemovalPolicyFactory.Policy}.
 *
 */
public interface TopicRemovalParser<P extends TopicRemovalPolicyFactory.Policy> {

    /**
     * Parse the specified String as a topic removal policy definition.
     *
     * @param inputString the String to parse
     * @return the topic removal policy defined by the specified String
     * @throws ParserException when the topic removal policy cannot be parsed from the specified String
     */
    P parse(String inputString) throws ParserException;
}
