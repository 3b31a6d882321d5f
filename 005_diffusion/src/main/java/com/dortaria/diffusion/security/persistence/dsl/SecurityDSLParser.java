/*
 * Turns security DSL text into calls on a SecurityCommandProcessor by giving AbstractDSLParser a
 * SecurityLexer, a SecurityParser that starts at the commands rule, and a ListenerAdapter. The
 * lexer and parser share one token translator and the caller's ParserErrors, so syntax errors and
 * command failures go to the same collector. As rules are entered, the adapter replaces each
 * context's children with lists drawn from a pool, and it resets that pool and its error flag when
 * each command is exited. Each exit handler skips a command whose parts are missing or in error;
 * otherwise it reads quoted strings and permission keywords, calls the processor, and records any
 * error message the processor returns.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserUtils;
import com.dortaria.diffusion.dsl.TokenTranslator;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityBaseListener;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityLexer;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * A DSL parser for security-shaped concepts.
 *
 */
@Immutable
public final class SecurityDSLParser
    extends AbstractDSLParser<SecurityCommandProcessor, SecurityParser> {

    /**
     * Used by both newLexer and newParser, so lexer and parser error reports describe tokens with
     * the same wording from the SecurityTokenTranslator table.
     */
    private static final TokenTranslator TOKEN_TRANSLATOR =
        new SecurityTokenTranslator();

    /**
     * Read once, when the class loads; when true, maybeIntern passes every role, path and lock
     * string through String.intern, so equal names share one instance.
     */
    private static final boolean INTERN_STRINGS =
         ConfigurationUtils.getBooleanSystemProperty(
             "diffusion.securityparser.internstrings");

    /*
     * Interned path permission sets, so that equal sets share one instance.
     * N.B. the instances stored here are *ImmutableEnumSet*s rather than
     * the EnumSets used while reading the permissions.
     */
    private static final InternSet<ImmutableEnumSet<PathPermission>>
        INTERNED_PATH_PERMISSIONS = new WeakInternSet<>();

    /*
     * These enum converters map the lexer token types of the permission
     * keywords to permission constants. The token type values must match
     * those of the grammar.
     */
    private static final EnumConverter<GlobalPermission> GLOBAL_PERMISSION_CONVERTER =
        new EnumConverter.Builder<>(GlobalPermission.class)
            .bimap(18,
                GlobalPermission.AUTHENTICATE)
            .bimap(22,
                GlobalPermission.CONTROL_SERVER)
            .bimap(25,
                GlobalPermission.MODIFY_SECURITY)
            .bimap(20,
                GlobalPermission.MODIFY_SESSION)
            .bimap(27,
                GlobalPermission.MODIFY_TOPIC_VIEWS)
            .bimap(26,
                GlobalPermission.READ_TOPIC_VIEWS)
            .bimap(21,
                GlobalPermission.REGISTER_HANDLER)
            .bimap(24,
                GlobalPermission.VIEW_SECURITY)
            .bimap(23,
                GlobalPermission.VIEW_SERVER)
            .bimap(19,
                GlobalPermission.VIEW_SESSION)
            .unmapped(GlobalPermission.UNKNOWN_GLOBAL_PERMISSION)
            .build();
    /**
     * Any token type that is not listed here converts to UNKNOWN_PATH_PERMISSION rather than
     * failing. readPermission narrows the token type to a byte before the lookup, so every mapped
     * value must fit in a byte.
     */
    private static final EnumConverter<PathPermission> PATH_PERMISSION_CONVERTER =
        new EnumConverter.Builder<>(PathPermission.class)
            .bimap(37,
                PathPermission.ACQUIRE_LOCK)
            .bimap(36,
                PathPermission.EDIT_OWN_TIME_SERIES_EVENTS)
            .bimap(35,
                PathPermission.EDIT_TIME_SERIES_EVENTS)
            .bimap(31,
                PathPermission.MODIFY_TOPIC)
            .bimap(34,
                PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS)
            .bimap(28,
                PathPermission.READ_TOPIC)
            .bimap(29,
                PathPermission.SELECT_TOPIC)
            .bimap(32,
                PathPermission.SEND_TO_MESSAGE_HANDLER)
            .bimap(33,
                PathPermission.SEND_TO_SESSION)
            .bimap(30,
                PathPermission.UPDATE_TOPIC)
            .bimap(38,
                PathPermission.EXPOSE_BRANCH)
            .unmapped(PathPermission.UNKNOWN_PATH_PERMISSION)
            .build();

    /**
     * Constructor.
     */
    public SecurityDSLParser() {
        // Uses an error report limit of 10 and the base class's DEFAULT_CHUNK_SIZE.
        this(10, DEFAULT_CHUNK_SIZE);
    }

    /**
     * Constructor.
     *
     * @param errorReportLimit error limit
     * @param chunkSize chunk size
     */
    /* package */ SecurityDSLParser(int errorReportLimit, int chunkSize) {
        // Both limits go unchanged to AbstractDSLParser; this class does not read them again.
        super(errorReportLimit, chunkSize);
    }

    @Override
    protected Lexer newLexer(CharStream in, ParserErrors errors) {
        // The lexer is given the translator and this parse's error collector before it is
        // returned, so lexing errors are collected rather than dropped.
        SecurityLexer lexer = new SecurityLexer(in);
        ParserUtils.prepareLexer(lexer, TOKEN_TRANSLATOR, errors);
        return lexer;
    }

    @Override
    protected SecurityParser newParser(
        TokenStream tokenStream,
        ParserErrors errors) {

        // Prepared with the same translator and collector as the lexer, so token names in syntax
        // errors read the same as in lexing errors.
        SecurityParser parser = new SecurityParser(tokenStream);
        ParserUtils.prepareParser(parser, TOKEN_TRANSLATOR, errors);
        return parser;
    }

    @Override
    protected ParseTree newParseTree(SecurityParser parser) {
        // The whole input is parsed as one commands rule, so the CommandsContext is the first
        // context the adapter sees.
        return parser.commands();
    }

    @Override
    protected ParseTreeListener newParseTreeListener(
        SecurityCommandProcessor listener,
        ParserErrors errors) {

        // A new adapter is made for each call because the adapter holds mutable pooled lists and
        // an error flag that must not be shared.
        return new ListenerAdapter(listener, errors);
    }

    /**
     * Listener that drives command actions.
     */
    @NotThreadSafe
    private static final class ListenerAdapter extends SecurityBaseListener {

        /**
         * Delegate listener.
         */
        private final SecurityCommandProcessor commandListener;

        /**
         * Error collectors.
         */
        private final ParserErrors errors;

        /**
         * Reused enum set.
         */
        private final EnumSet<PathPermission> pathPermissions =
            EnumSet.noneOf(PathPermission.class);

        /**
         * Single list used as the children of the commands context. It is cleared whenever a line
         * rule is entered, so its size does not grow with the number of lines.
         */
        private final List<ParseTree> commandsChildren = new ArrayList<>();

        /**
         * Single list used as the children of every line. Because it is a LineChildren, it also
         * gives each non-command rule context added to a line a pooled children list.
         */
        private final List<ParseTree> lineChildren = new LineChildren();

        /**
         * Pool of child lists, reused for each command.
         */
        private final List<List<ParseTree>> listPool = new ArrayList<>();

        /**
         * Index of the next list that list() hands out from listPool. exitEveryRule resets it to
         * zero after each command, so the pool only grows to the most lists any single command has
         * needed.
         */
        private int nextList = 0;

        /* Tracks whether this line has had an error upon it. */
        private boolean hasError = false;

        /**
         * Minimal reimplementation of ArrayList to allow us to reuse backing
         * arrays.
         */
        private class PooledList extends AbstractList<ParseTree> {
            /**
             * Starts with room for 16 children and doubles when full, so a 17th add grows it to 32
             * and a 33rd to 64.
             */
            private ParseTree[] elements = new ParseTree[16];
            private int size;

            @Override
            public boolean add(ParseTree element) {
                // mark line as bad if we find an error node child.
                if (element instanceof ErrorNode) {
                    // An error node marks the current command as bad through the adapter's
                    // hasError flag and is not stored; the exit handlers then skip the command.
                    hasError = true;
                    return false;
                }

                // Doubling keeps the number of copies logarithmic in the child count, and clear()
                // keeps the grown array for the next command.
                if (size == elements.length) {
                    elements = Arrays.copyOf(
                        elements,
                        elements.length << 1);
                }
                elements[size++] = element;
                return true;
            }

            @Override
            public ParseTree get(int index) {
                return elements[index];
            }

            @Override
            public ParseTree remove(int index) {
                ParseTree result = elements[index];
                // Shifts the tail left by one slot; for example, with size 5, removing index 1
                // copies the 3 elements at indexes 2 to 4 down to indexes 1 to 3.
                System.arraycopy(
                    elements,
                    index + 1,
                    elements,
                    index,
                    size - index - 1);
                size--;
                return result;
            }

            @Override
            public void clear() {
                // keep the backing array for reuse.
                size = 0;
            }

            @Override
            public int size() {
                return size;
            }
        }

        /**
         * Lets a line's non-command child rules use pooled child lists. Command contexts keep
         * their own list, just as enterEveryRule leaves them alone.
         */
        private final class LineChildren extends PooledList {

            private LineChildren() {}

            @Override
            public boolean add(ParseTree e) {
                // fill any direct ParserRuleContext children, other than
                // commands, with pooled lists.
                if (e instanceof ParserRuleContext && e.getClass() != SecurityParser.CommandContext.class) {
                    ((ParserRuleContext)e).children = list();
                }
                return super.add(e);
            }
        }

        /**
         * Hands out pooled lists in order within one command, creating a new list only when the
         * pool runs out. For example, if the first command needs 3 lists and the next needs 5, the
         * second command reuses the 3 and adds 2 more. The clear is needed because a reused list
         * still holds the children of an earlier command.
         */
        private List<ParseTree> list() {
            List<ParseTree> result;
            final int next = nextList++;
            if (next >= listPool.size()) {
                result = new PooledList();
                listPool.add(result);
            } else {
                result = listPool.get(next);
            }

            result.clear();
            return result;
        }

        /**
         * Constructor.
         *
         * @param commandListener to delegate to
         * @param errors collector
         */
        /* package */ ListenerAdapter(
            SecurityCommandProcessor commandListener,
            ParserErrors errors) {

            this.commandListener = commandListener;
            this.errors = errors;
        }

        /**
         * Treats a command as failed if an error node was seen on it, if the rule is absent (its
         * accessor returned null), or if the rule recorded a recognition exception.
         */
        private boolean hasError(ParserRuleContext context) {
            return hasError || context == null || context.exception != null;
        }

        /**
         * True if either context fails the single-context check, so a command with two operands
         * runs only when both parsed cleanly.
         */
        private boolean hasError(
            ParserRuleContext context,
            ParserRuleContext other) {

            return hasError(context) || hasError(other);
        }

        /**
         * Replaces a context's children so tree nodes reuse the same lists instead of allocating
         * new ones. Command contexts are left alone; every other rule gets a pooled list from
         * list().
         */
        @Override
        public void enterEveryRule(ParserRuleContext ctx) {
            if (ctx instanceof SecurityParser.CommandsContext) {
                // reuse a single list for the children of the commands.
                ctx.children = commandsChildren;
            } else if (ctx instanceof SecurityParser.LineContext) {
                commandsChildren.clear();
                ctx.children = lineChildren;
                // reuse a single list for the children of each line.
                lineChildren.clear();
            } else if (!(ctx instanceof SecurityParser.CommandContext)) {
                // handle rules that can rely on pooling children.
                ctx.children = list();
            }
        }

        @Override
        public void exitEveryRule(ParserRuleContext ctx) {
            // Once a command is exited, its lists may be handed out again and its error does not
            // carry over, so the next command starts from pool index 0 with a clear flag.
            if (ctx instanceof SecurityParser.CommandContext) {
                nextList = 0;
                hasError = false;
            }
        }

        // set roles for anonymous sessions "role",*
        // CHECKSTYLE IGNORE LineLength
        @Override
        public void exitSetRolesForAnonymousSessions(SecurityParser.SetRolesForAnonymousSessionsContext ctx) {
            // The roles context is null when error recovery dropped it; in that case the processor
            // is not called and no result is recorded.
            final SecurityParser.RolesContext roles = ctx.roles();
            if (!hasError(roles)) {
                addCommandResult(ctx,
                    commandListener.setRolesForAnonymousSessions(roleSet(roles)));
            }
        }

        // set roles for named sessions "role",*
        // CHECKSTYLE IGNORE LineLength
        @Override
        public void exitSetRolesForNamedSessions(SecurityParser.SetRolesForNamedSessionsContext ctx) {
            final SecurityParser.RolesContext roles = ctx.roles();
            if (!hasError(roles)) {
                addCommandResult(ctx,
                    commandListener.setRolesForNamedSessions(roleSet(roles)));
            }
        }

        // set "role" permissions permission,*
        @Override
        public void exitSetPermissions(SecurityParser.SetPermissionsContext ctx) {
            final SecurityParser.SetRoleContext role = ctx.setRole();
            final SecurityParser.GlobalPermissionsContext permissions =
                ctx.globalPermissions();

            // The processor is called only when both the role and the permission list parsed
            // without error.
            if (!hasError(role, permissions)) {
                addCommandResult(
                    ctx,
                    commandListener.setPermissions(
                        readRole(role),
                        globalPermissionSet(
                            permissions)
                    )
                );
            }
        }

        // set "role" default path permissions permission,*
        // CHECKSTYLE IGNORE LineLength
        @Override
        public void exitSetDefaultPathPermissions(SecurityParser.SetDefaultPathPermissionsContext ctx) {
            final SecurityParser.SetRoleContext role = ctx.setRole();
            final SecurityParser.PathPermissionsContext permissions =
                ctx.pathPermissions();

            // Both parts must be error-free before the role string and the interned permission set
            // are built.
            if (!hasError(role, permissions)) {
                addCommandResult(ctx,
                    commandListener.setDefaultPathPermissions(
                        readRole(role),
                        pathPermissionSet(permissions))
                );
            }
        }

        /**
         * Returns the child cast to the requested rule type only if it has that type and recorded
         * no exception; otherwise it returns null. This lets positional lookups reject children
         * that error recovery moved or replaced.
         */
        @SuppressWarnings("unchecked")
        private static <T extends ParserRuleContext> T as(
            Class<? extends T> clazz,
            ParseTree tree) {

            if (clazz.isInstance(tree)) {
                T result = clazz.cast(tree);
                return result.exception == null ? result : null;
            } else {
                return null;
            }
        }

        // set "role" path "topic or path" permissions permission,*
        @Override
        public void exitSetPathPermissions(SecurityParser.SetPathPermissionsContext ctx) {
            // Children are looked up by position: for input such as set "r" path "p" permissions
            // READ_TOPIC, child 0 is the set-role rule, child 2 is the path, and child 4 is the
            // permission list, while children 1 and 3 are the keywords.
            if (!hasError) {
                // need to use access here by hand to decide whether to invoke
                // the command listener because errors cause bizarre looking
                // parse trees - we do not want to try to turn unquoted
                // strings into paths or roles.
                final SecurityParser.SetRoleContext role =
                    as(SecurityParser.SetRoleContext.class, ctx.getChild(0));
                final SecurityParser.PathContext path =
                    as(SecurityParser.PathContext.class, ctx.getChild(2));
                final SecurityParser.PathPermissionsContext permissions =
                    as(SecurityParser.PathPermissionsContext.class, ctx.getChild(4));

                // If any of the three lookups returned null, the command is skipped without
                // calling the processor or recording a result.
                if (role != null && path != null && permissions != null) {
                    addCommandResult(
                        ctx,
                        commandListener.setPathPermissions(
                            readRole(role),
                            readPath(path),
                            pathPermissionSet(permissions)));
                }
            }
        }

        /**
         * Read a role name.
         */
        private static String readRole(SecurityParser.RoleContext role) {
            // The role rule's first child is its quoted string token.
            return maybeIntern(unquotedFirstChildText(role));
        }

        /**
         * Read a role name.
         */
        private static String readRole(SecurityParser.SetRoleContext role) {
            // Child 1 is used because child 0 of the set-role rule is the set keyword before the
            // role string.
            return maybeIntern(unquoted((TerminalNode) role.getChild(1)));
        }

        /**
         * Read a topic or path.
         */
        private static String readPath(SecurityParser.PathContext path) {
            return maybeIntern(unquotedFirstChildText(path));
        }

        /**
         * Read a lock.
         */
        private static String readLock(SecurityParser.LockContext lock) {
            return maybeIntern(unquotedFirstChildText(lock));
        }

        /**
         * Maybe intern a string.
         */
        private static String maybeIntern(String value) {
            return INTERN_STRINGS ? value.intern() : value;
        }

        private static String unquotedFirstChildText(ParseTree p) {
            return unquoted((TerminalNode) p.getChild(0));
        }

        /**
         * Takes the characters strictly inside the token's first and last character straight from
         * the input stream. For example, a token spanning input indexes 10 to 16 yields the text
         * at indexes 11 to 15, which then has its escape sequences removed.
         */
        private static String unquoted(TerminalNode terminalNode) {
            final Token token = terminalNode.getSymbol();
            String withoutQuotes = token.getInputStream().getText(
                Interval.of(token.getStartIndex() + 1,
                    token.getStopIndex() - 1));

            return PropertyUtils.unescape(withoutQuotes);
        }

        private static <T extends Enum<T>> T readPermission(
            EnumConverter<T> converter,
            ParseTree child) {

            // map the token type of the permission keyword to a
            // specific permission constant.
            final TerminalNode terminal = (TerminalNode) child.getChild(0);
            // The keyword's lexer token type is its only identity here; the converter maps it to a
            // constant, and a type it does not list becomes the converter's unknown value.
            final int type = terminal.getSymbol().getType();
            return converter.fromByte((byte) type);
        }


        // isolate path  "topic or path"
        @Override
        public void exitIsolatePath(SecurityParser.IsolatePathContext ctx) {
            final SecurityParser.PathContext path = ctx.path();

            // Skipped when the path is missing or in error, so isolatePath only ever receives a
            // string read from a quoted token.
            if (!hasError(path)) {
                addCommandResult(ctx, commandListener.isolatePath(readPath(path)));
            }
        }

        // deisolate path  "topic or path"
        @Override
        public void exitDeisolatePath(SecurityParser.DeisolatePathContext ctx) {
            final SecurityParser.PathContext path = ctx.path();

            // Same guard as isolate: no call and no recorded result for a bad path.
            if (!hasError(path)) {
                addCommandResult(ctx, commandListener.deisolatePath(readPath(path)));
            }
        }

        // set "role" includes "role",*
        @Override
        public void exitSetRoleIncludes(SecurityParser.SetRoleIncludesContext ctx) {
            final SecurityParser.SetRoleContext role = ctx.setRole();
            final SecurityParser.RolesContext roles = ctx.roles();

            // Both the role being set and the included role list must be error-free.
            if (!hasError(role, roles)) {
                addCommandResult(
                    ctx,
                    commandListener.setRoleIncludes(
                        readRole(role),
                        roleSet(roles))
                );
            }
        }

        // remove "role" permissions for path "topic or path"
        @Override
        public void exitRemovePermissionsForPath(SecurityParser.RemovePermissionsForPathContext ctx) {
            final SecurityParser.RoleContext role = ctx.role();
            final SecurityParser.PathContext path = ctx.path();

            // Both the role and the path must have parsed before permissions are removed.
            if (!hasError(role, path)) {
                addCommandResult(
                    ctx,
                    commandListener.removePathPermissions(readRole(role), readPath(path))
                );
            }
        }

        // set role "role" locked by principal "lock"
        @Override
        public void exitSetLockingPrincipalForRole(SecurityParser.SetLockingPrincipalForRoleContext ctx) {
            final SecurityParser.RoleContext role = ctx.role();
            final SecurityParser.LockContext lock = ctx.lock();

            // The role and the lock string must both be error-free before the locking principal is
            // set.
            if (!hasError(role, lock)) {
                addCommandResult(
                    ctx,
                    commandListener.setLockingPrincipalForRole(readRole(role), readLock(lock)));
            }
        }

        // language version 2
        @Override
        public void exitVersion(SecurityParser.VersionContext ctx) {
            // This command has no operands, so only the command's error flag is checked.
            if (!hasError) {
                addCommandResult(
                    ctx,
                    commandListener.setLanguageVersion(SecurityLanguageVersion.SECURITY_LANGUAGE_V2));
            }
        }

        /**
         * Only failures are reported: a result without an error message is dropped, and an error
         * is attached to the command's context so its position appears in the report.
         */
        private void addCommandResult(
                ParserRuleContext ctx,
                CommandProcessor.CommandResult result) {
            final String message = result.getErrorMessage();
            if (message != null) {
                errors.add(ctx, message);
            }
        }

        private static Set<String> roleSet(
            SecurityParser.RolesContext rolesContext) {

            List<SecurityParser.RoleContext> roleContexts = rolesContext.role();
            // Duplicate role names collapse in this set, and their order is not kept.
            Set<String> roles = new HashSet<>(roleContexts.size());

            for (SecurityParser.RoleContext r : roleContexts) {
                roles.add(readRole(r));
            }

            return ImmutableSet.from(roles);
        }

        private static ImmutableEnumSet<GlobalPermission> globalPermissionSet(
            SecurityParser.GlobalPermissionsContext globalPermissionsContext) {

            List<SecurityParser.GlobalPermissionContext> permissionContexts =
                globalPermissionsContext.globalPermission();
            // Repeated permission keywords collapse to one entry, and order follows the enum
            // rather than the input.
            EnumSet<GlobalPermission> permissions =
                EnumSet.noneOf(GlobalPermission.class);

            for (SecurityParser.GlobalPermissionContext permission :
                permissionContexts) {

                permissions.add(
                    readPermission(GLOBAL_PERMISSION_CONVERTER, permission));
            }

            return ImmutableEnumSet.from(permissions);
        }

        /**
         * Uses the adapter's reused EnumSet as scratch space, so this method is not static.
         * Callers receive the interned ImmutableEnumSet, so commands with equal permission lists
         * share one instance.
         */
        private ImmutableEnumSet<PathPermission> pathPermissionSet(
            SecurityParser.PathPermissionsContext pathPermissionsContext) {

            // reuse the shared EnumSet
            final EnumSet<PathPermission> permissions = pathPermissions;
            // The scratch set must be emptied first, or permissions from the previous path command
            // would leak into this one.
            permissions.clear();
            populatePathPermissionEnumSet(pathPermissionsContext, permissions);
            // return an interned immutable copy
            return INTERNED_PATH_PERMISSIONS.intern(ImmutableEnumSet.from(permissions));
        }

        /**
         * Add the permissions of a path permissions context to an
         * {@link EnumSet}.
         *
         * @param pathPermissionsContext to extract permissions from.
         * @param permissions to populate.
         */
        private static void populatePathPermissionEnumSet(
            SecurityParser.PathPermissionsContext pathPermissionsContext,
            EnumSet<PathPermission> permissions) {

            // Walks the children directly instead of calling an accessor, keeping only
            // path-permission rules; the comma terminals between them are skipped.
            final int count = pathPermissionsContext.getChildCount();
            for (int i = 0; i < count; i++) {
                final ParseTree child = pathPermissionsContext.getChild(i);
                // the commas create children that we ignore.
                if (child instanceof SecurityParser.PathPermissionContext) {
                    permissions.add(readPermission(PATH_PERMISSION_CONVERTER, child));
                }
            }
        }
    }
}
