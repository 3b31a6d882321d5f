/*
 * Normalises a topic removal policy by running the shared parse with a visitor bound to the given
 * session ID, then putting the when keyword back in front of the rewritten text.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicRemovalPreParser}.
 *
 */
@Immutable
public final class TopicRemovalPreParserImpl extends AbstractTopicRemovalParser<String>
    implements TopicRemovalPreParser {

    @Override
    public String parse(String inputString, String sessionId) throws ParserException {
        final ParserErrors errorReports = new ParserErrors();
        final TopicRemovalPreVisitor visitor = new TopicRemovalPreVisitor(sessionId, errorReports);
        // The visitor's output starts at the condition, so when is added here; the shared parse
        // throws on a null result, so the text null is never prefixed.
        return "when " + parse(inputString, visitor, errorReports);
    }
}
