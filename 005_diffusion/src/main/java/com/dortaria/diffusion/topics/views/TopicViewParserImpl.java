/*
 * Turns topic view specification text into a TopicViewModel. Each parse call builds an ANTLR lexer
 * and parser that share one ParserErrors collection. If that parse reports errors, parsing stops
 * there. Otherwise a fresh Visitor walks the tree and stores each clause in its own fields, adding
 * semantic errors to the same collection. If any error was recorded a ParserException is thrown;
 * if not, the Visitor's collected state is assembled into the model. All per-specification state
 * lives in the Visitor, so the outer object holds only its collaborators.
 */
package com.dortaria.diffusion.topics.views;

import static com.dortaria.diffusion.dsl.ParserUtils.prepareLexer;
import static com.dortaria.diffusion.dsl.ParserUtils.prepareParser;
import static com.dortaria.diffusion.topics.views.ParserUtils.contextToString;
import static com.dortaria.diffusion.topics.views.ParserUtils.handleEscapedCharacters;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.AbstractPatchOperation;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.DefaultClauseContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.DelayContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.DirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.DurationContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ExpandDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.InsertContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PatchContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PathDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PathMappingContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PreserveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ProcessContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PropertiesContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PropertyMappingContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ScalarDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.SeparatorContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ServerContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.SourceContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.StringContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ThrottleContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.TimeUnitContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.TimeUnitsContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.TopicTypeContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ValueDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ValueMappingContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ValueTemplateContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParserBaseVisitor;
import com.dortaria.diffusion.topics.views.process.ProcessParser;
import com.dortaria.diffusion.topics.views.process.ProcessParserImpl;
import com.dortaria.diffusion.topics.views.process.TopicViewProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Implementation of {@link TopicViewParser}.
 */
@Immutable
public final class TopicViewParserImpl implements TopicViewParser {

    /**
     * Shared by every parse call and passed to both the lexer and the parser preparation.
     */
    private static final TopicViewsTokenTranslator TOKEN_TRANSLATOR = new TopicViewsTokenTranslator();

    private final ServerTopicSelectorParser topicSelectorParser;
    private final TimeSeriesRangeParser rangeParser;
    private final DataTypes dataTypes;
    private final JSONPatcher jsonPatcher;
    private final ProcessParser processParser;

    /**
     * Constructor.
     * @param topicSelectorParser the topic selector parser.
     * @param rangeParser the time series range parser.
     * @param dataTypes the data types.
     * @param jsonPatcher the JSON patcher.
     */
    public TopicViewParserImpl(
        ServerTopicSelectorParser topicSelectorParser,
        TimeSeriesRangeParser rangeParser,
        DataTypes dataTypes,
        JSONPatcher jsonPatcher) {
        this.topicSelectorParser = topicSelectorParser;
        this.rangeParser = rangeParser;
        this.dataTypes = dataTypes;
        this.jsonPatcher = jsonPatcher;
        // Built from the same JSONPatcher that patch clauses use, so process clauses and patch
        // clauses rely on one patcher instance.
        this.processParser = new ProcessParserImpl(jsonPatcher);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TopicViewModel parse(String name, String inputString) throws ParserException {
        CharStream input = CharStreams.fromString(inputString);

        // A single error collection gathers lexer, parser and visitor messages, so one
        // ParserException can report problems from every stage.
        ParserErrors errors = new ParserErrors();

        TopicViewSpecificationLexer lexer = new TopicViewSpecificationLexer(input);
        prepareLexer(lexer, TOKEN_TRANSLATOR, errors);

        TopicViewSpecificationParser parser = new TopicViewSpecificationParser(new CommonTokenStream(lexer));
        prepareParser(parser, TOKEN_TRANSLATOR, errors);

        // Syntax errors are checked before visiting, so the Visitor only walks a tree whose parse
        // reported no errors.
        ParseTree tree = parser.specification();
        if (errors.hasErrors()) {
            throw new ParserException("Unable to parse topic view specification", errors);
        }

        // A new Visitor per call keeps each specification's clause state separate from other
        // parses.
        Visitor visitor = new Visitor(name, errors);
        visitor.visit(tree);
        // Visitor methods record errors and carry on rather than stopping at the first one, so
        // this check can surface several semantic errors together.
        if (errors.hasErrors()) {
            throw new ParserException("Unable to parse topic view specification", errors);
        }

        // The unmodified input text is passed through and stored in the model next to the derived
        // parts.
        return visitor.toTopicViewModel(inputString);
    }

    /**
     * Each visit method handles one kind of clause and writes its result into the fields below,
     * returning null as Void. toTopicViewModel reads those fields after the whole tree has been
     * visited.
     */
    private final class Visitor extends TopicViewSpecificationParserBaseVisitor<Void> {
        private final String name;
        private final ParserErrors errors;

        /**
         * Maps a property name to its raw value text; a repeated property in the same clause
         * overwrites the earlier value.
         */
        private final Map<String, String> propertyOverrides = new HashMap<>();
        /**
         * Stays null if the source selector fails to parse; an error is recorded in that case, so
         * no model is built.
         */
        private InternalTopicSelector selector;
        private String serverName;
        private final List<PathMapping> pathMappings = new ArrayList<>();
        private final List<Transformation> transformations = new ArrayList<>();
        private boolean propertiesSeen = false;

        /**
         * Null until a throttle clause succeeds; the null check also serves as the guard against a
         * second throttle clause.
         */
        private Throttling throttling;
        /**
         * Delay in milliseconds, where zero means no delay. The duplicate check tests for
         * non-zero, so a delay clause that resolves to zero does not block a later one.
         */
        private long delay;

        /**
         * Scratch values written by visitTimeUnit or visitDuration while a throttle or delay
         * clause visits its children, then read straight afterwards. They are never reset, so they
         * keep the last clause's values.
         */
        private long lastDuration;
        private TimeUnit lastTimeUnit;

        /**
         * Null means no value clause has been seen, which also makes it the duplicate guard.
         */
        private JSONPointer valueMapping = null;
        private boolean preserve = false;
        /**
         * Null means no separator clause; an empty string is a valid, distinct setting.
         */
        private String separator;
        /**
         * Null when no topic type clause is present; passed unchanged to both the Evaluator and
         * the TopicSpecificationMapping.
         */
        private TopicType topicType = null;

        Visitor(String name, ParserErrors errors) {
            this.name = name;
            this.errors = errors;
        }

        @SuppressWarnings("null")
        @Override
        public Void visitSource(SourceContext ctx) {
            // An IllegalArgumentException from the selector parser becomes an error at this clause
            // and leaves the selector unchanged.
            String selectorString = contextToString(ctx.string());
            try {
                selector = topicSelectorParser.parse(selectorString);
            }
            catch (@SuppressWarnings("unused") IllegalArgumentException ex) {
                errors.add(ctx, "Invalid topic selector " + selectorString);
            }

            return null;
        }

        @SuppressWarnings({ "null", "synthetic-access" })
        @Override
        public Void visitServer(ServerContext ctx) {
            // Kept as a raw string and wrapped in an Optional when the model is built, so an
            // absent server clause becomes an empty Optional.
            serverName = contextToString(ctx.string());
            return null;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public Void visitPathMapping(PathMappingContext ctx) {
            // The main path template allows both expand directives and path indexes; insert
            // clauses call the same method with both disallowed.
            processPathMappings(ctx.pathTemplate().children, pathMappings, true, true);

            return null;
        }

        private void processPathMappings(
            List<ParseTree> children,
            List<PathMapping> mappings,
            boolean expandAllowed,
            boolean pathIndexAllowed) {

            // Children are literal fragment terminals mixed with directive contexts. The index c
            // is compared with the last index so that only the first and last fragments have their
            // outer slashes trimmed.
            for (int c = 0; c < children.size(); c++) {
                ParseTree child = children.get(c);
                if (child instanceof TerminalNode) {
                    TerminalNode node = (TerminalNode) child;
                    // Terminal children are literal path fragment tokens
                    assert node.getSymbol().getType() == 5 : node;
                    // The check runs on the untrimmed token text, so the reported column matches
                    // the source.
                    addErrorIfFragmentContainsEmptyPart(node);
                    // For children "/a/", a directive and "/b/", the first becomes "a/" and the
                    // last "/b". A fragment reduced to "" by trimming, such as a lone leading "/",
                    // adds no mapping.
                    String text = canonicaliseFragment(node.getText(), c, children.size() - 1);
                    if (!text.isEmpty()) {
                        mappings.add(new ConstantPathMapping(handleEscapedCharacters(text)));
                    }
                    continue;
                }

                assert child instanceof DirectiveContext : child;
                DirectiveContext directive = (DirectiveContext) child;

                // Path directive errors are recorded inside processPathDirective and the loop goes
                // on. Scalar and expand errors are thrown and caught below, where break abandons
                // the rest of this template.
                PathDirectiveContext pathDirective = directive.pathDirective();
                if (pathDirective != null) {
                    processPathDirective(pathDirective, mappings);
                    continue;
                }

                ScalarDirectiveContext scalarDirective = directive.scalarDirective();
                try {
                    if (scalarDirective != null) {
                        processScalarDirective(scalarDirective, mappings, pathIndexAllowed);
                        continue;
                    }

                    // Reached only when the directive is neither a path nor a scalar directive, so
                    // the remaining kind is expand, as the assert states.
                    if (!expandAllowed) {
                        throw new ErrorReportException(directive, "expand not allowed in current path mapping context");
                    }

                    ExpandDirectiveContext expandDirective = directive.expandDirective();
                    assert expandDirective != null;
                    processExpandDirective(expandDirective, mappings);
                }
                catch (ErrorReportException e) {
                    errors.add(e.context(), e.message());
                    break;
                }
            }
        }

        private void addErrorIfFragmentContainsEmptyPart(TerminalNode node) {
            // Only the first "//" is found, so each fragment yields at most one error. A token
            // starting at column 10 with text "a//b" is reported at column 11.
            int empty = node.getText().indexOf("//");
            if (empty >= 0) {
                errors.add(
                    node.getSymbol().getLine(),
                    node.getSymbol().getCharPositionInLine() + empty,
                    "Literal path fragment contains empty part");
            }
        }

        @SuppressWarnings("null")
        private String canonicaliseFragment(String fragmentText, int position, int lastPosition) {
            // If one fragment is both first and last, both slashes are removed: "/a/"
            // becomes "a".
            String text = fragmentText;
            // Reads the first character without a length check, so it relies on a literal fragment
            // token never being empty.
            if (position == 0 && text.charAt(0) == '/') {
                text = text.substring(1);
            }
            // When one fragment is both first and last, "/a/" first loses its leading slash and
            // then its trailing one, giving "a".
            if (position == lastPosition) {
                int length = text.length();
                if (length > 0 && text.charAt(length - 1) == '/') {
                    return text.substring(0, length - 1);
                }
            }
            return text;
        }

        private void processPathDirective(PathDirectiveContext context, List<PathMapping> fragments) {
            // The first parameter is required. A second one is optional and defaults to -1, so a
            // single parameter n yields SourcePathMapping(n, -1).
            List<TerminalNode> parameters = context.PARAMETER();
            try {
                fragments.add(
                    new SourcePathMapping(
                        integer(context, parameters.get(0)),
                        parameters.size() > 1 ? integer(context, parameters.get(1)) : -1));
            }
            catch (ErrorReportException e) {
                errors.add(e.context(), e.message());
            }
        }

        private void processScalarDirective(
            ScalarDirectiveContext context,
            List<PathMapping> fragments,
            boolean pathIndexAllowed
        ) throws ErrorReportException {
            // Defaults apply when the directive gives no parameters: the root pointer and a path
            // index of -1.
            JSONPointer pointer = JSONPointer.ROOT;
            int pathIndex = -1;
            int parCount = 0;
            // Only terminal tokens matter. A type 9 token seen before any type 47 token is parsed
            // as the JSON pointer; one seen after is parsed as the path index. A type 7 token ends
            // the scan.
            for (ParseTree child : context.children) {
                if (!(child instanceof TerminalNode)) {
                    continue;
                }

                TerminalNode node = (TerminalNode) child;
                // Token types of the generated grammar
                int type = node.getSymbol().getType();
                if (type == 9) {
                    if (parCount == 0) {
                        pointer = parseJSONPointer(node, context);
                    }
                    else {
                        pathIndex = parsePathIndex(context, node, pathIndexAllowed);
                    }
                }
                else if (type == 47) {
                    parCount++;
                }
                else if (type == 7) {
                    break;
                }
            }
            fragments.add(new ScalarPathMapping(pointer, pathIndex));
        }

        private int parsePathIndex(ScalarDirectiveContext context, TerminalNode node, boolean pathIndexAllowed)
            throws ErrorReportException {
            if (!pathIndexAllowed) {
                throw new ErrorReportException(context, "Path index not allowed in current context");
            }
            int pathIndex;
            try {
                // Whitespace is trimmed before parsing. "-1" fails the sign check, while
                // non-numeric text reports the NumberFormatException message. The negative-value
                // exception is not a NumberFormatException, so it passes straight out of this try.
                pathIndex = Integer.parseInt(node.getText().trim());
                if (pathIndex < 0) {
                    throw new ErrorReportException(context, "Path index must not be negative");
                }
            }
            catch (NumberFormatException e) {
                throw new ErrorReportException(context, e.getMessage());
            }
            return pathIndex;
        }

        private void processExpandDirective(ExpandDirectiveContext context, List<PathMapping> fragments)
            throws ErrorReportException {
            // Two pointer slots, with p indexing the slot being filled. Each type 47 token closes
            // the current slot, setting it to ROOT if no pointer was given. With a single pointer
            // and no type 47 token, slot 0 holds that pointer and slot 1 stays null.
            JSONPointer[] parameters = { null, null };
            int p = 0;
            for (ParseTree child : context.children) {
                if (!(child instanceof TerminalNode)) {
                    continue;
                }

                TerminalNode node = (TerminalNode) child;
                // Token types of the generated grammar
                int type = node.getSymbol().getType();
                if (type == 9) {
                    parameters[p] = parseJSONPointer(node, context);
                }
                else if (type == 47) {
                    if (parameters[p] == null) {
                        parameters[p] = JSONPointer.ROOT;
                    }
                    p++;
                }
                else if (type == 7) {
                    break;
                }
            }
            // Closes the last open slot the same way, so the slot that was being filled is never
            // left null.
            if (parameters[p] == null) {
                parameters[p] = JSONPointer.ROOT;
            }
            fragments.add(new ExpandPathMapping(parameters[0], parameters[1]));
        }

        @SuppressWarnings("null")
        @Override
        public Void visitProperties(PropertiesContext ctx) {
            // A second properties clause is reported and its children are not visited, so none of
            // its mappings are applied.
            if (propertiesSeen) {
                errors.add(ctx, "At most one properties clause is allowed");
                return null;
            }
            propertiesSeen = true;

            return visitChildren(ctx);
        }

        @SuppressWarnings({ "null", "synthetic-access" })
        @Override
        public Void visitPropertyMapping(PropertyMappingContext ctx) {
            StringContext propertyContext = ctx.string(0);
            String property = contextToString(propertyContext);
            // Only names in SUPPORTED_PROPERTIES may be overridden; any other name is reported and
            // not stored.
            if (TopicSpecificationMapping.SUPPORTED_PROPERTIES.contains(property)) {
                StringContext propertyValue = ctx.string(1);

                // Range properties are validated by parsing them with rangeParser. The parsed
                // result is discarded and only the string is kept; an invalid range stores
                // nothing.
                if (property.equals("TIME_SERIES_RETAINED_RANGE") ||
                    property.equals("TIME_SERIES_SUBSCRIPTION_RANGE")) {
                    try {
                        rangeParser.parse(contextToString(propertyValue));
                    }
                    catch (@SuppressWarnings("unused") IllegalArgumentException ex) {
                        errors.add(propertyContext, "The property " + property + " has an invalid range specification");
                        return null;
                    }
                }

                propertyOverrides.put(property, contextToString(propertyValue));
            }
            else {
                errors.add(propertyContext, "The property " + property + " cannot be overridden by a topic view");
            }
            return null;
        }

        @SuppressWarnings("null")
        @Override
        public Void visitThrottle(ThrottleContext ctx) {
            // A non-null throttling value means an earlier throttle clause already succeeded.
            if (throttling != null) {
                errors.add(ctx, "At most one throttling clause is allowed");
                return null;
            }

            // Must run first: visiting the children calls visitDuration or visitTimeUnit, which
            // set lastDuration and lastTimeUnit for use just below.
            visitChildren(ctx);

            // With no explicit count the count is 1.
            TerminalNode countInteger = ctx.throttleCount().INTEGER();
            try {
                throttling =
                    new Throttling(countInteger != null ? integer(ctx, countInteger) : 1, lastDuration, lastTimeUnit);
            }
            catch (ErrorReportException e) {
                errors.add(e.context(), e.message());
            }

            return null;
        }

        @Override
        public Void visitDelay(DelayContext ctx) {
            if (delay != 0) {
                errors.add(ctx, "At most one delay by clause is allowed");
                return null;
            }

            // As in visitThrottle, visiting the children fills lastDuration and lastTimeUnit
            // before they are read.
            visitChildren(ctx);

            // A duration of 5 with MINUTES gives 300000 ms. A zero duration leaves delay at zero,
            // which reads as no delay.
            if (lastDuration != 0) {
                delay = lastTimeUnit.toMillis(lastDuration);
            }

            return null;
        }

        @Override
        public Void visitTimeUnit(TimeUnitContext ctx) {
            // A bare unit form also sets lastDuration to 1, so it means one of that unit.
            if (ctx.SECOND() != null) {
                lastTimeUnit = TimeUnit.SECONDS;
            }
            else if (ctx.MINUTE() != null) {
                lastTimeUnit = TimeUnit.MINUTES;
            }
            else {
                assert ctx.HOUR() != null : ctx;
                lastTimeUnit = TimeUnit.HOURS;
            }
            lastDuration = 1;
            return null;
        }

        @SuppressWarnings("null")
        @Override
        public Void visitDuration(DurationContext ctx) {
            // The unit is set before the integer is parsed. If the integer is invalid, an error is
            // recorded and lastDuration keeps its previous value.
            TimeUnitsContext timeUnit = ctx.timeUnits();
            if (timeUnit.SECONDS() != null) {
                lastTimeUnit = TimeUnit.SECONDS;
            }
            else if (timeUnit.MINUTES() != null) {
                lastTimeUnit = TimeUnit.MINUTES;
            }
            else {
                assert timeUnit.HOURS() != null : ctx;
                lastTimeUnit = TimeUnit.HOURS;
            }
            try {
                lastDuration = integer(ctx, ctx.INTEGER());
            }
            catch (ErrorReportException e) {
                errors.add(e.context(), e.message());
            }
            return null;
        }

        @SuppressWarnings("null")
        @Override
        public Void visitValueMapping(ValueMappingContext ctx) {
            // A non-null pointer means a value clause was already accepted.
            if (valueMapping != null) {
                errors.add(ctx, "At most one value mapping clause is allowed");
                return null;
            }

            ValueTemplateContext template = ctx.valueTemplate();

            ValueDirectiveContext directive = template.valueDirective();

            try {
                // A missing parameter gives the root pointer, because parseJSONPointer maps null
                // to ROOT.
                valueMapping = parseJSONPointer(directive.PARAMETER(), directive);
            }
            catch (ErrorReportException e) {
                errors.add(e.context(), e.message());
            }
            return null;
        }

        @Override
        public Void visitInsert(InsertContext ctx) {
            // Insert path mappings go into their own list, with expand directives and path indexes
            // both disallowed.
            List<PathMapping> insertPathMappings = new ArrayList<>();
            processPathMappings(ctx.pathMapping().pathTemplate().children, insertPathMappings, false, false);
            // A missing key gives ROOT. An invalid key gives null after an error is recorded. The
            // root test below compares by identity with the ROOT constant.
            JSONPointer sourceKey = parseInsertJSONPointer(ctx.sourceKey());
            JSONPointer insertionKey = parseInsertJSONPointer(ctx.insertionKey());
            if (insertionKey == JSONPointer.ROOT) {
                errors.add(ctx, "Insertion key cannot be root");
                return null;
            }
            DefaultClauseContext defaultClause = ctx.defaultClause();
            IBytes defaultValue;
            if (defaultClause != null) {
                // The default value is encoded with the string data type and stored as bytes.
                defaultValue =
                    IBytes.toIBytes(dataTypes.string().toBytes(contextToString(defaultClause.defaultValue().string())));
            }
            else {
                defaultValue = null;
            }

            // Checks the whole error collection, so an error from any earlier clause also stops
            // this insert being added. No model is built when errors exist anyway.
            if (!errors.hasErrors()) {
                transformations
                    .add(new InsertTransformation(insertPathMappings, sourceKey, insertionKey, defaultValue));
            }

            return null;
        }

        private JSONPointer parseInsertJSONPointer(ParserRuleContext context) {
            if (context != null) {
                // Uses the first StringContext child of the key rule. If there is none, the key is
                // the root pointer.
                StringContext node = (StringContext) context.getRuleContext(StringContext.class, 0);
                if (node != null) {
                    try {
                        return parseJSONPointer(node.STRING(), context);
                    }
                    catch (ErrorReportException e) {
                        errors.add(e.context(), e.message());
                        return null;
                    }
                }
            }
            return JSONPointer.ROOT;
        }

        @SuppressWarnings("null")
        @Override
        public Void visitPatch(PatchContext ctx) {
            // The patch is compiled and each operation validated while parsing, so a bad patch is
            // rejected at configuration time. A JSONPatchException is reported with its message
            // and no transformation is added.
            String patch = contextToString(ctx.patchString().string());
            try {
                PatchOperation[] operations = jsonPatcher.compilePatch(patch);
                for (PatchOperation operation : operations) {
                    // Validate the operations at topic view configuration time
                    ((AbstractPatchOperation) operation).validate();
                }
                // Transformations are kept in the order their clauses were visited, with insert,
                // patch and process entries mixed in one list.
                transformations.add(new PatchTransformation(operations));
            }
            catch (JSONPatchException ex) {
                errors.add(ctx, "JSON Patch is invalid : " + ex.getMessage());
            }
            return null;
        }

        @Override
        public Void visitPreserve(PreserveContext ctx) {
            // A repeated clause is reported, and the flag is set to true in every case.
            if (preserve) {
                errors.add(ctx, "At most one preserve topics clause is allowed");
            }
            preserve = true;
            return null;
        }

        @Override
        public Void visitSeparator(SeparatorContext ctx) {
            if (separator != null) {
                errors.add(ctx, "At most one separator clause is allowed");
                return null;
            }
            // A missing STRING token means the literal has no content. Only the exact texts "" and
            // '' are accepted as an empty separator; anything else is reported.
            TerminalNode tn = ctx.string().STRING();
            if (tn == null) {
                String contextText = ctx.string().getText();
                if ("\"\"".equals(contextText)
                    || "''".equals(contextText)) {
                    separator = "";
                    return null;
                }
                errors.add(ctx, "Separator replacement can not be null");
                return null;
            }
            String separatorString = tn.getText();
            // A separator containing "//" is rejected because it would create empty path segments.
            if (separatorString.contains("//")) {
                errors.add(ctx, "Separator replacement can not contain empty path segments");
                return null;
            }
            // Escapes backslashes and dollar signs so the separator is inserted literally when
            // used as a regex replacement string.
            separator = Matcher.quoteReplacement(separatorString);

            return null;
        }

        @Override
        public Void visitTopicType(TopicTypeContext ctx) {
            if (topicType != null) {
                errors.add(ctx, "At most one topic type clause is allowed");
                return null;
            }
            // The name is upper-cased before the enum lookup, so matching is case-insensitive.
            String topicTypeName = ctx.topicTypeName().getText();
            topicType = TopicType.valueOf(topicTypeName.toUpperCase());
            return null;
        }

        @Override
        public Void visitProcess(ProcessContext ctx) {
            try {
                // The raw process text goes to processParser. On failure a summary error is added
                // and the process parser's own errors are merged into this collection.
                TopicViewProcess process =
                    processParser.parseProcess(ctx.processTemplate().processString().getText());
                transformations.add(new ProcessTransformation(process));
            }
            catch (ParserException ex) {
                errors.add(ctx, "Failed to parse process");
                errors.combine(ex.getParserErrors());
            }
            return null;
        }

        @SuppressWarnings({ "null", "synthetic-access" })
        TopicViewModel toTopicViewModel(String inputString) {
            // Captures the principal of the current thread at parse time. A new
            // AuthenticatedPrincipalImpl is built from its principal and assigned roles.
            AuthenticatedPrincipal currentPrincipal = CurrentPrincipal.currentPrincipal();
            // Server name and throttling are wrapped as Optionals. The evaluator combines the path
            // mappings, the ordered transformations, the value pointer and the topic type.
            return new TopicViewModel(
                name,
                inputString,
                selector,
                Optional.ofNullable(serverName),
                Evaluator.create(pathMappings, transformations, valueMapping, topicType),
                new TopicSpecificationMapping(name, rangeParser, propertyOverrides, topicType),
                new AuthenticatedPrincipalImpl(currentPrincipal.getPrincipal(), currentPrincipal.getAssignedRoles()),
                Optional.ofNullable(throttling),
                delay,
                preserve,
                separator);
        }
    }

    /**
     * A null node means no pointer was given and yields ROOT. Otherwise escapes are handled first,
     * and an IllegalArgumentException from parsing is re-thrown as an error tied to the given
     * context.
     */
    private static JSONPointer parseJSONPointer(ParseTree node, ParserRuleContext context)
        throws ErrorReportException {
        if (node == null) {
            return JSONPointer.ROOT;
        }
        try {
            return JSONPointer.parse(handleEscapedCharacters(node.getText()));
        }
        catch (IllegalArgumentException e) {
            throw new ErrorReportException(context, e.getMessage());
        }
    }

    /**
     * Trims the text before parsing. NumberFormatException extends IllegalArgumentException, so
     * non-numeric text and out-of-range values such as "3000000000" both report "expected
     * integer".
     */
    private static int integer(ParserRuleContext context, ParseTree integer) throws ErrorReportException {
        try {
            return Integer.parseInt(integer.getText().trim());
        }
        catch (@SuppressWarnings("unused") IllegalArgumentException e) {
            throw new ErrorReportException(context, "expected integer");
        }
    }

}
