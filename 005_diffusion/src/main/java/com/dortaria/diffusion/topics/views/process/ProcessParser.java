package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * Parser for process statements that modify JSON data.
 * <p>
 * Implementations must be thread-safe.
 *
 * @see TopicViewProcessImpl
 */
public interface ProcessParser {

    /**
     * Parse the text of a process statement.
     * 
     * @param inputString text to parse.
     * @return compiled object for execution.
     * @throws ParserException in case of error in expression parsing
    */
    TopicViewProcess parseProcess(String inputString) throws ParserException;

}
