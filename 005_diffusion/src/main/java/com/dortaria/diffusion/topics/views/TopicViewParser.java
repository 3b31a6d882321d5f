package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * Topic view parser.
 *
 */
public interface TopicViewParser {

    /**
     * Parse the View specification.
     *
     * @param theName the Topic View name.
     * @param theSpecification the specification.
     *
     * @return the parsed {@link TopicViewModel}.
     * @throws ParserException an error with the parse process
     */
    TopicViewModel parse(String theName, String theSpecification) throws ParserException;
}
