package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link TopicViewConditionParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface TopicViewConditionVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(TopicViewConditionParser.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#or}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOr(TopicViewConditionParser.OrContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#negate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNegate(TopicViewConditionParser.NegateContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#and}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnd(TopicViewConditionParser.AndContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#not}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNot(TopicViewConditionParser.NotContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#clauz}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClauz(TopicViewConditionParser.ClauzContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#comparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparison(TopicViewConditionParser.ComparisonContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#braces}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBraces(TopicViewConditionParser.BracesContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(TopicViewConditionParser.ValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewConditionParser#operator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperator(TopicViewConditionParser.OperatorContext ctx);
}
