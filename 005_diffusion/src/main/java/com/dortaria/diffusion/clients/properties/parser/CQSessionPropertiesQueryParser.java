package com.dortaria.diffusion.clients.properties.parser;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.dsl.ParserException;

/**
 * Parse session query.
 */
public interface CQSessionPropertiesQueryParser {

    /**
     * Parse the session query.
     *
     * @param query
     *            the query string
     * @return the query
     * @throws ParserException
     *             if the query cannot be parsed
     */
    Query<SessionProperties> parseQuery(String query) throws ParserException;
}
