/*
 * Turns a calculation string into its tokens in evaluation order. The input is trimmed and run
 * through a fresh lexer and parser, with grammar errors gathered into a ParserErrors and thrown
 * together as one ParserException. The buffered tokens are then reordered by a shunting yard loop
 * into operands and Operators that CalculationImpl evaluates on a stack. Only the translator is
 * shared, so one instance can serve concurrent calls.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.dsl.ParserUtils;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationParser;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;

/**
 * Thread safe implementation of the topic view calculation grammar parser.
 * <P>
 * The grammar checks the form of a calculation; the operators are then put in the order of
 * evaluation, '*' and '/' before '+' and '-', and operators of the same precedence from left to
 * right.
 */
@Immutable
public final class CalculationParserImpl implements CalculationParser {

    private static final TopicViewsCalculationTokenTranslator TOKEN_TRANSLATOR =
        new TopicViewsCalculationTokenTranslator();

    @Override
    public RuntimeToken[] parseCalculation(String inputString) throws ParserException {
        // Each call builds its own lexer, token stream and parser, so no parse state is kept
        // between calls.
        final CharStream input = CharStreams.fromString(inputString.trim());
        final ParserErrors errors = new ParserErrors();

        final TopicViewCalculationLexer lexer = new TopicViewCalculationLexer(input);
        ParserUtils.prepareLexer(lexer, TOKEN_TRANSLATOR, errors);

        final CommonTokenStream tokens = new CommonTokenStream(lexer);
        final TopicViewCalculationParser parser = new TopicViewCalculationParser(tokens);
        ParserUtils.prepareParser(parser, TOKEN_TRANSLATOR, errors);

        // Parsing fills the token stream's buffer, which the loop below reads back; any grammar
        // error stops the method here, before reordering.
        parser.statement();
        if (errors.hasErrors()) {
            throw new ParserException("Unable to parse topic view calculation", errors);
        }

        // Shunting yard: operands go straight to the output, operators wait on a stack until an
        // operator of lower or equal precedence or a closing bracket comes.
        final List<RuntimeToken> output = new ArrayList<>();
        final Deque<Token> operators = new ArrayDeque<>();
        for (Token token : tokens.getTokens()) {
            switch (token.getType()) {
            case TopicViewCalculationLexer.OPERAND:
                output.add(operand(token.getText()));
                break;
            case TopicViewCalculationLexer.OPERATOR:
                // Popping waiting operators of equal precedence makes them apply left to right, so
                // "5 - 2 - 1" becomes 5 2 - 1 -. An open bracket is not an OPERATOR token, so the
                // loop stops at it.
                while (!operators.isEmpty()
                    && operators.peek().getType() == TopicViewCalculationLexer.OPERATOR
                    && precedence(operators.peek()) >= precedence(token)) {
                    output.add(operator(operators.pop()));
                }
                operators.push(token);
                break;
            case TopicViewCalculationLexer.OPEN_BRACKET:
                operators.push(token);
                break;
            case TopicViewCalculationLexer.CLOSE_BRACKET:
                // Operators are moved to the output back to the matching open bracket, which is
                // then dropped; brackets never reach the output.
                while (operators.peek().getType() != TopicViewCalculationLexer.OPEN_BRACKET) {
                    output.add(operator(operators.pop()));
                }
                operators.pop();
                break;
            // Any other token type, such as end of input, adds nothing to the output.
            default:
                break;
            }
        }
        // Operators still waiting go out last, top first: "1 + /a * 2" leaves + and * stacked and
        // yields 1 /a 2 * +.
        while (!operators.isEmpty()) {
            output.add(operator(operators.pop()));
        }
        return output.toArray(new RuntimeToken[0]);
    }

    private static RuntimeToken operand(String text) {
        // Text starting with "/" is unescaped and read as a JSON pointer into the value.
        if (text.startsWith("/")) {
            return new CalculationImpl.Operand(JSONPointer.parse(PropertyUtils.unescape(text)));
        }
        // Whole numbers within long range become Longs; "2.5", or a number too big for a long,
        // falls through to BigDecimal.
        try {
            return new CalculationImpl.Operand(Long.valueOf(text));
        }
        catch (NumberFormatException ex) {
            return new CalculationImpl.Operand(new BigDecimal(text));
        }
    }

    /**
     * '*' and '/' rank 1 and '+' and '-' rank 0, so multiplication and division bind tighter.
     */
    private static int precedence(Token operator) {
        final String symbol = operator.getText();
        return "*".equals(symbol) || "/".equals(symbol) ? 1 : 0;
    }

    private static Operator operator(Token token) {
        switch (token.getText()) {
        case "+":
            return Operator.ADD;
        case "-":
            return Operator.SUBTRACT;
        case "*":
            return Operator.MULTIPLY;
        // Only OPERATOR tokens reach here, so any symbol other than '+', '-' or '*' is taken as
        // division.
        default:
            return Operator.DIVIDE;
        }
    }
}
