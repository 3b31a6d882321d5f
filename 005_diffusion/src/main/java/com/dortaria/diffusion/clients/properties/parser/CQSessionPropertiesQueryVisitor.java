/*
 * Builds a cqengine Query from the parse tree, where each visit method returns the query for its
 * subtree. Leaf clauses look up the named property through the attribute provider; an unknown name
 * or an invalid regex is added to the shared ParserErrors and the method returns null. The and, or
 * and not methods return null when any child returns null, so one bad clause makes the whole visit
 * return null, which the parser treats as failure. Role tests use the separate rolesAttribute
 * instead of the provider.
 */
package com.dortaria.diffusion.clients.properties.parser;

import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.logical.And;
import com.googlecode.cqengine.query.simple.Has;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryBaseVisitor;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.AllContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.BracesContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.ClauzContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.HasPropertyContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.HasRolesContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.InContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.IntersectContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.IsContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.IsNotContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.MatchesContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.NegateContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.NotEqualContext;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser.UnionContext;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Visitor to convert the {@link ParseTree} to cqengine queries.
 */
final class CQSessionPropertiesQueryVisitor extends SessionPropertiesQueryBaseVisitor<Query<SessionProperties>> {

    /**
     * A null from getAttribute is treated as an invalid property name.
     */
    private final CQSessionPropertyAttributeProvider singleValueAttributes;

    /**
     * Read only by visitHasRoles.
     */
    private final Attribute<SessionProperties, String> rolesAttribute;

    /**
     * Shared with the lexer and parser, so its list holds both syntax and semantic errors.
     */
    private final ParserErrors errors;

    /**
     * Constructor.
     *
     * @param singleValueAttributes
     *            provider for managed property attributes
     * @param rolesAttribute
     *            role property attribute
     * @param errors
     *            parsing errors
     */
    CQSessionPropertiesQueryVisitor(CQSessionPropertyAttributeProvider singleValueAttributes,
        Attribute<SessionProperties, String> rolesAttribute, ParserErrors errors) {
        this.singleValueAttributes = singleValueAttributes;
        this.rolesAttribute = rolesAttribute;
        this.errors = errors;
    }

    @Override
    public Query<SessionProperties> visitIs(IsContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            // The STRING token text goes through PropertyUtils.unquoteAndUnescape, so the
            // comparison uses the processed literal rather than the raw token text.
            final String validated = PropertyUtils.unquoteAndUnescape(ctx.STRING().toString());
            return QueryFactory.equal(attribute, validated);
        }
        errors.add(ctx, String.format("Invalid property name %s", propertyName));
        return null;
    }

    @Override
    public Query<SessionProperties> visitIsNot(IsNotContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            final String validated = PropertyUtils.unquoteAndUnescape(ctx.STRING().toString());
            return QueryFactory.not(QueryFactory.equal(attribute, validated));
        }
        errors.add(ctx, String.format("Invalid property name %s", propertyName));
        return null;
    }

    @Override
    public Query<SessionProperties> visitClauz(ClauzContext ctx) {
        return visit(ctx.clause());
    }

    @Override
    public Query<SessionProperties> visitNotEqual(NotEqualContext ctx) {
        // A null from the inner clause is passed up unchanged; its error has already been
        // recorded.
        final Query<SessionProperties> eq = visit(ctx.clause());
        if (eq != null) {
            return QueryFactory.not(eq);
        }
        return null;
    }

    @Override
    public Query<SessionProperties> visitNegate(NegateContext ctx) {
        return visit(ctx.negation());
    }

    @Override
    public Query<SessionProperties> visitIntersect(IntersectContext ctx) {
        // Both sides are visited before the null check, so errors on both sides are reported. With
        // "a is 'x' and b is 'y'" and neither name known, two errors are recorded, not one.
        final Query<SessionProperties> left = visit(ctx.statement(0));
        final Query<SessionProperties> right = visit(ctx.statement(1));
        if (left != null && right != null) {
            return QueryFactory.and(left, right);
        }
        return null;
    }

    @Override
    public Query<SessionProperties> visitUnion(UnionContext ctx) {
        // As in visitIntersect, both sides are visited first so every error is collected.
        final Query<SessionProperties> left = visit(ctx.statement(0));
        final Query<SessionProperties> right = visit(ctx.statement(1));
        if (left != null && right != null) {
            return QueryFactory.or(left, right);
        }
        return null;
    }

    @Override
    public Query<SessionProperties> visitBraces(BracesContext ctx) {
        return visit(ctx.statement());
    }

    /**
     * Retrieves the ErrorReports generated by the visitor.
     *
     * @return list of {@link ErrorReport}
     */
    List<ErrorReport> errors() {
        // Returns the shared list, which also includes errors recorded during lexing and parsing.
        return errors.asList();
    }

    @Override
    public Query<SessionProperties> visitHasRoles(HasRolesContext ctx) {
        // Each role becomes an equality test on rolesAttribute, and distinct drops repeated tests.
        // For ['A','A','B'], two queries remain and are combined with And, so a session must have
        // both roles.
        final List<Query<SessionProperties>> queries = ctx.list().STRING().stream()
            .map(node -> QueryFactory.equal(rolesAttribute, PropertyUtils.unquoteAndUnescape(node.getText())))
            .distinct()
            .collect(Collectors.toList());

        // A single role is returned directly rather than wrapped in And.
        if (queries.size() == 1) {
            return queries.get(0);
        }
        return new And<>(queries);
    }

    @Override
    public Query<SessionProperties> visitHasProperty(HasPropertyContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            // Has matches sessions for which the attribute yields a value.
            return new Has<>(attribute);
        }
        errors.add(ctx, String.format("Invalid property name %s", propertyName));
        return null;
    }

    @Override
    public Query<SessionProperties> visitAll(AllContext ctx) {
        // Matches every session and needs no attribute lookup.
        return QueryFactory.all(SessionProperties.class);
    }

    @Override
    protected Query<SessionProperties> aggregateResult(Query<SessionProperties> aggregate,
            Query<SessionProperties> nextResult) {
        // The default implementation keeps the last child's result. Nodes left to visitChildren,
        // such as the query rule, would then return the null produced by a trailing terminal, for
        // example EOF, after a statement. Keeping the last non-null result preserves the
        // statement's query.
        return nextResult == null ? aggregate : nextResult;
    }

    @Override
    public Query<SessionProperties> visitIn(InContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            // Duplicates are kept here; the in query matches a session whose property equals any
            // listed value.
            final List<String> stringList = ctx.list().STRING()
                .stream()
                .map(ParseTree::getText)
                .map(PropertyUtils::unquoteAndUnescape)
                .collect(Collectors.toList());
            return QueryFactory.in(attribute, stringList);
        }
        errors.add(ctx, String.format("Invalid property name %s", propertyName));
        return null;
    }

    @Override
    public Query<SessionProperties> visitMatches(MatchesContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            final String validated = PropertyUtils.unquoteAndUnescape(ctx.STRING().toString());
            // Pattern.compile throws on bad syntax, for example "[a" with its unclosed class. That
            // exception becomes an "Invalid regex pattern" error and the method returns null.
            try {
                return QueryFactory.matchesRegex(attribute, Pattern.compile(validated));
            } catch (PatternSyntaxException pse) {
                errors.add(ctx, String.format("Invalid regex pattern %s", validated));
            }
        } else {
            errors.add(ctx, String.format("Invalid property name %s", propertyName));
        }
        return null;
    }
}
