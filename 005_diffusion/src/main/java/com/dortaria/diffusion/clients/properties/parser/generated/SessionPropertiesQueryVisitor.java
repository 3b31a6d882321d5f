package com.dortaria.diffusion.clients.properties.parser.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link SessionPropertiesQueryParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
@SuppressWarnings("all")
public interface SessionPropertiesQueryVisitor<T> extends ParseTreeVisitor<T> {
    /**
     * Visit a parse tree produced by {@link SessionPropertiesQueryParser#query}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitQuery(SessionPropertiesQueryParser.QueryContext ctx);
    /**
     * Visit a parse tree produced by {@link SessionPropertiesQueryParser#list}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitList(SessionPropertiesQueryParser.ListContext ctx);
    /**
     * Visit a parse tree produced by the {@code intersect}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitIntersect(SessionPropertiesQueryParser.IntersectContext ctx);
    /**
     * Visit a parse tree produced by the {@code negate}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNegate(SessionPropertiesQueryParser.NegateContext ctx);
    /**
     * Visit a parse tree produced by the {@code union}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitUnion(SessionPropertiesQueryParser.UnionContext ctx);
    /**
     * Visit a parse tree produced by the {@code notEqual}
     * labeled alternative in {@link SessionPropertiesQueryParser#negation}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNotEqual(SessionPropertiesQueryParser.NotEqualContext ctx);
    /**
     * Visit a parse tree produced by the {@code clauz}
     * labeled alternative in {@link SessionPropertiesQueryParser#negation}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitClauz(SessionPropertiesQueryParser.ClauzContext ctx);
    /**
     * Visit a parse tree produced by the {@code is}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitIs(SessionPropertiesQueryParser.IsContext ctx);
    /**
     * Visit a parse tree produced by the {@code isNot}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitIsNot(SessionPropertiesQueryParser.IsNotContext ctx);
    /**
     * Visit a parse tree produced by the {@code matches}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMatches(SessionPropertiesQueryParser.MatchesContext ctx);
    /**
     * Visit a parse tree produced by the {@code braces}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitBraces(SessionPropertiesQueryParser.BracesContext ctx);
    /**
     * Visit a parse tree produced by the {@code hasRoles}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitHasRoles(SessionPropertiesQueryParser.HasRolesContext ctx);
    /**
     * Visit a parse tree produced by the {@code hasProperty}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitHasProperty(SessionPropertiesQueryParser.HasPropertyContext ctx);
    /**
     * Visit a parse tree produced by the {@code in}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitIn(SessionPropertiesQueryParser.InContext ctx);
    /**
     * Visit a parse tree produced by the {@code all}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitAll(SessionPropertiesQueryParser.AllContext ctx);
}
