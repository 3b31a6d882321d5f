package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * The parser to use to materialise a String query into a Condition
 * that can be used to filter contents for a specific topic
 *
 */
public interface ConditionParser {

    /**
     * Create a condition from the provided inputString.
     * If parsing does not succeed, an exception is raised detailing where
     * the error happened
     *
     * @param inputString the input string to parse into a Condition
     * @return returns a Condition matching the String provided
     * @throws ParserException if the parsing could not be completed
     */
    Condition parseCondition(String inputString) throws ParserException;
}
