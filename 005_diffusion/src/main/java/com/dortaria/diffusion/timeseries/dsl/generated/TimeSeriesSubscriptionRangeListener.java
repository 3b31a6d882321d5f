package com.dortaria.diffusion.timeseries.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link TimeSeriesSubscriptionRangeParser}.
 */
public interface TimeSeriesSubscriptionRangeListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link TimeSeriesSubscriptionRangeParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(TimeSeriesSubscriptionRangeParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link TimeSeriesSubscriptionRangeParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(TimeSeriesSubscriptionRangeParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link TimeSeriesSubscriptionRangeParser#last}.
	 * @param ctx the parse tree
	 */
	void enterLast(TimeSeriesSubscriptionRangeParser.LastContext ctx);
	/**
	 * Exit a parse tree produced by {@link TimeSeriesSubscriptionRangeParser#last}.
	 * @param ctx the parse tree
	 */
	void exitLast(TimeSeriesSubscriptionRangeParser.LastContext ctx);
	/**
	 * Enter a parse tree produced by {@link TimeSeriesSubscriptionRangeParser#limit}.
	 * @param ctx the parse tree
	 */
	void enterLimit(TimeSeriesSubscriptionRangeParser.LimitContext ctx);
	/**
	 * Exit a parse tree produced by {@link TimeSeriesSubscriptionRangeParser#limit}.
	 * @param ctx the parse tree
	 */
	void exitLimit(TimeSeriesSubscriptionRangeParser.LimitContext ctx);
}
