/*
 * Turns the text of a process clause into an executable TopicViewProcess. The input is lexed and
 * parsed into an ANTLR tree, and syntax errors stop the parse at that point. A private visitor
 * then walks the tree and appends statements to a TopicViewProcessBuilder: one IfStatement per if
 * or elsif branch, and a plain OperationChain either for an else branch or for a clause that has
 * no condition at all. While it walks, the visitor keeps the chain for the current branch in a
 * mutable field, and the operation visitors append to it. Any problem found during the walk is
 * collected rather than thrown, so the caller gets one ParserException that lists every error.
 */
package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.dsl.ParserUtils;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessBaseVisitor;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.ConditionContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.ContContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.ExpressionContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.FormatContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.OperationContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.OperationsContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.OptionContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.RemoveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.SetToCalcContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.SetToPointerContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.SetToSameContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.SetToValueContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.StatementContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser.ValueContext;
import com.dortaria.diffusion.topics.views.process.conditions.Condition;
import com.dortaria.diffusion.topics.views.process.conditions.ConditionParser;
import com.dortaria.diffusion.topics.views.process.conditions.ConditionParserImpl;
import com.dortaria.diffusion.topics.views.process.operations.ContinueOperation;
import com.dortaria.diffusion.topics.views.process.operations.Formatter;
import com.dortaria.diffusion.topics.views.process.operations.OperationChainBuilder;
import com.dortaria.diffusion.topics.views.process.operations.RemoveOperation;
import com.dortaria.diffusion.topics.views.process.operations.SetToCalcOperation;
import com.dortaria.diffusion.topics.views.process.operations.SetToEmptyArrayOperation;
import com.dortaria.diffusion.topics.views.process.operations.SetToEmptyObjectOperation;
import com.dortaria.diffusion.topics.views.process.operations.SetToPointerOperation;
import com.dortaria.diffusion.topics.views.process.operations.SetToValueOperation;
import com.dortaria.diffusion.topics.views.process.operations.Value;
import com.dortaria.diffusion.topics.views.process.operations.calc.CalculationImpl;
import com.dortaria.diffusion.topics.views.process.operations.calc.CalculationParser;
import com.dortaria.diffusion.topics.views.process.operations.calc.CalculationParserImpl;
import com.dortaria.diffusion.topics.views.process.operations.calc.RuntimeToken;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.math.BigDecimal;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Parses the text of a process clause into a {@link TopicViewProcess}.
 * <P>
 * Immutable.
 */
@Immutable
public final class ProcessParserImpl implements ProcessParser {
    
    /**
     * One translator is shared by every parse. It is handed to both the lexer and the parser so
     * that their error messages use readable names instead of raw token names.
     */
    private static final TopicViewsProcessTokenTranslator TOKEN_TRANSLATOR
        = new TopicViewsProcessTokenTranslator();

    /**
     * Passed to every OperationChainBuilder.build call, so every chain this parser creates uses
     * the same patcher.
     */
    private final JSONPatcher theJSONPatcher;
    /**
     * Both sub-parsers are created once per instance and reused by every call to parseProcess. The
     * condition and calculation text found in the tree is handed to them.
     */
    private final ConditionParser theConditionParser = new ConditionParserImpl();
    private final CalculationParser theCalculationParser = new CalculationParserImpl();
    
    /**
     * Constructor.
     * 
     * @param jsonPatcher patcher used when building operation chains
     */
    public ProcessParserImpl(JSONPatcher jsonPatcher) {
        theJSONPatcher = jsonPatcher;
    }

    @Override
    public TopicViewProcess parseProcess(String inputString) throws ParserException {
        // Lexer and parser report into the same ParserErrors, so all syntax problems from both
        // stages end up in a single list.
        CharStream input = CharStreams.fromString(inputString);
        ParserErrors errors = new ParserErrors();
        TopicViewProcessLexer lexer = new TopicViewProcessLexer(input);
        ParserUtils.prepareLexer(lexer, TOKEN_TRANSLATOR, errors);

        TopicViewProcessParser parser = new TopicViewProcessParser(new CommonTokenStream(lexer));
        ParserUtils.prepareParser(parser, TOKEN_TRANSLATOR, errors);

        // The expression rule is the grammar's entry point, and the whole input must match it.
        ParseTree tree = parser.expression();

        // This check runs before the visitor, so the visitor never has to walk a tree that failed
        // to parse.
        if (errors.hasErrors()) {
            throw new ParserException(errors);
        }

        // A new visitor is built for each call because it holds mutable state: the builder and the
        // current chain. Concurrent parses therefore never share that state.
        Visitor visitor = new Visitor(theConditionParser, theCalculationParser, theJSONPatcher, errors);
        TopicViewProcessBuilder processBuilder = visitor.visit(tree);

        // Errors found during the walk are collected as it goes instead of being thrown. This
        // check turns them into a single exception before build runs.
        if (errors.hasErrors()) {
            throw new ParserException(errors);
        }
        return processBuilder.build();
    }

    /**
     * Visitor that walks tree producing result.
     */
    private static final class Visitor extends TopicViewProcessBaseVisitor<TopicViewProcessBuilder> {
        
        /**
         * Gathers statements in source order. Every visit method that succeeds returns this same
         * instance, and a null return means an error was recorded.
         */
        private final TopicViewProcessBuilder builder = new TopicViewProcessBuilder();
        private final ConditionParser conditionParser;
        private final CalculationParser calculationParser;
        private final JSONPatcher jsonPatcher;
        private final ParserErrors errors;
        /**
         * Holds the chain for the branch being visited. processIf and processOperations replace it
         * before they visit any operation, because the operation visitors add to whatever it holds
         * at that moment.
         */
        private OperationChainBuilder currentOperationChainBuilder;

        private Visitor(
            ConditionParser conditionParser,
            CalculationParser calculationParser,
            JSONPatcher jsonPatcher,
            ParserErrors errors) {

            this.conditionParser = conditionParser;
            this.calculationParser = calculationParser;
            this.jsonPatcher = jsonPatcher;
            this.errors = errors;
        }
        
        @Override
        public TopicViewProcessBuilder visitExpression(ExpressionContext ctx) {
            // An option holds either a conditional statement or a bare list of operations. A bare
            // list becomes one unconditional chain.
            OptionContext option = ctx.option();
            StatementContext statementCtx = option.statement();
            
            if (statementCtx != null) {
                return visitStatement(statementCtx);
            }
            
            return processOperations(option.operations());
        }
        
        @Override
        public TopicViewProcessBuilder visitStatement(StatementContext ctx) {
            // The conditions and operation lists of the statement are indexed in parallel: index 0
            // is the if, and indexes 1 to n are the elsif branches.
            int index = 0;
            processIf(ctx, index);
            if (errors.hasErrors()) {
                return null;
            }
            
            // The loop stops at the first branch that fails. Visiting further branches would only
            // pile up errors that follow from the first one.
            for (int i = 0; i < ctx.ELSF().size(); i++) {
                index++;
                processIf(ctx, index);
                if (errors.hasErrors()) {
                    return null;
                }
            }
            
            if (ctx.ELSE() != null) {
                // The else operations come after every conditional list. For "if c0 ops0 elsif c1
                // ops1 else ops2", index ends at 1, so operations(2) is the else list.
                return processOperations(ctx.operations(index + 1));
            } else {
                return builder;
            }
        }
        
        @Override
        public TopicViewProcessBuilder visitSetToValue(SetToValueContext ctx) {
            try {
                JSONPointer pointer = parsePointer(ctx.pointer().getText());
                ValueContext vCtx = ctx.value();
                // Empty object and empty array values get their own operations instead of a Value.
                if (vCtx.EMPTY_OBJECT() != null) {
                    currentOperationChainBuilder.add(new SetToEmptyObjectOperation(pointer));
                } else if (vCtx.EMPTY_ARRAY() != null) {
                    currentOperationChainBuilder.add(new SetToEmptyArrayOperation(pointer));
                } else {
                    String stringValue = vCtx.getText();
                    Value value;
                    // The token type decides the Java type. "42" becomes a Long, "1.5" a
                    // BigDecimal, a quoted string is unquoted and unescaped, and "true" becomes a
                    // Boolean. Any other value falls through to NULL_VALUE.
                    if (vCtx.LONG_VALUE() != null) {
                        value = new Value(Long.parseLong(stringValue));
                    } else if (vCtx.DECIMAL_VALUE() != null) {
                        value = new Value(new BigDecimal(stringValue));
                    } else if (vCtx.string() != null) {
                        value = new Value(PropertyUtils.unquoteAndUnescape(stringValue));
                    } else if (vCtx.BOOLEAN_VALUE() != null) {
                        value = new Value(Boolean.parseBoolean(stringValue));
                    } else {
                        value = Value.NULL_VALUE;
                    }
                    currentOperationChainBuilder.add(new SetToValueOperation(pointer, value));
                }
            }
            catch(InvalidProcessException | IllegalArgumentException ex) {
                // NumberFormatException, which Long.parseLong or BigDecimal can throw, is a
                // subclass of IllegalArgumentException. A number that is out of range or badly
                // formed is therefore reported here.
                return reportException(ex, ctx);
            }
            
            return builder;
        }
        
        @Override
        public TopicViewProcessBuilder visitSetToPointer(SetToPointerContext ctx) {
            // Pointer 0 is the target that gets written, and pointer 1 is the source that is read.
            JSONPointer targetPointer = parsePointer(ctx.pointer(0).getText());
            JSONPointer sourcePointer = parsePointer(ctx.pointer(1).getText());

            Formatter formatter;
            FormatContext fCtx = ctx.format();
            if (fCtx == null) {
                formatter = null;
            } else {
                // The format is optional. When present, it is unquoted and parsed, and a bad
                // format is reported against the format node itself rather than the whole
                // operation.
                String formatString = PropertyUtils.unquote(fCtx.getText());
                try {
                    formatter = Formatter.parse(formatString);
                }
                catch(IllegalArgumentException ex) {
                    return reportException(ex, fCtx);
                }
            }
            
            try {
                currentOperationChainBuilder.add(new SetToPointerOperation(targetPointer, sourcePointer, formatter));
            }
            catch(InvalidProcessException ex) {
                return reportException(ex, ctx);
            }
            
            return builder;
        }
        
        @Override
        public TopicViewProcessBuilder visitSetToSame(SetToSameContext ctx) {
            // The same pointer serves as both target and source, so the value is read from and
            // written back to one location. Any formatter is applied on the way.
            JSONPointer pointer = parsePointer(ctx.pointer().getText());

            Formatter formatter;
            FormatContext fCtx = ctx.format();
            if (fCtx == null) {
                formatter = null;
            } else {
                String formatString = PropertyUtils.unquote(fCtx.getText());
                try {
                    formatter = Formatter.parse(formatString);
                }
                catch(IllegalArgumentException ex) {
                    return reportException(ex, fCtx);
                }
            }
            
            try {
                currentOperationChainBuilder.add(new SetToPointerOperation(pointer, pointer, formatter));
            }
            catch(InvalidProcessException ex) {
                return reportException(ex, ctx);
            }
            
            return builder;
        }
        
        @Override
        public TopicViewProcessBuilder visitSetToCalc(SetToCalcContext ctx) {
            RuntimeToken[] rts;
            try {
                // The calculation arrives as quoted text. It is unquoted and compiled into runtime
                // tokens before the format is even looked at.
                rts = calculationParser.parseCalculation(PropertyUtils.unquote(ctx.calculation().getText()));
            } catch (ParserException ex) {
                // A summary error is placed on the operation node, and the calculation parser's
                // detailed errors are merged in after it. The caller then sees both the location
                // and the cause.
                reportException(new InvalidProcessException("Invalid calculation"), ctx);
                errors.combine(ex.getParserErrors());
                return null;
            }
            catch(IllegalArgumentException ex) {
                reportException(new InvalidProcessException("Invalid calculation"), ctx);
                return null;
            }
            
            Formatter formatter;
            FormatContext fCtx = ctx.format();
            if (fCtx == null) {
                formatter = null;
            } else {
                String formatString = PropertyUtils.unquote(fCtx.getText());
                try {
                    formatter = Formatter.parse(formatString);
                }
                catch(IllegalArgumentException ex) {
                    return reportException(ex, fCtx);
                }
            }
            
            try {
                // The target pointer is parsed inside the try, so an InvalidProcessException from
                // it or from the chain builder is reported the same way.
                currentOperationChainBuilder.add(
                    new SetToCalcOperation(parsePointer(ctx.pointer().getText()), new CalculationImpl(rts, formatter)));
            }
            catch(InvalidProcessException ex) {
                return reportException(ex, ctx);
            }

            return builder;
        }
        
        @Override
        public TopicViewProcessBuilder visitRemove(RemoveContext ctx) {
            try {
                currentOperationChainBuilder.add(new RemoveOperation(parsePointer(ctx.pointer().getText())));
            }
            catch(InvalidProcessException ex) {
                return reportException(ex, ctx);
            }
            
            return builder;
        }
        
        @Override
        public TopicViewProcessBuilder visitCont(ContContext ctx) {
            try {
                // One shared ContinueOperation instance is used, and the chain builder may still
                // reject it.
                currentOperationChainBuilder.add(ContinueOperation.INSTANCE);
            }
            catch(InvalidProcessException ex) {
                return reportException(ex, ctx);
            }
            
            return builder;
        }
        
        private void processIf(StatementContext ctx, int index) {
            ConditionContext conCtx = ctx.condition(index);
            Condition condition;
            try {
                // The condition text is trimmed, unquoted and unescaped before it is parsed, so
                // the condition parser never sees the surrounding quotes.
                String conditionString = conCtx.getText().trim();
                condition = conditionParser.parseCondition(PropertyUtils.unquoteAndUnescape(conditionString));
            } catch (ParserException ex) {
                reportException(new InvalidProcessException("Condition " + conCtx.getText() + " invalid"), ctx);
                errors.combine(ex.getParserErrors());
                return;
            }
            catch(IllegalArgumentException ex) {
                reportException(new InvalidProcessException("Condition " + conCtx.getText() + " invalid"), ctx);
                return;
            }
            
            // A new chain for each branch keeps operations from one branch from leaking into the
            // next.
            currentOperationChainBuilder = new OperationChainBuilder();
            OperationsContext opsCtx = ctx.operations(index);
            for (OperationContext opCtx : opsCtx.operation()) {
                // The failing operation has already recorded its own error. This adds a second
                // error naming the operation, and the branch is left out of the builder.
                if (visit(opCtx) == null) {
                    reportException(new InvalidProcessException("Operation " + opCtx.getText() + " invalid"), ctx);
                    return;
                }
            }
            
            // An IfStatement is added only after its condition and all of its operations have
            // succeeded.
            builder.add(new IfStatement(condition, currentOperationChainBuilder.build(jsonPatcher)));
        }
        
        private TopicViewProcessBuilder processOperations(OperationsContext ctx) {
            // Used for an else branch and for a clause with no condition. In both cases the chain
            // is added unconditionally, so the builder requires it to come last.
            currentOperationChainBuilder = new OperationChainBuilder();
            for (OperationContext opCtx : ctx.operation()) {
                if (visit(opCtx) == null) {
                    // Here the failing operation's own error is the only one reported.
                    return null;
                }
            }
            
            builder.add(currentOperationChainBuilder.build(jsonPatcher));
            return builder;
        }

        private TopicViewProcessBuilder reportException(Exception ex, ParserRuleContext ctx) {
            // The message is attached to the context so that it carries a source position.
            // Returning null lets callers write "return reportException(...)" to signal failure.
            errors.add(ctx, ex.getMessage());
            return null;
        }

        private static JSONPointer parsePointer(String pointer) {
            // Escapes from the process text are undone before the pointer syntax is parsed.
            return JSONPointer.parse(PropertyUtils.unescape(pointer));
        }
    }
}
