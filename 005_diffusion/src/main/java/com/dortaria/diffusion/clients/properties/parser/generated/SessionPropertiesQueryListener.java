package com.dortaria.diffusion.clients.properties.parser.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SessionPropertiesQueryParser}.
 */
@SuppressWarnings("all")
public interface SessionPropertiesQueryListener extends ParseTreeListener {
    /**
     * Enter a parse tree produced by {@link SessionPropertiesQueryParser#query}.
     * @param ctx the parse tree
     */
    void enterQuery(SessionPropertiesQueryParser.QueryContext ctx);
    /**
     * Exit a parse tree produced by {@link SessionPropertiesQueryParser#query}.
     * @param ctx the parse tree
     */
    void exitQuery(SessionPropertiesQueryParser.QueryContext ctx);
    /**
     * Enter a parse tree produced by {@link SessionPropertiesQueryParser#list}.
     * @param ctx the parse tree
     */
    void enterList(SessionPropertiesQueryParser.ListContext ctx);
    /**
     * Exit a parse tree produced by {@link SessionPropertiesQueryParser#list}.
     * @param ctx the parse tree
     */
    void exitList(SessionPropertiesQueryParser.ListContext ctx);
    /**
     * Enter a parse tree produced by the {@code intersect}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     */
    void enterIntersect(SessionPropertiesQueryParser.IntersectContext ctx);
    /**
     * Exit a parse tree produced by the {@code intersect}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     */
    void exitIntersect(SessionPropertiesQueryParser.IntersectContext ctx);
    /**
     * Enter a parse tree produced by the {@code negate}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     */
    void enterNegate(SessionPropertiesQueryParser.NegateContext ctx);
    /**
     * Exit a parse tree produced by the {@code negate}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     */
    void exitNegate(SessionPropertiesQueryParser.NegateContext ctx);
    /**
     * Enter a parse tree produced by the {@code union}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     */
    void enterUnion(SessionPropertiesQueryParser.UnionContext ctx);
    /**
     * Exit a parse tree produced by the {@code union}
     * labeled alternative in {@link SessionPropertiesQueryParser#statement}.
     * @param ctx the parse tree
     */
    void exitUnion(SessionPropertiesQueryParser.UnionContext ctx);
    /**
     * Enter a parse tree produced by the {@code notEqual}
     * labeled alternative in {@link SessionPropertiesQueryParser#negation}.
     * @param ctx the parse tree
     */
    void enterNotEqual(SessionPropertiesQueryParser.NotEqualContext ctx);
    /**
     * Exit a parse tree produced by the {@code notEqual}
     * labeled alternative in {@link SessionPropertiesQueryParser#negation}.
     * @param ctx the parse tree
     */
    void exitNotEqual(SessionPropertiesQueryParser.NotEqualContext ctx);
    /**
     * Enter a parse tree produced by the {@code clauz}
     * labeled alternative in {@link SessionPropertiesQueryParser#negation}.
     * @param ctx the parse tree
     */
    void enterClauz(SessionPropertiesQueryParser.ClauzContext ctx);
    /**
     * Exit a parse tree produced by the {@code clauz}
     * labeled alternative in {@link SessionPropertiesQueryParser#negation}.
     * @param ctx the parse tree
     */
    void exitClauz(SessionPropertiesQueryParser.ClauzContext ctx);
    /**
     * Enter a parse tree produced by the {@code is}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void enterIs(SessionPropertiesQueryParser.IsContext ctx);
    /**
     * Exit a parse tree produced by the {@code is}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void exitIs(SessionPropertiesQueryParser.IsContext ctx);
    /**
     * Enter a parse tree produced by the {@code isNot}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void enterIsNot(SessionPropertiesQueryParser.IsNotContext ctx);
    /**
     * Exit a parse tree produced by the {@code isNot}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void exitIsNot(SessionPropertiesQueryParser.IsNotContext ctx);
    /**
     * Enter a parse tree produced by the {@code matches}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void enterMatches(SessionPropertiesQueryParser.MatchesContext ctx);
    /**
     * Exit a parse tree produced by the {@code matches}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void exitMatches(SessionPropertiesQueryParser.MatchesContext ctx);
    /**
     * Enter a parse tree produced by the {@code braces}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void enterBraces(SessionPropertiesQueryParser.BracesContext ctx);
    /**
     * Exit a parse tree produced by the {@code braces}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void exitBraces(SessionPropertiesQueryParser.BracesContext ctx);
    /**
     * Enter a parse tree produced by the {@code hasRoles}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void enterHasRoles(SessionPropertiesQueryParser.HasRolesContext ctx);
    /**
     * Exit a parse tree produced by the {@code hasRoles}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void exitHasRoles(SessionPropertiesQueryParser.HasRolesContext ctx);
    /**
     * Enter a parse tree produced by the {@code hasProperty}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void enterHasProperty(SessionPropertiesQueryParser.HasPropertyContext ctx);
    /**
     * Exit a parse tree produced by the {@code hasProperty}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void exitHasProperty(SessionPropertiesQueryParser.HasPropertyContext ctx);
    /**
     * Enter a parse tree produced by the {@code in}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void enterIn(SessionPropertiesQueryParser.InContext ctx);
    /**
     * Exit a parse tree produced by the {@code in}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void exitIn(SessionPropertiesQueryParser.InContext ctx);
    /**
     * Enter a parse tree produced by the {@code all}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void enterAll(SessionPropertiesQueryParser.AllContext ctx);
    /**
     * Exit a parse tree produced by the {@code all}
     * labeled alternative in {@link SessionPropertiesQueryParser#clause}.
     * @param ctx the parse tree
     */
    void exitAll(SessionPropertiesQueryParser.AllContext ctx);
}
