package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link TopicViewProcessParser}.
 */
public interface TopicViewProcessListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(TopicViewProcessParser.ExpressionContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(TopicViewProcessParser.ExpressionContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#option}.
	 * @param ctx the parse tree
	 */
	void enterOption(TopicViewProcessParser.OptionContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#option}.
	 * @param ctx the parse tree
	 */
	void exitOption(TopicViewProcessParser.OptionContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#statement}.
	 * @param ctx the parse tree
	 */
	void enterStatement(TopicViewProcessParser.StatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#statement}.
	 * @param ctx the parse tree
	 */
	void exitStatement(TopicViewProcessParser.StatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#operations}.
	 * @param ctx the parse tree
	 */
	void enterOperations(TopicViewProcessParser.OperationsContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#operations}.
	 * @param ctx the parse tree
	 */
	void exitOperations(TopicViewProcessParser.OperationsContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#operation}.
	 * @param ctx the parse tree
	 */
	void enterOperation(TopicViewProcessParser.OperationContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#operation}.
	 * @param ctx the parse tree
	 */
	void exitOperation(TopicViewProcessParser.OperationContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#setToValue}.
	 * @param ctx the parse tree
	 */
	void enterSetToValue(TopicViewProcessParser.SetToValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#setToValue}.
	 * @param ctx the parse tree
	 */
	void exitSetToValue(TopicViewProcessParser.SetToValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#setToCalc}.
	 * @param ctx the parse tree
	 */
	void enterSetToCalc(TopicViewProcessParser.SetToCalcContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#setToCalc}.
	 * @param ctx the parse tree
	 */
	void exitSetToCalc(TopicViewProcessParser.SetToCalcContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#setToPointer}.
	 * @param ctx the parse tree
	 */
	void enterSetToPointer(TopicViewProcessParser.SetToPointerContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#setToPointer}.
	 * @param ctx the parse tree
	 */
	void exitSetToPointer(TopicViewProcessParser.SetToPointerContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#setToSame}.
	 * @param ctx the parse tree
	 */
	void enterSetToSame(TopicViewProcessParser.SetToSameContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#setToSame}.
	 * @param ctx the parse tree
	 */
	void exitSetToSame(TopicViewProcessParser.SetToSameContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#remove}.
	 * @param ctx the parse tree
	 */
	void enterRemove(TopicViewProcessParser.RemoveContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#remove}.
	 * @param ctx the parse tree
	 */
	void exitRemove(TopicViewProcessParser.RemoveContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#cont}.
	 * @param ctx the parse tree
	 */
	void enterCont(TopicViewProcessParser.ContContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#cont}.
	 * @param ctx the parse tree
	 */
	void exitCont(TopicViewProcessParser.ContContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#pointer}.
	 * @param ctx the parse tree
	 */
	void enterPointer(TopicViewProcessParser.PointerContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#pointer}.
	 * @param ctx the parse tree
	 */
	void exitPointer(TopicViewProcessParser.PointerContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(TopicViewProcessParser.ValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(TopicViewProcessParser.ValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#condition}.
	 * @param ctx the parse tree
	 */
	void enterCondition(TopicViewProcessParser.ConditionContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#condition}.
	 * @param ctx the parse tree
	 */
	void exitCondition(TopicViewProcessParser.ConditionContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#stringValue}.
	 * @param ctx the parse tree
	 */
	void enterStringValue(TopicViewProcessParser.StringValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#stringValue}.
	 * @param ctx the parse tree
	 */
	void exitStringValue(TopicViewProcessParser.StringValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#calculation}.
	 * @param ctx the parse tree
	 */
	void enterCalculation(TopicViewProcessParser.CalculationContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#calculation}.
	 * @param ctx the parse tree
	 */
	void exitCalculation(TopicViewProcessParser.CalculationContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#format}.
	 * @param ctx the parse tree
	 */
	void enterFormat(TopicViewProcessParser.FormatContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#format}.
	 * @param ctx the parse tree
	 */
	void exitFormat(TopicViewProcessParser.FormatContext ctx);

	/**
	 * Enter a parse tree produced by {@link TopicViewProcessParser#string}.
	 * @param ctx the parse tree
	 */
	void enterString(TopicViewProcessParser.StringContext ctx);

	/**
	 * Exit a parse tree produced by {@link TopicViewProcessParser#string}.
	 * @param ctx the parse tree
	 */
	void exitString(TopicViewProcessParser.StringContext ctx);
}
