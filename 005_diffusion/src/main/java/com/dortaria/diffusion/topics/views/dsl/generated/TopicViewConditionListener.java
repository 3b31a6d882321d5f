package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link TopicViewConditionParser}.
 */
public interface TopicViewConditionListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#statement}.
	 * @param ctx the parse tree
	 */
	void enterStatement(TopicViewConditionParser.StatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#statement}.
	 * @param ctx the parse tree
	 */
	void exitStatement(TopicViewConditionParser.StatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#or}.
	 * @param ctx the parse tree
	 */
	void enterOr(TopicViewConditionParser.OrContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#or}.
	 * @param ctx the parse tree
	 */
	void exitOr(TopicViewConditionParser.OrContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#negate}.
	 * @param ctx the parse tree
	 */
	void enterNegate(TopicViewConditionParser.NegateContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#negate}.
	 * @param ctx the parse tree
	 */
	void exitNegate(TopicViewConditionParser.NegateContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#and}.
	 * @param ctx the parse tree
	 */
	void enterAnd(TopicViewConditionParser.AndContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#and}.
	 * @param ctx the parse tree
	 */
	void exitAnd(TopicViewConditionParser.AndContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#not}.
	 * @param ctx the parse tree
	 */
	void enterNot(TopicViewConditionParser.NotContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#not}.
	 * @param ctx the parse tree
	 */
	void exitNot(TopicViewConditionParser.NotContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#clauz}.
	 * @param ctx the parse tree
	 */
	void enterClauz(TopicViewConditionParser.ClauzContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#clauz}.
	 * @param ctx the parse tree
	 */
	void exitClauz(TopicViewConditionParser.ClauzContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#comparison}.
	 * @param ctx the parse tree
	 */
	void enterComparison(TopicViewConditionParser.ComparisonContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#comparison}.
	 * @param ctx the parse tree
	 */
	void exitComparison(TopicViewConditionParser.ComparisonContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#braces}.
	 * @param ctx the parse tree
	 */
	void enterBraces(TopicViewConditionParser.BracesContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#braces}.
	 * @param ctx the parse tree
	 */
	void exitBraces(TopicViewConditionParser.BracesContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(TopicViewConditionParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(TopicViewConditionParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link TopicViewConditionParser#operator}.
	 * @param ctx the parse tree
	 */
	void enterOperator(TopicViewConditionParser.OperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link TopicViewConditionParser#operator}.
	 * @param ctx the parse tree
	 */
	void exitOperator(TopicViewConditionParser.OperatorContext ctx);
}
