/*
 * Turns text in the system authentication command language into calls on a
 * SystemAuthenticationCommandProcessor, built on ANTLR. The overrides give the base class the four
 * pieces it asks for: a lexer, a parser, the parse tree from the commands rule, and a tree
 * listener. The lexer and parser share one token translator and the caller's ParserErrors. The
 * listener, ListenerAdapter, acts as each command's rule is exited, so commands reach the
 * processor in source order. It records any error message the processor returns against that
 * command's context in the same ParserErrors.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import static com.dortaria.diffusion.dsl.ParserUtils.prepareLexer;
import static com.dortaria.diffusion.dsl.ParserUtils.prepareParser;
import static com.dortaria.diffusion.utils.PropertyUtils.unquoteAndUnescape;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.TokenTranslator;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationBaseListener;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationLexer;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Parse a string of commands into {@link SystemAuthenticationCommandProcessor}
 * method calls.
 *
 */
@Immutable
public final class SystemAuthenticationDSLParser
    extends AbstractDSLParser<SystemAuthenticationCommandProcessor,
        SystemAuthenticationParser> {

    /**
     * One translator is built once and handed to every lexer and parser, so error messages for
     * this language use the same wording.
     */
    private static final TokenTranslator TOKEN_TRANSLATOR =
        new SystemAuthenticationTokenTranslator();

    /**
     * Create a new system authentication parser.
     */
    public SystemAuthenticationDSLParser() {
        // The public constructor caps error reports at 10 and uses the base class's default chunk
        // size.
        this(10, DEFAULT_CHUNK_SIZE);
    }

    /* package */ SystemAuthenticationDSLParser(
        int errorReportLimit, int chunkSize) {

        // Both limits go straight to the base class; this class keeps no state of its own.
        super(errorReportLimit, chunkSize);
    }

    @Override
    protected Lexer newLexer(CharStream in, ParserErrors errors) {
        // The lexer reads straight from the supplied character stream.
        SystemAuthenticationLexer lexer = new SystemAuthenticationLexer(in);
        // prepareLexer gets the shared translator and the error sink, so lexing errors land in the
        // same ParserErrors as parse and command errors.
        prepareLexer(lexer, TOKEN_TRANSLATOR, errors);
        return lexer;
    }

    @Override
    protected SystemAuthenticationParser newParser(
        TokenStream tokenStream, ParserErrors errors) {

        SystemAuthenticationParser parser =
            new SystemAuthenticationParser(tokenStream);
        // This is the parser's counterpart to prepareLexer, using the same translator and error
        // sink.
        prepareParser(parser, TOKEN_TRANSLATOR, errors);
        return parser;
    }

    @Override
    protected ParseTree newParseTree(SystemAuthenticationParser parser) {
        // Parsing starts at the commands rule, so the whole input is treated as one sequence of
        // commands.
        return parser.commands();
    }

    @Override
    protected ParseTreeListener newParseTreeListener(
        SystemAuthenticationCommandProcessor listener, ParserErrors errors) {

        // A new adapter is made for each call, pairing this caller's processor with this caller's
        // error list.
        return new ListenerAdapter(listener, errors);
    }

    /**
     * Turns exit events for grammar rules into processor calls. It unquotes the text of each token
     * and gathers role or property lists into sets first. It holds one processor and one error
     * list, and is meant for a single walk of the tree.
     */
    @NotThreadSafe
    private static final class ListenerAdapter
        extends SystemAuthenticationBaseListener {

        private final SystemAuthenticationCommandProcessor commandListener;
        private final ParserErrors errors;

        ListenerAdapter(
            SystemAuthenticationCommandProcessor commandListener,
            ParserErrors errors) {

            super();
            this.commandListener = commandListener;
            this.errors = errors;
        }

        /**
         * This is a plain add with no lock, so the lock argument passed to addPrincipal is null.
         * The call happens only when hasError is false for the principal, password and roles
         * contexts together.
         */
        @Override
        public void exitAddPrincipal(
            SystemAuthenticationParser.AddPrincipalContext ctx) {

            SystemAuthenticationParser.PrincipalContext principal =
                ctx.principal();
            SystemAuthenticationParser.PasswordContext password =
                ctx.password();
            SystemAuthenticationParser.RolesContext roles = ctx.roles();

            if (!hasError(principal, password, roles)) {
                addCommandResult(
                    ctx,
                    commandListener.addPrincipal(
                        unquoteAndUnescape(principal.getText()),
                        unquoteAndUnescape(password.getText()),
                        roleSet(roles),
                        null));
            }
        }

        /**
         * Same as exitAddPrincipal, except the password text goes to addPrincipalEncrypted.
         */
        @Override
        public void exitAddPrincipalEncrypted(
            SystemAuthenticationParser.AddPrincipalEncryptedContext ctx) {

            SystemAuthenticationParser.PrincipalContext principal =
                ctx.principal();
            SystemAuthenticationParser.PasswordContext password =
                ctx.password();
            SystemAuthenticationParser.RolesContext roles = ctx.roles();

            if (!hasError(principal, password, roles)) {
                addCommandResult(
                    ctx,
                    commandListener.addPrincipalEncrypted(
                        unquoteAndUnescape(principal.getText()),
                        unquoteAndUnescape(password.getText()),
                        roleSet(roles),
                        null));
            }
        }

        /**
         * The locked form calls the same addPrincipal as the unlocked form. The only difference is
         * that the unquoted lock text is passed in place of null.
         */
        @Override
        public void exitAddPrincipalLocked(
            SystemAuthenticationParser.AddPrincipalLockedContext ctx) {

            SystemAuthenticationParser.PrincipalContext principal =
                ctx.principal();
            SystemAuthenticationParser.PasswordContext password =
                ctx.password();
            SystemAuthenticationParser.RolesContext roles = ctx.roles();
            SystemAuthenticationParser.LockPrincipalContext lock =
                ctx.lockPrincipal();

            // The lock context is checked for null before hasError(lock) runs, and a missing lock
            // means the processor is not called. Because of &&, the roles and lock checks are
            // skipped as soon as one earlier check fails.
            if (lock != null && !hasError(principal, password, roles) && !hasError(lock)) {
                addCommandResult(
                    ctx,
                    commandListener.addPrincipal(
                        unquoteAndUnescape(principal.getText()),
                        unquoteAndUnescape(password.getText()),
                        roleSet(roles),
                        unquoteAndUnescape(lock.getText())));
            }
        }

        /**
         * This mirrors exitAddPrincipalLocked but goes to addPrincipalEncrypted, with the same
         * guard on the lock context.
         */
        @Override
        public void exitAddPrincipalEncryptedLocked(
            SystemAuthenticationParser.AddPrincipalEncryptedLockedContext ctx) {

            SystemAuthenticationParser.PrincipalContext principal =
                ctx.principal();
            SystemAuthenticationParser.PasswordContext password =
                ctx.password();
            SystemAuthenticationParser.RolesContext roles = ctx.roles();
            SystemAuthenticationParser.LockPrincipalContext lock =
                ctx.lockPrincipal();

            if (lock != null && !hasError(principal, password, roles) && !hasError(lock)) {
                addCommandResult(
                    ctx,
                    commandListener.addPrincipalEncrypted(
                        unquoteAndUnescape(principal.getText()),
                        unquoteAndUnescape(password.getText()),
                        roleSet(roles),
                        unquoteAndUnescape(lock.getText())));
            }
        }

        /**
         * Only the principal and password contexts are checked. If either reports an error,
         * setPassword is not called and no result is recorded.
         */
        @Override
        public void exitSetPassword(
            SystemAuthenticationParser.SetPasswordContext ctx) {

            SystemAuthenticationParser.PrincipalContext principal =
                ctx.principal();
            SystemAuthenticationParser.PasswordContext password =
                ctx.password();

            if (!hasError(principal, password)) {
                addCommandResult(
                    ctx,
                    commandListener.setPassword(
                        unquoteAndUnescape(principal.getText()),
                        unquoteAndUnescape(password.getText())));
            }
        }

        /**
         * This is built the same way as exitSetPassword. Any failed verification comes back from
         * verifyPassword as a command result, and that result's message is added to errors.
         */
        @Override
        public void exitVerifyPassword(
            SystemAuthenticationParser.VerifyPasswordContext ctx) {

            SystemAuthenticationParser.PrincipalContext principal =
                ctx.principal();
            SystemAuthenticationParser.PasswordContext password =
                ctx.password();

            if (!hasError(principal, password)) {
                addCommandResult(
                    ctx,
                    commandListener.verifyPassword(
                        unquoteAndUnescape(principal.getText()),
                        unquoteAndUnescape(password.getText())));
            }
        }

        /**
         * The roles pass through roleSet, so repeated role names reach assignRoles once each.
         */
        @Override
        public void exitAssignRoles(
            SystemAuthenticationParser.AssignRolesContext ctx) {

            SystemAuthenticationParser.PrincipalContext principal =
                ctx.principal();
            SystemAuthenticationParser.RolesContext roles = ctx.roles();

            if (!hasError(principal, roles)) {
                addCommandResult(
                    ctx,
                    commandListener.assignRoles(
                        unquoteAndUnescape(principal.getText()),
                        roleSet(roles)));
            }
        }

        /**
         * removePrincipal gets only the unquoted principal name.
         */
        @Override
        public void exitRemovePrincipal(
            SystemAuthenticationParser.RemovePrincipalContext ctx) {

            SystemAuthenticationParser.PrincipalContext principal =
                ctx.principal();

            if (!hasError(principal)) {
                addCommandResult(
                    ctx,
                    commandListener.removePrincipal(
                        unquoteAndUnescape(principal.getText())));
            }
        }

        /**
         * If the roles context is absent, roleSet returns an empty set. In that case
         * allowAnonymousConnections is called with no roles.
         */
        @Override
        public void exitAllowAnonymous(
            SystemAuthenticationParser.AllowAnonymousContext ctx) {

            SystemAuthenticationParser.RolesContext roles = ctx.roles();

            if (!hasError(roles)) {
                addCommandResult(
                        ctx,
                        commandListener.allowAnonymousConnections(
                            roleSet(roles)));
            }
        }

        /**
         * This rule has no child contexts to check, so the processor is called on every exit.
         */
        @Override
        public void exitDenyAnonymous(
            SystemAuthenticationParser.DenyAnonymousContext ctx) {

            // no need to check for context error here
            addCommandResult(
                ctx,
                commandListener.denyAnonymousConnections());
        }

        /**
         * Like deny, this has no parts that could be in error, so abstainAnonymousConnections is
         * always called.
         */
        @Override
        public void exitAbstainAnonymous(
            SystemAuthenticationParser.AbstainAnonymousContext ctx) {

            // no need to check for context error here
            addCommandResult(
                ctx,
                commandListener.abstainAnonymousConnections());
        }

        /**
         * The property name is unquoted and the values are gathered by propertySet. The
         * processor's return value is not passed through addCommandResult here.
         */
        @Override
        public void exitTrustClientProposedPropertyIn(
            SystemAuthenticationParser.TrustClientProposedPropertyInContext ctx) {

            SystemAuthenticationParser.PropertyContext propertyName = ctx.property();
            SystemAuthenticationParser.PropertyValuesContext propertyValues = ctx.propertyValues();
            if (!hasError(propertyName, propertyValues)) {
                commandListener.trustClientProposedPropertyIn(
                    unquoteAndUnescape(propertyName.getText()),
                    propertySet(propertyValues));
            }
        }

        /**
         * Both the property name and the regex are unquoted before
         * trustClientProposedPropertyMatches is called.
         */
        @Override
        public void exitTrustClientProposedPropertyMatches(
            SystemAuthenticationParser.TrustClientProposedPropertyMatchesContext ctx) {

            SystemAuthenticationParser.PropertyContext propertyName = ctx.property();
            SystemAuthenticationParser.RegexContext regexValue = ctx.regex();
            if (!hasError(propertyName, regexValue)) {
                commandListener.trustClientProposedPropertyMatches(
                    unquoteAndUnescape(propertyName.getText()),
                    unquoteAndUnescape(regexValue.getText()));
            }
        }

        /**
         * Only the property context is checked before the unquoted name is passed to
         * ignoreClientProposedProperty.
         */
        @Override
        public void exitIgnoreClientProposedProperty(
            SystemAuthenticationParser.IgnoreClientProposedPropertyContext ctx) {

            SystemAuthenticationParser.PropertyContext propertyName = ctx.property();
            if (!hasError(propertyName)) {
                commandListener.ignoreClientProposedProperty(
                    unquoteAndUnescape(propertyName.getText()));
            }
        }

        /**
         * A null error message means the command succeeded, and nothing is recorded. A non-null
         * message is stored against ctx so the report can point to the command that failed.
         */
        private void addCommandResult(
            ParserRuleContext ctx, CommandProcessor.CommandResult result) {

            final String message = result.getErrorMessage();
            if (message != null) {
                errors.add(ctx, message);
            }
        }

        /**
         * A null context gives an empty set. Otherwise each value is unquoted into a HashSet, so
         * repeats collapse. For example, three values "a", "b", "a" become a two-element set {a,
         * b}, which ImmutableSet.from then wraps.
         */
        private Set<String> propertySet(
            SystemAuthenticationParser.PropertyValuesContext propertyValuesContext) {

            if (propertyValuesContext == null) {
                return Collections.emptySet();
            }

            List<SystemAuthenticationParser.PropertyValueContext> propertyValueContexts =
                propertyValuesContext.propertyValue();
            Set<String> propertyValues = new HashSet<>(propertyValueContexts.size());
            for (SystemAuthenticationParser.PropertyValueContext p : propertyValueContexts) {
                propertyValues.add(unquoteAndUnescape(p.getText()));
            }
            return ImmutableSet.from(propertyValues);
        }

        /**
         * This works the same way as propertySet, but over role contexts. With no roles the result
         * is empty, and repeated roles give one entry each. For example, roles x, y, x become {x,
         * y}.
         */
        private Set<String> roleSet(
            SystemAuthenticationParser.RolesContext rolesContext) {

            if (rolesContext == null) {
                return Collections.emptySet();
            }

            List<SystemAuthenticationParser.RoleContext> roleContexts =
                rolesContext.role();
            // The HashSet is sized to the number of role contexts, which is the most distinct
            // roles there can be.
            Set<String> roles = new HashSet<>(roleContexts.size());
            for (SystemAuthenticationParser.RoleContext r : roleContexts) {
                roles.add(unquoteAndUnescape(r.getText()));
            }
            return ImmutableSet.from(roles);
        }
    }
}
