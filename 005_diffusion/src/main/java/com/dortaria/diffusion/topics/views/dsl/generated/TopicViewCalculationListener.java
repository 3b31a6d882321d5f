package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link TopicViewCalculationParser}.
 */
public interface TopicViewCalculationListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link TopicViewCalculationParser#statement}.
	 * @param ctx the parse tree
	 */
	void enterStatement(TopicViewCalculationParser.StatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewCalculationParser#statement}.
	 * @param ctx the parse tree
	 */
	void exitStatement(TopicViewCalculationParser.StatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewCalculationParser#opex}.
	 * @param ctx the parse tree
	 */
	void enterOpex(TopicViewCalculationParser.OpexContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewCalculationParser#opex}.
	 * @param ctx the parse tree
	 */
	void exitOpex(TopicViewCalculationParser.OpexContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewCalculationParser#opop}.
	 * @param ctx the parse tree
	 */
	void enterOpop(TopicViewCalculationParser.OpopContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewCalculationParser#opop}.
	 * @param ctx the parse tree
	 */
	void exitOpop(TopicViewCalculationParser.OpopContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewCalculationParser#exex}.
	 * @param ctx the parse tree
	 */
	void enterExex(TopicViewCalculationParser.ExexContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewCalculationParser#exex}.
	 * @param ctx the parse tree
	 */
	void exitExex(TopicViewCalculationParser.ExexContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewCalculationParser#exop}.
	 * @param ctx the parse tree
	 */
	void enterExop(TopicViewCalculationParser.ExopContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewCalculationParser#exop}.
	 * @param ctx the parse tree
	 */
	void exitExop(TopicViewCalculationParser.ExopContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewCalculationParser#braces}.
	 * @param ctx the parse tree
	 */
	void enterBraces(TopicViewCalculationParser.BracesContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewCalculationParser#braces}.
	 * @param ctx the parse tree
	 */
	void exitBraces(TopicViewCalculationParser.BracesContext ctx);
}
