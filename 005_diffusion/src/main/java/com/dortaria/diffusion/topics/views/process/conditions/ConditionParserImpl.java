/*
 * Turns a topic view condition string into a tree of Condition objects using an ANTLR-generated
 * lexer and parser. parseCondition trims the input, connects the lexer and parser to one shared
 * ParserErrors collector, builds the parse tree, and walks it with the Visitor only if no syntax
 * errors were found. The Visitor builds a leaf condition for each comparison, choosing its class
 * by the kind of right-hand value, and combines leaves into And, Or and Not conditions. A failure
 * while building is added to the shared errors and returns null up the tree. Any recorded error
 * ends in a ParserException.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.dsl.ParserUtils;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewConditionBaseVisitor;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewConditionLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewConditionParser;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.math.BigDecimal;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Thread safe implementation of the topics view condition grammar parser
 *
 */
@Immutable
public final class ConditionParserImpl implements ConditionParser {
    /**
     * One static translator instance serves every call and is passed to both the lexer setup and
     * the parser setup.
     */
    private static final TopicViewsConditionTokenTranslator TOKEN_TRANSLATOR =
            new TopicViewsConditionTokenTranslator();

    @Override
    public Condition parseCondition(String inputString) throws ParserException {
        // Leading and trailing whitespace is trimmed before lexing; a null inputString fails here
        // with a NullPointerException.
        final CharStream input = CharStreams.fromString(inputString.trim());
        // The lexer, the parser and the visitor all add to this one collector, so a
        // ParserException reports every problem found in one call.
        final ParserErrors errors = new ParserErrors();

        // Create the lexer first and add the error handlers
        final TopicViewConditionLexer lexer = new TopicViewConditionLexer(input);
        ParserUtils.prepareLexer(lexer, TOKEN_TRANSLATOR, errors);

        // Prepare the parser
        final TopicViewConditionParser parser = new TopicViewConditionParser(
            new CommonTokenStream(lexer));
        ParserUtils.prepareParser(parser, TOKEN_TRANSLATOR, errors);

        Condition condition = null;

        // Parses from the statement start rule; problems are checked afterwards through the
        // collector rather than handled here.
        final ParseTree tree = parser.statement();
        // The visitor runs only on a tree with no syntax errors, so it never walks a partial
        // parse.
        if (!errors.hasErrors()) {
            condition = new Visitor(errors).visit(tree);
        }

        // Errors are checked a second time because the visitor can add its own, for example an
        // operator that the chosen condition class does not support.
        if (errors.hasErrors()) {
            throw new ParserException("Unable to parse topic view condition", errors);
        }

        return condition;
    }

    /**
     * The visitor used to parse a condition syntax.
     *
     */
    private static final class Visitor extends TopicViewConditionBaseVisitor<Condition> {
        /**
         * Belongs to the parseCondition call that created this visitor; each call makes a new
         * Visitor.
         */
        private final ParserErrors theErrors;

        private Visitor(ParserErrors errors) {
            theErrors = errors;
        }

        @Override
        public Condition visitStatement(TopicViewConditionParser.StatementContext ctx) {
            return visit(ctx.condition());
        }

        @Override
        public Condition visitOr(TopicViewConditionParser.OrContext ctx) {
            // Both operands are visited before the null check, so errors in the left and right
            // sides are all recorded in one pass.
            final Condition left = visit(ctx.condition(0));
            final Condition right = visit(ctx.condition(1));

            if (left == null || right == null) {
                return null;
            }

            return new OrCondition(left, right);
        }

        @Override
        public Condition visitAnd(TopicViewConditionParser.AndContext ctx) {
            final Condition left = visit(ctx.condition(0));
            final Condition right = visit(ctx.condition(1));

            if (left == null || right == null) {
                return null;
            }

            return new AndCondition(left, right);
        }

        @Override
        public Condition visitClauz(TopicViewConditionParser.ClauzContext ctx) {
            return visit(ctx.clause());
        }

        @Override
        public Condition visitComparison(TopicViewConditionParser.ComparisonContext ctx) {
            // For example, "/price > 10" gives the pointer /price, GREATER_THAN and a decimal
            // value, which parseCondition turns into a NumberCondition.
            return parseCondition(ctx.JSON_POINTER(), operator(ctx.operator()), ctx.value());
        }

        /**
         * Exactly one operator token is expected to be present; AND, OR and NOT are never returned
         * here because they are handled by their own visit methods.
         */
        private static Condition.Operator operator(TopicViewConditionParser.OperatorContext opContext) {
            if (opContext.EQUALS() != null) {
                return Condition.Operator.EQUALS;
            }

            if (opContext.NOT_EQUALS() != null) {
                return Condition.Operator.NOT_EQUALS;
            }

            if (opContext.GREATER_THAN() != null) {
                return Condition.Operator.GREATER_THAN;
            }

            if (opContext.GREATER_THAN_OR_EQUALS() != null) {
                return Condition.Operator.GREATER_THAN_OR_EQUALS;
            }

            if (opContext.LESS_THAN() != null) {
                return Condition.Operator.LESS_THAN;
            }

            if (opContext.LESS_THAN_OR_EQUALS() != null) {
                return Condition.Operator.LESS_THAN_OR_EQUALS;
            }

            if (opContext.MATCHES() != null) {
                return Condition.Operator.MATCHES;
            }

            // this is a bug, the parser is not behaving as expected
            throw new AssertionError("Unknown operator");
        }

        @Override
        public Condition visitBraces(TopicViewConditionParser.BracesContext ctx) {
            return visit(ctx.condition());
        }

        @Override
        public Condition visitNegate(TopicViewConditionParser.NegateContext ctx) {
            return visit(ctx.negation());
        }

        @Override
        public Condition visitNot(TopicViewConditionParser.NotContext ctx) {
            // A null clause means an error was already recorded, so no NotCondition is built.
            final Condition eq = visit(ctx.clause());

            if (eq == null) {
                return null;
            }

            return new NotCondition(eq);
        }

        /**
         * Chooses the condition class by which value token is present. For example, "/a = /b"
         * gives a FieldCondition and "/a =~ "x.*"" gives a StringMatchesCondition. "/flag > true"
         * makes BooleanCondition throw InvalidProcessException, which is reported at the boolean
         * token.
         */
        private Condition parseCondition(
            TerminalNode leftNode,
            Condition.Operator operator,
            TopicViewConditionParser.ValueContext valueContext) {

            JSONPointer leftPointer;
            final JSONPointer rightPointer;
            TerminalNode valueNode;

            try {
                leftPointer = JSONPointer.parse(PropertyUtils.unescape(leftNode.getText()));
                // valueNode starts as the left pointer, so an exception raised before a right-hand
                // token is chosen, such as "Unknown value context", is reported at the left
                // pointer's position.
                valueNode = leftNode;
            } catch (IllegalArgumentException ex) {
                return reportException(ex, leftNode);
            }

            try {
                if (valueContext.JSON_POINTER() != null) {
                    valueNode = valueContext.JSON_POINTER();
                    rightPointer = JSONPointer.parse(PropertyUtils.unescape(valueNode.getText()));

                    return operator == Condition.Operator.MATCHES
                            ? new FieldMatchesCondition(leftPointer, rightPointer)
                            : new FieldCondition(leftPointer, operator, rightPointer);
                }

                if (valueContext.STRING_VALUE() != null) {
                    valueNode = valueContext.STRING_VALUE();
                    final String value = PropertyUtils.unquoteAndUnescape(valueNode.getText());

                    return operator == Condition.Operator.MATCHES
                            ? new StringMatchesCondition(leftPointer, value)
                            : new StringCondition(leftPointer, operator, value);
                }

                if (valueContext.DECIMAL_VALUE() != null) {
                    valueNode = valueContext.DECIMAL_VALUE();

                    // Decimal and long tokens both become a BigDecimal built from the token text.
                    return new NumberCondition(leftPointer, operator, new BigDecimal(valueNode.getText()));
                }

                if (valueContext.LONG_VALUE() != null) {
                    valueNode = valueContext.LONG_VALUE();

                    return new NumberCondition(leftPointer, operator, new BigDecimal(valueNode.getText()));
                }

                if (valueContext.BOOLEAN_VALUE() != null) {
                    valueNode = valueContext.BOOLEAN_VALUE();

                    // Boolean.parseBoolean returns true only for "true" (case ignored) and false
                    // for any other text.
                    return new BooleanCondition(leftPointer, operator, Boolean.parseBoolean(valueNode.getText()));
                }

                if (valueContext.NULL_VALUE() != null) {
                    valueNode = valueContext.NULL_VALUE();

                    return new NullCondition(leftPointer, operator);
                }

                // this is a bug, the parser is not behaving as expected
                throw new IllegalArgumentException("Unknown value context");
            } catch (InvalidProcessException | IllegalArgumentException ex) {
                return reportException(ex, valueNode);
            }
        }

        /**
         * Records the token's line and column with the exception message, then returns null so
         * that every enclosing visit also returns null.
         */
        private Condition reportException(
                final Exception ex,
                TerminalNode node) {
            theErrors.add(
                    node.getSymbol().getLine(),
                    node.getSymbol().getCharPositionInLine(),
                    ex.getMessage());
            return null;
        }

    }
}
