package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link TopicViewCalculationParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface TopicViewCalculationVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link TopicViewCalculationParser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(TopicViewCalculationParser.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewCalculationParser#opex}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOpex(TopicViewCalculationParser.OpexContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewCalculationParser#opop}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOpop(TopicViewCalculationParser.OpopContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewCalculationParser#exex}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExex(TopicViewCalculationParser.ExexContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewCalculationParser#exop}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExop(TopicViewCalculationParser.ExopContext ctx);
	/**
	 * Visit a parse tree produced by {@link TopicViewCalculationParser#braces}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBraces(TopicViewCalculationParser.BracesContext ctx);
}
