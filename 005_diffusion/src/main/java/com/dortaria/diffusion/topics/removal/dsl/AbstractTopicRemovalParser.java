package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.dsl.ParserUtils;
import com.dortaria.diffusion.dsl.TokenTranslator;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyBaseVisitor;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyLexer;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Base for all implementations of a topic removal policy DSL parser.
 *
 * @param <R> the type to return as the result of the parse
 *
 */
/* package */ abstract class AbstractTopicRemovalParser<R> {

    /**
     * For translating lexer tokens to tokens suitable for end users.
     */
    private final static TokenTranslator TOKEN_TRANSLATOR =
        new TopicRemovalTokenTranslator();

    /**
     * The standard text for an exception when an invalid topic removal policy is parsed.
     */
    final static String EXCEPTION_MESSAGE = "Unable to parse topic removal policy";

    /**
     * Parse the specified string.
     * <P>
     * @param inputString the {@link String} to be parsed.
     * @param visitor the {@link TopicRemovalPolicyBaseVisitor} to use for parsing.
     * @param errorReports a container for any errors that occur while parsing
     * @return the result of the parse
     * @throws ParserException when the parse fails
     */
    final R parse(
        String inputString,
        TopicRemovalPolicyBaseVisitor<R> visitor,
        ParserErrors errorReports)
            throws ParserException {

        // Lexer and parser below report into the same errorReports, so one check after parsing
        // covers syntax errors from both.
        final CharStream input = CharStreams.fromString(inputString);

        final TopicRemovalPolicyLexer lexer =
            new TopicRemovalPolicyLexer(input);
        ParserUtils.prepareLexer(lexer, TOKEN_TRANSLATOR, errorReports);

        final TopicRemovalPolicyParser parser =
            new TopicRemovalPolicyParser(new CommonTokenStream(lexer));
        ParserUtils.prepareParser(parser, TOKEN_TRANSLATOR, errorReports);

        // statement is the grammar's entry rule, so the whole input is parsed here.
        final ParseTree tree = parser.statement();

        // Syntax errors stop the parse before visiting, so visitors only ever see trees that
        // parsed without errors.
        if (errorReports.hasErrors()) {
            throw new ParserException(EXCEPTION_MESSAGE, errorReports);
        }

        // The visitors record semantic errors in the same errorReports and return null for the
        // node that failed.
        final R result = visitor.visit(tree);

        // A null result means the visitor rejected the tree; the exception carries whatever errors
        // it recorded.
        if (result == null) {
            throw new ParserException(EXCEPTION_MESSAGE, errorReports);
        }

        return result;
    }
}
