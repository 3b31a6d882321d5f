/*
 * Turns a metric alert specification string into a MetricAlertModel. parse trims the text, runs
 * the generated ANTLR lexer and parser with one shared error collector, and stops if syntax errors
 * were recorded. AlertVisitor then walks the tree, gathering path elements, metric and server
 * names, conditions and user properties, and builds a time-series topic specification. Each
 * condition clause is assembled by a WhereConditionalVisitor that pushes comparisons on a stack
 * and folds them into Not, Or and And nodes. Alert ids come from a counter in the parser itself,
 * so one instance must not be used from several threads at once.
 */
package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.dsl.ParserUtils;
import com.dortaria.diffusion.dsl.TokenTranslator;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationLexer;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.CompoundConditionContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.ConditionContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.DisableUntilConditionContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.JsonPointerContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.MapContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.MapEntryContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.MapKeyContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.MapOperandContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.MetricNameContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.NotContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.NumberOperandContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.OrContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.PathLiteralContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.PathSeparatorContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.ServerNameContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.StringOperandContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.WhereConditionContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParser.WithPropertiesContext;
import com.dortaria.diffusion.metrics.alerts.dsl.generated.MetricAlertSpecificationParserBaseVisitor;
import com.dortaria.diffusion.metrics.alerts.parser.condition.And;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Comparison;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Comparison.Equals;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Comparison.GreaterThan;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Comparison.GreaterThanOrEqual;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Comparison.LessThan;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Comparison.LessThanOrEqual;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Comparison.NotEquals;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Comparison.Operator;
import com.dortaria.diffusion.metrics.alerts.parser.condition.DimensionValue;
import com.dortaria.diffusion.metrics.alerts.parser.condition.DimensionsOperand;
import com.dortaria.diffusion.metrics.alerts.parser.condition.LiteralValue;
import com.dortaria.diffusion.metrics.alerts.parser.condition.MetricCondition;
import com.dortaria.diffusion.metrics.alerts.parser.condition.MetricValue;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Not;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Operand;
import com.dortaria.diffusion.metrics.alerts.parser.condition.Or;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.TopicPropertyNormalisers;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Metric alert parser.
 *
 */
@NotThreadSafe
public final class MetricAlertParser {

    /**
     * Shared by every parse call and handed to ParserUtils when each new lexer and parser is
     * prepared.
     */
    private static final TokenTranslator TOKEN_TRANSLATOR = new MetricAlertsTokenTranslator();

    /**
     * Starts at 0 and is post-incremented once per model built. A model that is built but then
     * rejected at the second error check still uses up an id, so ids can have gaps.
     */
    private long nextAlertId;
    /**
     * Used only to create the topic specification for each parsed alert.
     */
    private final TopicViewTopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices the topic services
     */
    public MetricAlertParser(final TopicViewTopicServices topicServices) {
        this.topicServices = topicServices;
    }

    /**
     * Parses an alert specification.
     * @param alert the alert
     * @return the parsed model
     * @throws ParserException if there was an error parsing the alert specification
     */
    public MetricAlertModel parse(final InternalMetricAlert alert) throws ParserException {
        // Surrounding whitespace is removed here, so it never reaches the lexer.
        final String alertString = alert.getSpecification().trim();
        final CharStream input = CharStreams.fromString(alertString);

        // The lexer, the parser and both visitors all add to this one collector, so problems from
        // every stage end up in a single ParserException.
        final ParserErrors errors = new ParserErrors();

        final MetricAlertSpecificationLexer lexer = new MetricAlertSpecificationLexer(input);
        ParserUtils.prepareLexer(lexer, TOKEN_TRANSLATOR, errors);

        final MetricAlertSpecificationParser parser =
            new MetricAlertSpecificationParser(new CommonTokenStream(lexer));
        ParserUtils.prepareParser(parser, TOKEN_TRANSLATOR, errors);

        // Syntax errors are checked straight after this call, so the visitors below only run on a
        // tree with no recorded syntax errors.
        final ParseTree tree = parser.alert();

        if (errors.hasErrors()) {
            throw new ParserException(errors);
        }

        final AlertVisitor visitor = new AlertVisitor(alert, errors);
        visitor.visit(tree);
        // Building the model can add errors of its own (reserved property, malformed JSON pointer,
        // bad number operand, rejected topic properties), which is why errors are checked a second
        // time below.
        final MetricAlertModel model = visitor.toMetricAlertSpecificationModel(alert.getAuthenticatedPrincipal());

        if (errors.hasErrors()) {
            throw new ParserException(errors);
        }

        return model;
    }

    /**
     * Drops the first and last characters (the literal's delimiters) and replaces a backslash
     * followed by a quote or backslash with that character alone; for example the token 'a\'b'
     * becomes a'b.
     */
    private static String deescapeStringLiteral(final String input) {
        return input.substring(1, input.length() - 1).replaceAll("\\\\(['\\\\])", "$1");
    }

    /**
     * A key can be an identifier or a quoted literal and values are always de-escaped literals;
     * when a key is repeated, the later entry replaces the earlier one.
     */
    private static Map<String, String> createMap(final MapContext context) {
        final Map<String, String> map = new HashMap<>();
        for (MapEntryContext mapEntry: context.mapEntry()) {
            map.put(
                mapKeyContents(mapEntry.mapKey()),
                deescapeStringLiteral(mapEntry.STRING_LITERAL().getText()));
        }
        return map;
    }

    /**
     * Identifier text is taken as written; otherwise the key is a string literal and is
     * de-escaped.
     */
    private static String mapKeyContents(final MapKeyContext context) {
        if (context.IDENTIFIER() != null) {
            return context.IDENTIFIER().getText();
        } else {
            return deescapeStringLiteral(context.STRING_LITERAL().getText());
        }
    }

    /**
     * Non-static so that it can reach the enclosing parser's topicServices and nextAlertId. A
     * fresh instance is made for each parse; the visit methods fill its fields, and
     * toMetricAlertSpecificationModel then reads them all once.
     */
    private class AlertVisitor extends MetricAlertSpecificationParserBaseVisitor<Void> {
        private final InternalMetricAlert alert;
        /**
         * Elements are appended in visiting order, which is the order the model concatenates them
         * to form a topic path.
         */
        private final List<PathElement> pathElements = new ArrayList<>();
        private final ParserErrors errors;
        private MetricCondition whereCondition;
        private String metricName;
        private String serverName;
        private MetricCondition disableUntilCondition;
        /**
         * Filled only from the disable-until clause; dimensions named in the where clause are not
         * added here.
         */
        private final Set<String> suppressedDimensions = new HashSet<>();
        /**
         * Set only from the disable-until clause. When true, the model keys every sample with the
         * same empty map.
         */
        private boolean allDimensionsSuppressed;
        private final Map<String, String> userProperties = new HashMap<>();
        /**
         * Position of the WITH properties clause, used to place errors raised while building the
         * topic specification; stays 0 when the clause is absent.
         */
        private int withPropertiesOffset;
        private int withPropertiesLine;

        AlertVisitor(final InternalMetricAlert alert, final ParserErrors errors) {
            this.alert = alert;
            this.errors = errors;
        }

        @Override
        public Void visitPathLiteral(final PathLiteralContext ctx) {
            // Path text may escape quote, backslash and angle-bracket characters; see
            // deescapePathString.
            final String value = deescapePathString(ctx.getText());
            pathElements.add(new LiteralPathElement(value));
            return null;
        }

        @Override
        public Void visitPathSeparator(final PathSeparatorContext ctx) {
            // Each separator becomes its own literal "/" element.
            pathElements.add(new LiteralPathElement("/"));
            return null;
        }

        @Override
        public Void visitJsonPointer(final JsonPointerContext ctx) {
            try {
                // A malformed pointer throws IllegalArgumentException and is recorded as an error.
                // No element is added, and the second error check in parse then rejects the alert.
                final JSONPointer pointer = JSONPointer.parse(deescapePathString(ctx.getText()));
                pathElements.add(new JsonPointerPathElement(pointer));
            } catch (IllegalArgumentException e) {
                errors.add(ctx, e.getMessage());
            }
            return null;
        }

        @Override
        public Void visitMetricName(final MetricNameContext ctx) {
            // The name may be written as a bare identifier or as a quoted string literal.
            if (ctx.IDENTIFIER() != null) {
                metricName = ctx.IDENTIFIER().getText();
            } else {
                metricName = deescapeStringLiteral(ctx.STRING_LITERAL().getText());
            }
            return null;
        }

        @Override
        public Void visitServerName(final ServerNameContext ctx) {
            if (ctx.IDENTIFIER() != null) {
                serverName = ctx.IDENTIFIER().getText();
            } else {
                serverName = deescapeStringLiteral(ctx.STRING_LITERAL().getText());
            }
            return null;
        }

        @Override
        public Void visitWhereCondition(final WhereConditionContext ctx) {
            // A separate visitor keeps this clause's condition stack apart from the disable-until
            // clause. The assert is checked only when assertions are enabled, and any dimensions
            // this visitor records as suppressed are discarded.
            final WhereConditionalVisitor visitor = new WhereConditionalVisitor(errors);
            visitor.visit(ctx);
            assert visitor.conditionStack.size() == 1;
            whereCondition = visitor.conditionStack.pop();
            return null;
        }

        @Override
        public Void visitDisableUntilCondition(final DisableUntilConditionContext ctx) {
            final WhereConditionalVisitor visitor = new WhereConditionalVisitor(errors);
            visitor.visit(ctx);
            assert visitor.conditionStack.size() == 1;
            disableUntilCondition = visitor.conditionStack.pop();
            // The flag is copied as it is, and the suppressed dimensions are merged into the
            // alert's set. This makes the disable-until clause decide how samples are keyed.
            allDimensionsSuppressed = visitor.allDimensionsSuppressed;
            suppressedDimensions.addAll(visitor.suppressedDimensions);
            return null;
        }

        @Override
        public Void visitWithProperties(final WithPropertiesContext ctx) {
            userProperties.putAll(createMap(ctx.map()));
            // This property is reserved because toMetricAlertSpecificationModel always sets it to
            // json. The error is recorded, and visiting still continues so that further errors can
            // be collected.
            if (userProperties.containsKey("TIME_SERIES_EVENT_VALUE_TYPE")) {
                errors.add(
                    ctx,
                    String.format(
                        "Cannot specify %s property in alert specification",
                        "TIME_SERIES_EVENT_VALUE_TYPE"));
            }
            // Saved so that an error raised later while building the specification points at this
            // clause.
            withPropertiesLine = ctx.getStart().getLine();
            withPropertiesOffset = ctx.getStart().getCharPositionInLine();
            return null;
        }

        private String deescapePathString(final String input) {
            // Unlike deescapeStringLiteral, this keeps the first and last characters and also
            // unescapes < and >; for example a\<b becomes a<b.
            return input.replaceAll("\\\\(['\\\\<>])", "$1");
        }

        public MetricAlertModel toMetricAlertSpecificationModel(final AuthenticatedPrincipal principal) {
            final Map<String, String> properties = new HashMap<>();
            // For principal ops this gives $Principal is 'ops'. Because user properties are added
            // afterwards, a user-supplied OWNER replaces this default.
            final String owner = String.format("$Principal is '%s'", principal.getPrincipal());
            properties.put("OWNER", owner);
            properties.putAll(userProperties);
            // These two puts run after the user properties, so they always win.
            properties.put("TIME_SERIES_EVENT_VALUE_TYPE", "json");
            properties.put("_ALERT", "true");

            // Stays null when the properties are rejected. The error added below then makes parse
            // throw, so a model whose specification is null is never returned.
            TopicSpecification specification = null;
            try {
                specification = topicServices.newInternalTopicSpecification(
                    TopicType.TIME_SERIES,
                    TopicPropertyNormalisers.NORMALISERS.normaliseProperties(TopicType.TIME_SERIES, properties));
            } catch (IllegalArgumentException e) {
                errors.add(withPropertiesLine, withPropertiesOffset, e.getMessage());
            }

            return new MetricAlertModel(
                alert,
                nextAlertId++,
                principal,
                metricName,
                serverName,
                pathElements,
                whereCondition,
                suppressedDimensions,
                allDimensionsSuppressed,
                disableUntilCondition,
                specification);
        }
    }

    /**
     * Static because it needs no parser state. Each comparison pushes exactly one condition, and
     * each combining node pops its children and pushes one result, so a finished clause leaves one
     * condition on the stack.
     */
    private static final class WhereConditionalVisitor extends MetricAlertSpecificationParserBaseVisitor<Void> {
        private final ParserErrors errors;
        private final Deque<MetricCondition> conditionStack = new ArrayDeque<>();
        private final Set<String> suppressedDimensions = new HashSet<>();
        private boolean allDimensionsSuppressed;

        WhereConditionalVisitor(final ParserErrors errors) {
            this.errors = errors;
        }

        @Override
        public Void visitCompoundCondition(final CompoundConditionContext ctx) {
            // Any nested Or nodes have each reduced to one condition by the time this returns.
            this.visitChildren(ctx); // Visit children to fill condition stack
            // Combining happens only when the stack holds at least two entries; for a single
            // operand, the condition it pushed is left in place.
            if (conditionStack.size() < 2) {
                // Nothing to combine
                return null;
            }
            final List<MetricCondition> childConditions = new ArrayList<>(ctx.or().size());
            // Pops one entry per or() child, so the children come out in reverse: for a and b and
            // c the stack top-down is c, b, a, and the result is And[c, b, a].
            for (int i = 0; i < ctx.or().size(); i++) {
                childConditions.add(conditionStack.pop());
            }
            conditionStack.push(new And(childConditions));
            return null;
        }

        @Override
        public Void visitOr(final OrContext ctx) {
            this.visitChildren(ctx); // Visit children to fill condition stack
            // For example x or y leaves y on top of x, and the loop below builds Or[y, x].
            if (ctx.condition().size() < 2) {
                // A single condition needs no combining
                return null;
            }
            final List<MetricCondition> childConditions = new ArrayList<>(ctx.condition().size());
            for (int i = 0; i < ctx.condition().size(); i++) {
                childConditions.add(conditionStack.pop());
            }
            conditionStack.push(new Or(childConditions));
            return null;
        }

        @Override
        public Void visitCondition(final ConditionContext ctx) {
            // Map, number and string comparisons are told apart by which labelled left operand the
            // grammar filled in. Any other form is visited through its children, which push their
            // own condition.
            if (ctx.leftMap != null) {
                final Operand<Map<String, String>> left = dimensionsOperand(ctx.leftMap);
                final Operand<Map<String, String>> right = dimensionsOperand(ctx.rightMap);
                final Operator<Map<String, String>> comparator = equalityComparator(ctx.EQUALITY_OPERATOR().getText());
                conditionStack.push(new Comparison<>(left, right, comparator));
                // When exactly one side is the sample's dimensions, all dimensions are marked
                // suppressed. Comparing dimensions with dimensions leaves the flag unchanged.
                if ((left instanceof DimensionsOperand && !(right instanceof DimensionsOperand))
                    || (right instanceof DimensionsOperand && !(left instanceof DimensionsOperand))) {
                    allDimensionsSuppressed = true;
                }
            } else if (ctx.leftNumber != null) {
                final Operand<Double> left = doubleOperand(ctx.leftNumber);
                final Operand<Double> right = doubleOperand(ctx.rightNumber);
                // A relational operator such as < is used when present; otherwise the operator
                // must be = or a not-equal form.
                final Operator<Double> comparator =
                    ctx.COMPARISON_OPERATOR() != null
                        ? comparisonComparator(ctx.COMPARISON_OPERATOR().getText())
                        : equalityComparator(ctx.EQUALITY_OPERATOR().getText());
                conditionStack.push(new Comparison<>(left, right, comparator));
            } else if (ctx.leftString != null) {
                final Operand<String> left = stringOperand(ctx.leftString);
                final Operand<String> right = stringOperand(ctx.rightString);
                final Operator<String> comparator =
                    ctx.COMPARISON_OPERATOR() != null
                        ? comparisonComparator(ctx.COMPARISON_OPERATOR().getText())
                        : equalityComparator(ctx.EQUALITY_OPERATOR().getText());
                conditionStack.push(new Comparison<>(left, right, comparator));
            } else {
                visitChildren(ctx);
            }
            return null;
        }

        @Override
        public Void visitNot(final NotContext ctx) {
            visitChildren(ctx);
            // Pops the single condition pushed by the child and pushes its negation in its place.
            conditionStack.push(new Not(conditionStack.pop()));
            return null;
        }

        /**
         * <> and != both mean not-equal. Unknown text throws IllegalStateException instead of
         * being added to errors, so it escapes parse as a runtime exception.
         */
        private <T> Operator<T> equalityComparator(final String context) {
            switch (context) {
                case "=":
                    return new Equals<>();
                case "<>":
                case "!=":
                    return new NotEquals<>();
                default:
                    throw new IllegalStateException("Invalid comparator " + context);
            }
        }

        /**
         * Restricted to Comparable types, so the string and number branches can use it and map
         * comparisons cannot.
         */
        private <T extends Comparable<T>> Operator<T> comparisonComparator(final String context) {
            switch (context) {
                case "<":
                    return new LessThan<>();
                case "<=":
                    return new LessThanOrEqual<>();
                case ">":
                    return new GreaterThan<>();
                case ">=":
                    return new GreaterThanOrEqual<>();
                default:
                    throw new IllegalStateException("Invalid comparator " + context);
            }
        }

        private Operand<String> stringOperand(final StringOperandContext context) {
            // The NULL keyword becomes a literal holding null, which a comparison can test a
            // dimension against.
            if (context.NULL() != null) {
                return new LiteralValue<>(null);
            } else if (context.STRING_LITERAL() != null) {
                return new LiteralValue<>(deescapeStringLiteral(context.STRING_LITERAL().getText()));
            } else {
                final String dimension = mapKeyContents(context.mapKey());
                // Each dimension named in a condition is left out of the sample keys that the
                // model builds.
                suppressedDimensions.add(dimension);
                return new DimensionValue(dimension);
            }
        }

        private Operand<Double> doubleOperand(final NumberOperandContext context) {
            if (context.NUMBER() != null) {
                // Number text is converted with Double.parseDouble, so an integer such as 5
                // becomes 5.0.
                return new LiteralValue<>(Double.parseDouble(context.NUMBER().getText()));
            } else {
                // Any identifier other than value (compared ignoring case) is recorded as an
                // error. A MetricValue is still returned so that the tree walk can carry on.
                if (context.IDENTIFIER() == null || !"value".equalsIgnoreCase(context.IDENTIFIER().getText())) {
                    errors.add(context, "Expected a number or 'value'");
                }
                return new MetricValue();
            }
        }

        private Operand<Map<String, String>> dimensionsOperand(final MapOperandContext context) {
            // The DIMENSIONS keyword refers to the sample's whole label map; otherwise the map
            // literal is built with createMap.
            if (context.DIMENSIONS() != null) {
                return new DimensionsOperand();
            } else {
                final Map<String, String> map = createMap(context.map());
                return new LiteralValue<>(map);
            }
        }

    }
}
