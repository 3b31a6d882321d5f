/*
 * Turns a query string into a cqengine Query over SessionProperties in two stages: the generated
 * ANTLR lexer and parser build a parse tree, then CQSessionPropertiesQueryVisitor converts that
 * tree. A single ParserErrors instance is handed to the lexer, the parser and the visitor, so
 * syntax problems and semantic problems such as unknown property names or bad regular expressions
 * end up in one report. A failure at either stage raises a ParserException that carries this
 * report.
 */
package com.dortaria.diffusion.clients.properties.parser;

import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryLexer;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.dsl.ParserUtils;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Implementation providing Session query parsing.
 */
public final class CQSessionPropertiesQueryParserImpl implements CQSessionPropertiesQueryParser {

    /**
     * Static, so every parse reuses one translator built from the fixed keyword table.
     */
    private static final SessionFilterMessageTranslator MESSAGE_TRANSLATOR = new SessionFilterMessageTranslator();

    private final CQSessionPropertyAttributeProvider attributes;

    private final Attribute<SessionProperties, String> rolesAttribute;

    /**
     * Constructor.
     *
     * @param attributes
     *            single valued property attributes
     * @param rolesAttribute
     *            role property attribute
     */
    public CQSessionPropertiesQueryParserImpl(CQSessionPropertyAttributeProvider attributes,
        Attribute<SessionProperties, String> rolesAttribute) {
        super();
        this.attributes = attributes;
        this.rolesAttribute = rolesAttribute;
    }

    @Override
    public Query<SessionProperties> parseQuery(String queryString) throws ParserException {
        final CharStream input = CharStreams.fromString(queryString);
        final ParserErrors errors = new ParserErrors();
        final SessionPropertiesQueryLexer lexer = new SessionPropertiesQueryLexer(input);
        ParserUtils.prepareLexer(lexer, MESSAGE_TRANSLATOR, errors);
        final SessionPropertiesQueryParser parser = new SessionPropertiesQueryParser(new CommonTokenStream(lexer));
        ParserUtils.prepareParser(parser, MESSAGE_TRANSLATOR, errors);
        // The tree is only used once the errors check below has passed; the visitor is never run
        // on a tree built with syntax errors.
        final ParseTree tree = parser.query();
        if (errors.hasErrors()) {
            throw new ParserException("Unable to parse query", errors);
        }
        // The visitor gets the same errors object, so semantic errors are appended after any lexer
        // or parser messages.
        final CQSessionPropertiesQueryVisitor visitor = new CQSessionPropertiesQueryVisitor(attributes,
            rolesAttribute, errors);
        final Query<SessionProperties> result = visitor.visit(tree);
        // A null result means some node rejected its input, for example "x is 'a'" where the
        // provider has no attribute for x.
        if (result == null) {
            throw new ParserException("Unable to parse query", errors);
        }
        return result;
    }
}
